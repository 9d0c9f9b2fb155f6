/*
 * Base activity built on AppCompatActivity. It wraps its context with CalligraphyContextWrapper
 * and turns on compat vector drawables from resources once, when the class loads. Each onCreate
 * installs a process-wide uncaught-exception handler that opens ExceptionActivity with the error
 * text and crash detail and then exits. On resume it marks the app as up through NinjaApp and
 * stops the callback alarms; on pause it marks the app down and starts them.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import ir.pellavo.alarm.CallbackAlarm;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseAppCompatActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default handler is replaced for every thread in the process on each onCreate, so the
        // lambda uses whichever activity was created last.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {

            try {
                startActivity(ExceptionActivity.createIntent(this, e.toString(), GeneralHelper.createCrashDetail(this, e)));
                System.exit(0);

            } catch (Exception exception) {
                startActivity(ExceptionActivity.createIntent(this, e.toString(), GeneralHelper.createCrashDetail(this, e)));
                System.exit(0);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NinjaApp.setApplicationUp(true);

        // A fresh CallbackAlarm is built on each resume and pause; no instance is kept between the
        // calls.
        CallbackAlarm callBackAlarm = new CallbackAlarm(this);
        callBackAlarm.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NinjaApp.setApplicationUp(false);
        CallbackAlarm callBackAlarm = new CallbackAlarm(this);
        callBackAlarm.startAlarms();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null is passed to three cache setters; any exception is only printed, so destruction
        // carries on.
        try {
            CacheHelper.getInstance().setGameRules(this, null);
            CacheHelper.getInstance().setCommonQuestion(this, null);
            CacheHelper.getInstance().cacheZarrabkhuneItems(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
