/*
 * Mutable bean for one cached notification: user and notification ids, a long fireTime, user name
 * and avatar strings, a category id and oneSignalId. It has only the default constructor, so
 * callers fill it field by field through setters and read it back through getters. Any field never
 * set stays 0 or null.
 */
package ir.pellavo.model;

public class CachedNotificationModel {
    private int userId;
    private int notificationId;
    /**
     * Kept as a long, so values past the int range fit; no unit or range check is applied here.
     */
    private long fireTime;
    private String userName;
    private String userAvatar;
    private int categoryId;
    private String oneSignalId;

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setFireTime(long fireTime) {
        this.fireTime = fireTime;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setOneSignalId(String oneSignalId) {
        this.oneSignalId = oneSignalId;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public long getFireTime() {
        return fireTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getOneSignalId() {
        return oneSignalId;
    }
}
