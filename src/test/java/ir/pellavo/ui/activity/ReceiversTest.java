/*
 * Drives the app's broadcast receivers and services under Robolectric the way the system would.
 * Pausing the main screen schedules a reminder alarm, which the test then fires. Invite data goes
 * to the messaging service, and a notification's delete intent is sent. A hand-built SMS PDU is
 * broadcast while the subscribe dialog waits for its code, and a connectivity change is broadcast
 * with no active network. Each test reads the outcome back from Robolectric shadows, the
 * notification cache or an EventBus subscriber. The notifications and cachedInvites helpers wait,
 * or rethrow failures unchecked, so they can be polled inside waitUntil.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.grantPhonePermission;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.subscribed;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.tapIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ir.pellavo.R;
import ir.pellavo.alarm.CallbackAlarm;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.core.TestSteps;
import ir.pellavo.event.NetworkStateChanged;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.CachedNotificationModel;
import ir.pellavo.service.firebase.MyFirebaseMessagingService;
import ir.pellavo.ui.customui.dialogs.VasSubscribeDialogFragment;

/** What Android hands the app's receivers: a reminder alarm, a dismissed notification, an SMS, a lost connection. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * The shared Robolectric application, which invite casts to TestNinjaApp, so the runner must
     * create that application class for this test class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void leavingTheAppSetsARemindersAlarmWhichShowsItsNotificationADayLater() {
        subscribed();
        // The activity is set up (created, started, resumed) and then paused, standing for the
        // user leaving the app; the scheduled alarms are read only after that.
        Robolectric.buildActivity(MainActivity.class, startedActivity(tapIcon())).setup().pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // The daily alarm is picked by its action and by a trigger time within a minute of now
        // plus AFTER_A_DAY: an alarm set 10 seconds before this check is off by about 10,000 ms,
        // under 60,000. If several match, the last one wins; if none match, daily stays null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (CallbackAlarm.ACTION_ALARM_FREE_COIN.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                    && Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - CallbackAlarm.AFTER_A_DAY) < 60_000)
                daily = alarm;
        alarms.fireAlarm(daily);
        // notifications() waits until at least one notification is posted, so the reminder may
        // appear after fireAlarm returns; the first in the list is taken as the reminder.
        Notification reminder = notifications().get(0);
        // The text must be one fixed prefix character followed by the dayOne string, and the
        // notification's tap must lead to SplashActivity.
        assertEquals("\uD83C\uDF81" + app.getString(R.string.dayOne), reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dismissingAnInviteNotificationDropsItFromTheCachedInvitesOnly() throws Exception {
        // The logged-in user's id becomes each invite's receiverId.
        int me = TestSteps.logIn(PHONE).getId();
        invite(me, 7, "رضا");
        // Each invite is awaited before the next, so reaching a size of 2 shows the second
        // notification was added next to the first rather than replacing it.
        waitUntil("the first invite", () -> notifications().size() == 1);
        invite(me, 8, "مینا");
        waitUntil("the second invite", () -> notifications().size() == 2);
        // The first sender's notification is found by its name in title or text, so the order of
        // getAllNotifications does not matter; only its deleteIntent is sent, as when the user
        // swipes it away.
        for (Notification shown : notifications())
            if ((shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("رضا"))
                shown.deleteIntent.send();
        // The cache is polled until one entry is left, and that entry must be sender 8's:
        // dismissing removes only the matching invite.
        waitUntil("the dismissed invite dropped", () -> cachedInvites().size() == 1);
        assertEquals(8, cachedInvites().get(0).getUserId());
    }

    @Test
    public void anSmsFromTheValidationSenderFillsTheCodeField() {
        // The permission is granted before the splash screen opens.
        grantPhonePermission();
        SplashActivity splash = tapIcon();
        VasSubscribeDialogFragment subscribe = dialog(splash, VasSubscribeDialogFragment.class);
        EditText field = subscribe.getView().findViewById(R.id.popup_codeTxt);
        field.setText("09121234567");
        // Tapping the buttons container with a number typed moves the dialog to its code step,
        // seen when the same field's hint becomes vas_dialog_code_hint.
        tap(subscribe.getView().findViewById(R.id.popup_buttonsContainer));
        waitUntil("the code step", () -> app.getString(R.string.vas_dialog_code_hint).equals(String.valueOf(field.getHint())));
        // The broadcast has the shape of the system's SMS_RECEIVED intent, with a pdus array and a
        // format extra; the five digits inside the message text must end up in the field.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("300100", "کد تأیید شما 48213 است")}).putExtra("format", "3gpp"));
        waitUntil("the code filled in", () -> "48213".equals(field.getText().toString()));
    }

    @Test
    public void losingTheConnectionPostsTheNetworkEvent() {
        NetworkWatcher watcher = new NetworkWatcher();
        // The watcher is registered before the broadcast and unregistered at the end so that later
        // tests do not feed it events.
        EventBus.getDefault().register(watcher);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast reads as a lost connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the network event", () -> watcher.lost);
        EventBus.getDefault().unregister(watcher);
    }

    /** Hears the app's network events as the game socket does. */
    public static class NetworkWatcher {
        /**
         * Copied from each event's networkStateChanged flag; the test waits for it to turn true.
         */
        boolean lost;

        @Subscribe
        public void onNetworkStateChanged(NetworkStateChanged event) {
            lost = event.networkStateChanged;
        }
    }

    /** An invite to play that another player sent an hour ago, as FCM hands it to the app. */
    private void invite(int me, int sender, String name) {
        // The intent names MyFirebaseMessagingService and carries the data-message keys as string
        // extras, with google.sent_time an hour back. Robolectric's startService only records the
        // request, so startAskedServices on TestNinjaApp is then called to have it handled.
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class)
                .putExtra("action", "action_invite_to_play").putExtra("receiverId", String.valueOf(me))
                .putExtra("senderId", String.valueOf(sender)).putExtra("senderName", name).putExtra("categoryId", "1")
                .putExtra("google.sent_time", String.valueOf(System.currentTimeMillis() - 60 * 60 * 1000)));
        ((TestNinjaApp) app).startAskedServices();
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Blocks until at least one notification exists, so callers never get an empty list.
        waitUntil("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications();
    }

    private List<CachedNotificationModel> cachedInvites() {
        try {
            // Checked exceptions from the cache are rethrown unchecked so the method can be called
            // inside waitUntil lambdas.
            return CacheHelper.getInstance().getAllCachedNotification(app);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GSM SMS-DELIVER PDU from this sender with this text in UCS-2. */
    private static byte[] smsPdu(String sender, String text) {
        // Written in order: service centre length, first octet, sender digit count, address type,
        // swapped digit pairs, protocol, coding scheme, seven-byte time stamp, body length in
        // bytes, and then the body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(sender.length());
        pdu.write(0x81);
        // An odd digit count is padded with F so that the digits pair up.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}); // time stamp
        // The length byte holds the byte count, two per character here, so the text can be at most
        // 127 characters before write keeps only the low eight bits.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
