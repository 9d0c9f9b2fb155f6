/*
 * Carries the fields parsed from a webView deep link: phone number, target link, error message and
 * success flag. DeepLinkHandler fills it and turns it into JSON for the web view screen, and only
 * setLink changes its input.
 */
package com.zalsavik.vas3gapi.entity;

public class DeepLinkObject {
    private static final String TAG = "DeepLinkObject";
    private String phoneNumber;
    private String link;
    private String errorMessage;
    /**
     * Boxed, so it stays null when the link had no isSuccess key.
     */
    private Boolean isSuccess;

    private static String normalizeUrlPrefix(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            return "http://" + url;
        return url;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getLink() {
        return link;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getSuccess() {
        return isSuccess;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLink(String link) {
        this.link = normalizeUrlPrefix(link);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setSuccess(Boolean success) {
        isSuccess = success;
    }
}
