/*
 * Sends one app-open event to Monolytics. enable must be called first; onAppOpen then initialises
 * the SDK with the key and secret given to the constructor and records the event.
 */
package com.zalsavik.vas3gapi.integrations;

import android.app.Activity;

import ir.mono.monolyticsdk.Monolyitcs;

public class MonolyticsModule extends ModuleBase {

    private String key;
    private String secret;

    public MonolyticsModule(SdkConfig config, String key, String secret) {
        super(config);
        this.key = key;
        this.secret = secret;
    }

    public void enable() {
        enabled = true;
    }

    public void onAppOpen(Activity activity) {
        if (enabled) {
            Monolyitcs.init(activity.getApplication(), key, secret);
            Monolyitcs.addEvent(activity.getBaseContext(), "General Event", "Open the application", "Entrance", 000);
        }
    }


}
