/*
 * Serializable list-row model holding an icon string, icon color, title, description, two counts,
 * a background resource and a page tag. Six constructors each set a different subset of fields,
 * and setters can change any field later. Fields a constructor skips keep Java defaults: 0 for
 * ints and null for strings. Because it holds only ints and Strings, the whole object can be
 * serialized.
 */
package ir.pellavo.model;

import java.io.Serializable;

public class PageListItem implements Serializable {
    private int id;
    private String icon;
    private int iconColor;
    private String title;
    private String description;
    private int notificationCount;
    private int friendCount;
    private int backgroundResource;
    private String pageTag;

    public void setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public int getIconColor() {
        return iconColor;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public String getPageTag() {
        return pageTag;
    }

    /**
     * Sets icon, color, title and tag only; id, both counts and backgroundResource stay 0, and
     * description stays null.
     */
    public PageListItem(String icon, int iconColor, String title, String pageTag) {
        this.icon = icon;
        this.iconColor = iconColor; // color int
        this.title = title; // string title
        this.pageTag = pageTag; // string page tag
    }

    /**
     * Same as the four-argument color constructor plus a description; both end in String
     * parameters, so the argument count alone decides which one runs.
     */
    public PageListItem(String icon, int iconColor, String title, String description, String pageTag) {
        this.icon = icon;
        this.iconColor = iconColor; // color int
        this.title = title; // string title
        this.description = description;
        this.pageTag = pageTag; // string page tag
    }

    /**
     * Like the four-argument color constructor but with a trailing id; for example, ("i", 5, "t",
     * "tag", 7) gives id 7 and iconColor 5, with description null and both counts 0.
     */
    public PageListItem(String icon, int iconColor, String title, String pageTag, int id) {
        this.icon = icon;
        this.iconColor = iconColor; // color int
        this.title = title; // string title
        this.pageTag = pageTag; // string page tag
        this.id = id;
    }

    /**
     * Has no color argument, so iconColor stays 0; the explicit zero notification count below
     * equals the default.
     */
    public PageListItem(String icon, String title, int backgroundResource, String pageTag) {
        this.icon = icon;
        this.title = title; // string title
        this.backgroundResource = backgroundResource;
        this.pageTag = pageTag; // string page tag

        this.notificationCount = 0;
    }

    /**
     * Sets a notification count and background resource along with the color; friendCount stays 0
     * and description stays null.
     */
    public PageListItem(String icon, int iconColor, String title, int notificationCount, int backgroundResource, String pageTag) {
        this.icon = icon;
        this.iconColor = iconColor; // color int
        this.title = title; // string title
        this.notificationCount = notificationCount; // int notificaiton count
        this.backgroundResource = backgroundResource;
        this.pageTag = pageTag; // string page tag
    }

    /**
     * The fullest constructor, setting both counts; only id and description are left at their
     * defaults.
     */
    public PageListItem(String icon, int iconColor, String title, int notificationCount, int friendCount, int backgroundResource, String pageTag) {
        this.icon = icon;
        this.iconColor = iconColor; // color int
        this.title = title; // string title
        this.notificationCount = notificationCount; // int notificaiton count
        this.friendCount = friendCount; // int friend count
        this.backgroundResource = backgroundResource;
        this.pageTag = pageTag; // string page tag
    }

}
