/*
 * A module whose onScreenView has an empty body, so screen views sent to it have no effect.
 */
package com.zalsavik.vas3gapi.integrations;

import android.content.Context;

public class PassiveModule extends ModuleBase {

    public PassiveModule(SdkConfig config) {
        super(config);
    }

    public void onScreenView(Context context, String screenName) {

    }


}
