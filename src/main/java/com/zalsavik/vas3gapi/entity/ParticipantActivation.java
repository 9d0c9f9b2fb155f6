/*
 * Holds the result of activating a participant: the activation code, whether the campaign is
 * active, and the device id, phone number and referrer code, along with Result's fields. Plain
 * accessors store and return values unchanged.
 */
package com.zalsavik.vas3gapi.entity;

public class ParticipantActivation extends Result {
    /**
     * Stored as long, so codes above 2147483647 still fit.
     */
    private long activationCode;
    private boolean campaignActive;
    private String deviceId;
    private String phoneNumber;
    private String referrerCode;

    public long getActivationCode() {
        return activationCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getReferrerCode() {
        return referrerCode;
    }

    public boolean isCampaignActive() {
        return campaignActive;
    }

    public void setActivationCode(long activationCode) {
        this.activationCode = activationCode;
    }

    public void setCampaignActive(boolean campaignActive) {
        this.campaignActive = campaignActive;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setReferrerCode(String referrerCode) {
        this.referrerCode = referrerCode;
    }
}
