package com.zalsavik.vas3gapi.entity;

/**
 * The body of every newAction answer: data is the encrypted JSON of the action's own entity.
 */
public class UnifiedResponse {
    private String data;

    public String getData() {
        return data;
    }
}
