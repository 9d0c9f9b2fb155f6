/*
 * Holds the app id, app key, API services provider and CacheStore, which every integration module
 * reads through its config field. The values are set once in the constructor and exposed only
 * through getters.
 */
package com.zalsavik.vas3gapi.integrations;

import com.zalsavik.vas3gapi.storage.CacheStore;

public class SdkConfig {
    private String appId;
    private String appKey;
    private ServicesProvider services;
    private CacheStore storage;

    public SdkConfig(String appId, String appKey, ServicesProvider services, CacheStore storage) {
        this.appId = appId;
        this.appKey = appKey;
        this.services = services;
        this.storage = storage;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * ModuleBase strips this key from class names when it builds screen paths.
     */
    public String getAppKey() {
        return appKey;
    }

    public ServicesProvider getServices() {
        return services;
    }

    public CacheStore getStorage() {
        return storage;
    }
}
