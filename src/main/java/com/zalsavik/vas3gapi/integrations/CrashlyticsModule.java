/*
 * Crashlytics reporting that stays off unless enable is called before init, because init starts
 * Fabric only when the enabled flag is set.
 */
package com.zalsavik.vas3gapi.integrations;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsModule extends ModuleBase {

    public CrashlyticsModule(SdkConfig config) {
        super(config);
    }

    public void enable() {
        enabled = true;
    }

    public void init(Context context) {
        if (enabled)
            Fabric.with(context, new Crashlytics());

    }

}
