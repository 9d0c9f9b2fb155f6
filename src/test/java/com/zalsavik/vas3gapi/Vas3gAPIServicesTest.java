package com.zalsavik.vas3gapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.zalsavik.vas3gapi.callback.AuthenticationCallback;
import com.zalsavik.vas3gapi.callback.ConfirmOTPCallback;
import com.zalsavik.vas3gapi.callback.ConfirmOdChargingCallback;
import com.zalsavik.vas3gapi.callback.MessageCallback;
import com.zalsavik.vas3gapi.callback.OtpCodeCallback;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.callback.SendOdChargingCallback;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.Reward;
import com.zalsavik.vas3gapi.entity.RewardList;
import com.zalsavik.vas3gapi.entity.Vas3gService;
import com.zalsavik.vas3gapi.storage.CacheStore;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ir.pellavo.core.TestNinjaApp;
import vasstandin.VasStandIn;

/**
 * The SDK, built through Vas3gAPIServices' public constructor, against the VAS server's stand-in.
 * The test picks the response key and shares it with the stand-in; the SDK gets it from
 * genAxbsz2().
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Vas3gAPIServicesTest {
    private static final String TOKEN = "stand-in-token";
    private static final String KEY = "test-shared-response-key";
    private static final String DEVICE = "device-1";
    private static final String PHONE = "989121234567";

    /**
     * Recreated before and stopped after each test, so subscriptions and allowed charges never
     * carry over to the next test.
     */
    private VasStandIn standIn;

    static {
        // Retrofit 2 picks its answering thread once per sandbox; as in the test application, the
        // main thread, whichever test comes first.
        TestNinjaApp.answerOnTheMainThread();
    }

    @Before
    public void startStandIn() throws Exception {
        standIn = new VasStandIn(TOKEN, KEY);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void authenticatePicksNotSubscribedUntilTheTestSubscribesThePhone() throws Exception {
        Answer before = new Answer();
        api(KEY).authenticate(DEVICE, null, null, before.as(AuthenticationCallback.class));
        assertEquals("notSubscribed", before.await());

        standIn.subscribe(PHONE, DEVICE);
        Answer after = new Answer();
        api(KEY).authenticate(DEVICE, null, null, after.as(AuthenticationCallback.class));
        assertEquals("authenticated", after.await());
        // After subscribe, authenticated gets true as its first argument and a Vas3gService as its
        // second, carrying the subscribed phone number.
        assertEquals(true, after.args[0]);
        assertEquals(PHONE, ((Vas3gService) after.args[1]).getPhoneNumber());
    }

    @Test
    public void otpIsSentButNeverAccepted() throws Exception {
        Answer code = new Answer();
        api(KEY).getOTPCode(PHONE, DEVICE, null, null, code.as(OtpCodeCallback.class));
        assertEquals("success", code.await());

        Answer confirm = new Answer();
        api(KEY).confirmOTP(null, PHONE, DEVICE, "1234", null, confirm.as(ConfirmOTPCallback.class));
        assertEquals("unExpectedError", confirm.await());
    }

    @Test
    public void carrierChargeIsRefusedUntilTheTestAllowsOne() throws Exception {
        Answer unsubscribed = new Answer();
        api(KEY).sendOdCharging(PHONE, DEVICE, "10000", null, unsubscribed.as(SendOdChargingCallback.class));
        assertEquals("subscriptionDoesNotExist", unsubscribed.await());

        standIn.subscribe(PHONE, DEVICE);
        Answer send = new Answer();
        api(KEY).sendOdCharging(PHONE, DEVICE, "10000", null, send.as(SendOdChargingCallback.class));
        assertEquals("success", send.await());
        // A charge that was sent still fails its confirmation until the test calls allowCharge.
        assertEquals("unExpectedError", confirmCharge());

        standIn.allowCharge(PHONE);
        assertEquals("success", confirmCharge());
        // One allowCharge let one confirmation through; the next one fails again.
        assertEquals("unExpectedError", confirmCharge());
    }

    @Test
    public void rewardListAndMessagesReadBack() throws Exception {
        Answer rewards = new Answer();
        api(KEY).getRewardList(DEVICE, null, rewards.as(RewardListCallback.class));
        assertEquals("success", rewards.await());
        Reward first = ((RewardList) rewards.args[0]).getRewardDTOList().get(0);
        assertEquals("1000", first.getCode());
        assertEquals(-2, first.getPoint());
        assertEquals("100", first.getText());

        Answer slider = new Answer();
        api(KEY).getMessage(DEVICE, "slider", null, slider.as(MessageCallback.class));
        assertEquals("success", slider.await());
        // For a defined code the text comes back through the second argument's getMessage, here
        // JSON with an empty sliderPosts list.
        assertEquals("{\"sliderPosts\":[]}", ((Result) slider.args[1]).getMessage());

        Answer unknown = new Answer();
        api(KEY).getMessage(DEVICE, "no-such-code", null, unknown.as(MessageCallback.class));
        assertEquals("messageNotDefined", unknown.await());
    }

    @Test
    public void serverDownEndsInConnectionFailed() throws Exception {
        Vas3gAPIServices api = api(KEY);
        standIn.stop();
        Answer answer = new Answer();
        api.getMessage(DEVICE, "slider", null, answer.as(MessageCallback.class));
        assertEquals("connectionFailed", answer.await());
    }

    @Test
    public void answerUnderAnotherKeyEndsInNullResponse() throws Exception {
        Answer answer = new Answer();
        api("another-response-key-xyz").getMessage(DEVICE, "slider", null, answer.as(MessageCallback.class));
        assertEquals("nullResponse", answer.await());
    }

    /**
     * Confirms the same 10000 charge that sendOdCharging sent and returns the name of the callback
     * method that answered.
     */
    private String confirmCharge() throws InterruptedException {
        Answer answer = new Answer();
        api(KEY).confirmOdCharging(PHONE, DEVICE, "1234", "10000", null, answer.as(ConfirmOdChargingCallback.class));
        return answer.await();
    }

    private Vas3gAPIServices api(final String responseKey) {
        Application app = RuntimeEnvironment.getApplication();
        MainDelegate delegate = new MainDelegate() {
            @Override
            public String genAxbsz2() {
                return responseKey;
            }

            @Override
            public void inject(Activity activity, Vas3G.Page page) {
            }
        };
        return new Vas3gAPIServices(app, delegate, TOKEN, "e1", new CacheStore(app), standIn.baseUrl(), 13);
    }

    /** The one callback method the SDK calls, with its arguments. */
    private static class Answer {
        /**
         * Counted down by the first callback call; await() checks that it reached zero.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the proxy may run on another thread than the one that reads these in
         * await() and in the test.
         */
        private volatile String method;
        private volatile Object[] args;

        <T> T as(Class<T> type) {
            // Every call on the proxy goes through this one handler, whatever the interface, so
            // one Answer serves any callback type.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                // Object methods are answered here so that calling them is never recorded as the
                // answer: equals is identity, hashCode is 0 and toString is the interface name.
                if (m.getDeclaringClass() == Object.class)
                    return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
                // Only the latest call is kept; a second callback would overwrite method and args
                // while the latch stays at zero.
                method = m.getName();
                args = a;
                done.countDown();
                return null;
            }));
        }

        /**
         * Waits up to 200 rounds of 50 ms, about 10 s, idling the main looper between rounds so
         * that answers posted there run; fails with "no callback" if none came.
         */
        String await() throws InterruptedException {
            for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++)
                shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no callback", done.getCount() == 0);
            return method;
        }
    }
}
