/*
 * Holds a service-check result, namely whether the user is authenticated and the phone number tied
 * to it, along with Result's fields, through plain accessors.
 */
package com.zalsavik.vas3gapi.entity;

public class Vas3gService extends Result {
    private boolean authenticated;
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
