/*
 * Base activity built on FragmentActivity. It wraps its context with CalligraphyContextWrapper,
 * enables compat vector drawables once at class load, and installs a process-wide crash handler
 * that opens ExceptionActivity and exits. On resume it marks the app as up and starts the callback
 * alarms; on pause it marks the app down, stops the alarms and clears the keep-screen-on window
 * flag.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import ir.pellavo.alarm.CallbackAlarm;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.GeneralHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseFragmentActivity extends FragmentActivity {
    static {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {

           // This handler has no try block of its own, so an exception thrown while building or
           // starting the intent skips System.exit.
           startActivity(ExceptionActivity.createIntent(this, e.toString(), GeneralHelper.createCrashDetail(this, e)));
            System.exit(0);

        });
    }

    /**
     * Forwards a result with request code 0, result code 0 and no data intent to
     * FragmentActivity's onActivityResult.
     */
    public void preventDialogLost() {
        super.onActivityResult(0, 0, null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NinjaApp.setApplicationUp(true);
        CallbackAlarm callBackAlarm = new CallbackAlarm(this);
        callBackAlarm.startAlarms();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NinjaApp.setApplicationUp(false);
        CallbackAlarm callBackAlarm = new CallbackAlarm(this);
        callBackAlarm.stop();
        // Any exception from clearing the window flag is only printed, so onPause still completes.
        try {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
