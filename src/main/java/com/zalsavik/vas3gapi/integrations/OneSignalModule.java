/*
 * Wraps OneSignal push setup. init starts the SDK and sets enabled, after which sendInstallTag and
 * sendRegisterTag tag the user with the app id. getIds hands the OneSignal user and registration
 * ids to an IdsListener. getIds does not check enabled.
 */
package com.zalsavik.vas3gapi.integrations;

import android.content.Context;
import android.util.Log;

import com.onesignal.OneSignal;

public class OneSignalModule extends ModuleBase {


    public interface IdsListener {
        void onIdsAvailable(String userId, String registrationId);
    }

    public OneSignalModule(SdkConfig config) {
        super(config);
    }

    /**
     * Both tags carry the app id and are sent only after init has set enabled.
     */
    public void sendInstallTag() {
        if (enabled)
            OneSignal.sendTag("install", config.getAppId());
    }

    public void sendRegisterTag() {
        if (enabled)
            OneSignal.sendTag("register", config.getAppId());
    }

    public void init(Context context) {
        this.enabled = true;

        // Notifications that arrive while the app is in focus are shown as notifications, and the
        // device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(context)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    /**
     * Does not check enabled; the listener is called from OneSignal's handler once the ids are
     * available.
     */
    public void getIds(IdsListener listener) {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.e("", "idsAvailable: UserId<" + userId + "> registrationId<" + registrationId + ">");
                listener.onIdsAvailable(userId, registrationId);
            }
        });
    }


}
