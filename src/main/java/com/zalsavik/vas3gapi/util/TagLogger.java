/*
 * Writes error-level Logcat entries under a fixed tag, with the method name and ">> " before each
 * message, e.g. "openLink>> link<x>".
 */
package com.zalsavik.vas3gapi.util;

import android.util.Log;

public class TagLogger {
    private String tag;

    public TagLogger(String tag) {
        // Log tags are limited in length, so longer tags are cut
        this.tag = tag.length() > 22 ? tag.substring(0, 22) : tag;
    }

    public void error(String methodName, String message) {
        Log.e(tag, methodName + ">> " + message);
    }
}
