/*
 * Opens the SDK's screens through the calls its caller uses and checks what they show. The first
 * test builds an activity from a webView deep link and hands its data to DeepLinkHandler.openLink.
 * It then builds the started intent as VasWebViewActivity. The second test turns on
 * CacheStore.devMode and makes one real getMessage call through the test application's Vas3G, so
 * the request log has an entry. It then feeds a circling gesture to GestureDebugTrigger and opens
 * the activity that starts. Because devMode is static, the second test resets it in finally.
 */
package com.zalsavik.vas3gapi;

import static ir.pellavo.core.TestSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalsavik.vas3gapi.callback.MessageCallback;
import com.zalsavik.vas3gapi.debugger.GestureDebugTrigger;
import com.zalsavik.vas3gapi.debugger.Vas3gDebuggingActivity;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.storage.CacheStore;
import com.zalsavik.vas3gapi.util.DeepLinkHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;

/**
 * The SDK's own screens, driven as its caller drives them: the web view of a deep link and
 * the request log that a circling finger opens in debug mode. Vas3G itself, which calls them,
 * can't be set up here ("Missing parts.").
 */
@RunWith(RobolectricTestRunner.class)
public class VasScreensTest {
    /**
     * The run's application; the debug test casts it to Vas3gApplication to reach vas3G().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aWebViewDeepLinkOpensTheSdksWebViewOnItsLink() {
        // The scheme comes from the app's resources, so the link carries the scheme that openLink
        // is told to handle.
        String scheme = app.getString(R.string.app_scheme);
        Activity opened = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(scheme + "://webView?link=http://quizapp.example/offer&isSuccess=true&phoneNumber=989121234567"))).setup().get();
        // What Vas3G.handleDeepLink does with the link an activity was opened with.
        DeepLinkHandler.openLink(opened, scheme, opened.getIntent().getData().toString());
        // Robolectric only records a started activity, so the test reads the intent that openLink
        // started and builds the screen from it.
        Intent web = shadowOf(opened).getNextStartedActivity();
        VasWebViewActivity screen = Robolectric.buildActivity(VasWebViewActivity.class, web).setup().get();
        // The web view loads the link query parameter, not the whole deep link.
        assertEquals("http://quizapp.example/offer", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Web View", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void inDebugModeCirclingTheScreenOpensTheRequestLog() {
        // Set before getMessage so that the request shows in the log; restored in finally, because
        // the static flag would otherwise leak into later tests.
        CacheStore.devMode = true;
        try {
            boolean[] answered = new boolean[1];
            ((Vas3gApplication) app).vas3G().api().getMessage(GeneralHelper.createPhoneUniqueKey(), "About", null, new MessageCallback() {
                @Override
                public void success(String message, Result result) {
                    answered[0] = true;
                }

                @Override
                public void messageNotDefined(Result result) {
                }

                @Override
                public void permissionDenied(Result result) {
                }

                @Override
                public void unknownService(Result result) {
                }

                @Override
                public void unExpectedError(String message, Result result) {
                }

                @Override
                public void connectionFailed() {
                }

                @Override
                public void nullResponse() {
                }
            });
            waitUntil("the message", () -> answered[0]);
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            GestureDebugTrigger trigger = new GestureDebugTrigger();
            trigger.enable();
            circle(screen, trigger);
            Intent log = shadowOf(screen).getNextStartedActivity();
            assertEquals(Vas3gDebuggingActivity.class.getName(), log.getComponent().getClassName());
            Vas3gDebuggingActivity debugging = Robolectric.buildActivity(Vas3gDebuggingActivity.class, log).setup().get();
            // The log holds the getMessage call made above, which is why the test waits for its
            // answer before circling.
            assertTrue(((TextView) debugging.findViewById(R.id.content)).getText().toString().contains("Api Request: getMessage"));
        } finally {
            CacheStore.devMode = false;
        }
    }

    /** A finger going once around the screen's centre, as the SDK's activities hand it its touches. */
    private static void circle(Activity screen, GestureDebugTrigger trigger) {
        // The circle has a radius of 100 pixels around the screen's centre, taken from the display
        // metrics.
        float centerX = screen.getResources().getDisplayMetrics().widthPixels / 2f;
        float centerY = screen.getResources().getDisplayMetrics().heightPixels / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 40; step++) {
            // Steps 0 to 40 give 41 points over 1.05 turns, so the path closes and runs on past
            // its start; step 40 sits at 2π·1.05, about 378 degrees.
            double angle = 2 * Math.PI * 1.05 * step / 40;
            // The first event is a down and the rest are moves, 20 ms apart with the same down
            // time, so the gesture spans 800 ms; no up is ever sent.
            MotionEvent event = MotionEvent.obtain(down, down + step * 20L, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    centerX + 100 * (float) Math.cos(angle), centerY + 100 * (float) Math.sin(angle), 0);
            trigger.handleTouch(screen, event);
            // MotionEvent.obtain takes events from a pool, so each one is recycled once the
            // trigger has it.
            event.recycle();
        }
    }
}
