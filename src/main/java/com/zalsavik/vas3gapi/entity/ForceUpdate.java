/*
 * Holds a version-update result: whether the update is forced, the target version code, a url, and
 * the title, text, icon path and image path of the message to show, along with Result's fields.
 * The accessors store and return values as given, with no validation or defaults beyond Java's
 * (false, 0, null).
 */
package com.zalsavik.vas3gapi.entity;

public class ForceUpdate extends Result {
    private boolean force;
    private String messageIconPath;
    private String messageImagePath;
    private String messageTitle;
    private String notificationMessage;
    private String url;
    /**
     * Plain int, so it reads 0 when the response never set it.
     */
    private int versionCode;

    public String getMessageIconPath() {
        return messageIconPath;
    }

    public String getMessageImagePath() {
        return messageImagePath;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setMessageIconPath(String messageIconPath) {
        this.messageIconPath = messageIconPath;
    }

    public void setMessageImagePath(String messageImagePath) {
        this.messageImagePath = messageImagePath;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
