package com.zalsavik.vas3gapi.entity;

public class ReferrerCodeResponse extends Result {
    private String referrerCode;

    public String getReferrerCode() {
        return referrerCode;
    }
}
