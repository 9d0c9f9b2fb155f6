/*
 * Sets up the application process in onCreate. In order, it configures fonts, the image loader,
 * the Vas3G client, Pushe and Adjust, then exposes itself and that client through static
 * accessors. The static instance is assigned before any setup step, so code run during those steps
 * can already reach getInstance(). Adjust session tracking relies on the lifecycle callbacks
 * registered last, which forward each activity resume and pause to the SDK. The isApplicationUp
 * flag starts false and changes only through setApplicationUp; nothing in onCreate touches it.
 */
package ir.pellavo.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import co.ronash.pushe.Pushe;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.zalsavik.vas3gapi.Vas3G;
import com.zalsavik.vas3gapi.Vas3gApplication;

import ir.pellavo.R;
import ir.pellavo.helper.ImageLoaderHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class NinjaApp extends MultiDexApplication implements Vas3gApplication {

    /**
     * Null until the framework calls onCreate; getAppContext depends on this being set.
     */
    private static NinjaApp instance;
    private Vas3G vas3G;
    private static boolean isApplicationUp = false;

    public static boolean isApplicationUp() {
        return isApplicationUp;
    }

    public static void setApplicationUp(boolean green) {
        isApplicationUp = green;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        initCalligraphy();

        ImageLoaderHelper.globalConfiguration(this);

        // The built client backs vas3G(), which returns null if it is called before this line has
        // run.
        vas3G = new Vas3G.Setup(this, "e1", 13)
                .useCrashlytics()
                .useMonolytics()
                .create();

        Pushe.initialize(this, true);

        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setDefaultTracker("YOUR_ADJUST_TRACKER_TOKEN");
        Adjust.onCreate(config);
        // Registered after Adjust.onCreate, so the forwarded resume and pause calls reach an SDK
        // that already has its config.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    private void initCalligraphy() {
        MultiDex.install(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_iransans))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    @Override
    public Vas3G vas3G() {
        return vas3G;
    }

    public static NinjaApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        Context result = null;
        try {
            // If onCreate has not run yet, getInstance() is null. The NullPointerException is
            // caught and printed, and null is returned, so callers must handle a null context.
            result = getInstance().getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Only resume and pause are forwarded to Adjust; the other five callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
