package com.zalsavik.vas3gapi;

/**
 * The host application implements this, so that the SDK's activities and the app's screens reach
 * the one Vas3G instance through getApplication().
 */
public interface Vas3gApplication {
    Vas3G vas3G();
}
