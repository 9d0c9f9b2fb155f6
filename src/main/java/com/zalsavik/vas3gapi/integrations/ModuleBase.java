package com.zalsavik.vas3gapi.integrations;

class ModuleBase {
    SdkConfig config;
    boolean enabled = false;

    ModuleBase(SdkConfig sdkConfig) {
        this.config = sdkConfig;
    }

    /**
     * The label falls back to the class's simple name when screenName is null.
     */
    ScreenInfo buildScreenInfo(Class<?> clazz, String screenName) {
        String simpleName = clazz.getSimpleName();
        String label = screenName == null ? simpleName : screenName;
        // Remaining package part of the class name, written as a slash-separated path
        String path = clazz.getName().replace(config.getAppKey(), "").replace(simpleName, "").replace(".", "/");
        return new ScreenInfo(label, path);
    }

}
