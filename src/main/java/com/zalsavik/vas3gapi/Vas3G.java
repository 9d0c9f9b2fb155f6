/*
 * Builds the SDK's central object from an encoded tenant config and passes each screen event on to
 * the tracking and integration modules. The constructor decodes a resource name, reads that
 * resource, and decodes its content into JSON. It then pulls the keys that configure
 * Vas3gAPIServices, PiwikModule and MonolyticsModule, and all modules share one SdkConfig and
 * CacheStore. Setup is the public entry point: it runs the constructor, each use* call initialises
 * one module, and create() hands the instance back. The base activities then call inject from
 * onCreate and forward every touch to handleMotion.
 */
package com.zalsavik.vas3gapi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;

import com.zalsavik.vas3gapi.debugger.GestureDebugTrigger;
import com.zalsavik.vas3gapi.integrations.BranchModule;
import com.zalsavik.vas3gapi.integrations.CrashlyticsModule;
import com.zalsavik.vas3gapi.integrations.MonolyticsModule;
import com.zalsavik.vas3gapi.integrations.OneSignalModule;
import com.zalsavik.vas3gapi.integrations.PassiveModule;
import com.zalsavik.vas3gapi.integrations.PiwikModule;
import com.zalsavik.vas3gapi.integrations.SdkConfig;
import com.zalsavik.vas3gapi.integrations.ServicesProvider;
import com.zalsavik.vas3gapi.storage.CacheStore;
import com.zalsavik.vas3gapi.util.DeepLinkHandler;
import com.zalsavik.vas3gapi.util.ResourceReader;
import com.zalsavik.vas3gapi.util.StringUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Vas3G implements MainDelegate, ServicesProvider {
    /**
     * Shared with Vas3gAPIServices and SdkConfig, and wiped by clearAll when a caller supplies its
     * own tenant.
     */
    private CacheStore storage;
    private Context appContext;
    private Vas3gAPIServices apiServices;
    private PiwikModule piwik;
    /**
     * Built in the constructor whether or not debug mode is enabled, so handleMotion always has a
     * target.
     */
    private GestureDebugTrigger debugManager;
    private PassiveModule passive;
    private BranchModule branch;
    private OneSignalModule oneSignal;
    private CrashlyticsModule crashlytics;
    private MonolyticsModule monolytics;

    /**
     * Decodes the same fixed constant on every call; nothing is cached.
     */
    @Override
    public String genAxbsz2() {
        return decode("CTXE60;U]K?56P[P@/1JWTF2/DVWL:->QWR>-8HXR>/0DTZE13>QWJ529K\\V;22E_\\A98?W_");
    }

    /**
     * Package-private, so outside callers reach it through Setup. A null or empty event throws
     * before any storage is created.
     */
    Vas3G(Context context, String eventValue, int stickyLength, String... tenantArgs) {
        this.appContext = context;

        if (StringUtils2.isNullOrEmpty(eventValue))
            throw new RuntimeException("Event is not set.");

        storage = new CacheStore(context);

        // Encoded default resource name, used unless tenantArgs[0] is non-empty.
        String tenant = "B\\\\E:4<Q\\K;.7KZP?31N_UB10@RXG5";
        if (tenantArgs.length != 0){
            if (!StringUtils2.isNullOrEmpty(tenantArgs[0])) {
                tenant = tenantArgs[0];
                // Values cached under any earlier tenant are discarded before the new config is
                // read.
                storage.clearAll();
            }
        }

        try {
            // Two decode passes: first the constant becomes the name of a string resource, then
            // that resource's content becomes the JSON text.
            String lTenant = ResourceReader.readString(context, decode(tenant));

            JSONObject jResponse = new JSONObject(decode(lTenant));
            // Each key is itself encoded. A missing key yields null from getJsonValue rather than
            // an exception, so the casts pass null on to the constructors.
            String tenantCode = (String) getJsonValue(jResponse, decode("CU\\F2.<P^L6.7LW"));
            this.apiServices = new Vas3gAPIServices(context, this,
                    tenantCode,
                    eventValue, storage,(String) getJsonValue(jResponse, decode("CTZF2.<Q\\L736S\\Q<12E^")),stickyLength);
            // One SdkConfig instance is handed to every module below, so they all see the same
            // event, package name, provider and storage.
            SdkConfig sdkConfig = new SdkConfig(eventValue, context.getPackageName(), this, storage);

            this.debugManager = new GestureDebugTrigger();

            piwik = new PiwikModule(sdkConfig,
                    (Integer) getJsonValue(jResponse, decode("CUXF12<Q`L627K^PB02EV")));

            crashlytics = new CrashlyticsModule(sdkConfig);

            passive = new PassiveModule(sdkConfig);
            branch = new BranchModule(sdkConfig);
            oneSignal = new OneSignalModule(sdkConfig);
            monolytics = new MonolyticsModule(sdkConfig,
                    (String) getJsonValue(jResponse, decode("CT_F2.<QWL7.6Q\\Q<-1N]UA80ASXH9.9SWVA-:KXR>")),
                    (String) getJsonValue(jResponse, decode("CT_F2.<QWL7.6SZQ;22EV"))
            );

        } catch (JSONException e) {
            // Only the JSONObject parse can reach this catch, because getJsonValue swallows its
            // own JSONException. A NumberFormatException from decode is not caught here and
            // propagates unchanged.
            e.printStackTrace();
            throw new RuntimeException("Missing parts.");
        }

    }

    /**
     * Logs and returns null instead of throwing when the key is absent.
     */
    private Object getJsonValue(JSONObject jResponse, String key) {
        try {
            return jResponse.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Shifts each char back by a sine-based offset; every three resulting digits form one char code.
    private String decode(String code) {
        StringBuilder builder = new StringBuilder();

        // Null input skips the loop and yields an empty string.
        if (code != null) {
            StringBuilder byteString = new StringBuilder();
            char[] array = code.toCharArray();
            int i = 0;
            for (char c : array) {
                // Worked offsets: i=0 gives 18, i=1 gives (int)(18+18.5)=36, i=2 gives
                // (int)(18+20.0)=38, and i=5 gives (int)(18-21.1)=-3, so some characters are
                // shifted up rather than down.
                int t9 = (int) (18 + 22 * Math.sin(i));
                char digit = (char) (c - t9);
                byteString.append(digit);

                // A trailing group of fewer than three characters is never flushed and is dropped.
                // A group that isn't all digits makes parseInt throw.
                if (i % 3 == 2) {
                    builder.append((char) Integer.parseInt(byteString.toString()));
                    byteString = new StringBuilder();
                }
                i++;
            }
        }
        return builder.toString();
    }

    private void handleDeepLink(Activity activity, String vasDeepLinkString) {
        // Acts only when the launching intent carries a data URI; a plain launch returns without
        // calling DeepLinkHandler.
        Uri deepLink = activity.getIntent().getData();
        if (deepLink == null) return;
        DeepLinkHandler.openLink(activity, vasDeepLinkString, deepLink.toString());
    }

    private void initDeepLink(Activity activity) {
        // The scheme comes from the app_scheme string resource, and an empty value turns deep-link
        // handling off.
        String vasDeepLinkString = activity.getString(R.string.app_scheme);
        Timber.e("initDeepLink: vasDeepLinkString<" + vasDeepLinkString + ">");
        if (StringUtils2.isNullOrEmpty(vasDeepLinkString)) return;
        handleDeepLink(activity, vasDeepLinkString);
    }

    /**
     * Each enable* method dereferences a module built in the constructor, which Setup guarantees
     * has already run.
     */
    void enablePiwik() {
        piwik.init(appContext);
    }

    @Override
    public Vas3gAPIServices api() {
        return apiServices;
    }

    void enableBranch() {
        branch.init(appContext);
    }

    void enableCrashlytics() {
        crashlytics.enable();
    }

    void enableOneSignal() {
        oneSignal.init(appContext);
    }

    void enableMonolytics() {
        monolytics.enable();
    }

    void enableDebugMode() {
        // The flag is static, so debug mode applies process-wide to every CacheStore, not only
        // this instance's storage.
        CacheStore.devMode = true;
        debugManager.enable();
    }

    /**
     * Receives every touch from the base activities' dispatchTouchEvent and passes it on to the
     * debug trigger.
     */
    public void handleMotion(Context context, MotionEvent ev) {
        debugManager.handleTouch(context, ev);
    }

    /**
     * Every screen is reported to piwik and passive under its enum name, or under null when page
     * is null. IntroPage also initialises crashlytics, sends the install tag, reports app open and
     * processes any deep link, then returns early.
     */
    @Override
    public void inject(Activity activity, Vas3G.Page page) {
        Context context = activity.getBaseContext();
        String pageName_ = null;
        if (page != null)
            pageName_ = page.name();

        /* PIWIK */
        piwik.trackActivity(context, pageName_);
        passive.onScreenView(context, pageName_);

        /* INIT INTRO */
        if (page == Page.IntroPage) {
            crashlytics.init(context);

            oneSignal.sendInstallTag();
            monolytics.onAppOpen(activity);
            initDeepLink(activity);

            return;
        }

        // The base activities skip inject for ActivationPage, so this branch runs only when a
        // caller invokes inject directly.
        if (page == Page.ActivationPage) {
            oneSignal.sendRegisterTag();
        }
    }

    public void invite(Activity activity, String message, String actionName) {
        branch.shareReferralCode(activity, message, actionName);
    }

    public void onStart(Activity activity) {
        branch.resumeSession(activity);
    }

    public void requestOneSignalId(OneSignalModule.IdsListener callback) {
        oneSignal.getIds(callback);
    }

    /**
     * Constant names are sent as the screen name, so renaming one changes what tracking reports.
     */
    public enum Page {
        IntroPage,
        ActivationPage,
    }

    /**
     * The Vas3G is fully constructed in Setup's constructor, and each use* call initialises its
     * module immediately rather than deferring to create().
     */
    public static class Setup {
        private Vas3G vas3G;

        public Setup(Context context, String event, int sticky, String... tenantArgs) {
            this.vas3G = new Vas3G(context, event, sticky, tenantArgs);
        }

        /**
         * Returns the same instance every time, so a use* call made after create still affects it.
         */
        public Vas3G create() {
            return vas3G;
        }

        public Setup enableDebugMode() {
            vas3G.enableDebugMode();
            return this;
        }

        public Setup usePiwik() {
            vas3G.enablePiwik();
            return this;
        }

        public Setup useBranch() {
            vas3G.enableBranch();
            return this;
        }

        public Setup useOneSignal() {
            vas3G.enableOneSignal();
            return this;
        }

        public Setup useCrashlytics() {
            vas3G.enableCrashlytics();
            return this;
        }

        public Setup useMonolytics() {
            vas3G.enableMonolytics();
            return this;
        }

    }
}
