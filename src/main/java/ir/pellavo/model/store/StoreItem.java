/*
 * Represents one store item as parsed by Gson, where @SerializedName maps the JSON keys package,
 * icon_multiplier and sub_items onto the renamed fields. Besides plain accessors, it derives
 * display facts: a full image URL built from UserPicture.PREFIX, whether an icon-font character is
 * present, and whether nested sub-items exist. checkForItemsLockState reaches into the shared
 * DataBaseManager instance for a bought-item entry matching this item's id, so its answer depends
 * on local database state rather than on the object alone.
 */
package ir.pellavo.model.store;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.rest.UserPicture;

import java.io.Serializable;
import java.util.List;

public class StoreItem implements Serializable {

    /**
     * Constants for the values that packageId, read from the JSON key package, may carry.
     */
    public static final int HELP_PACKAGE_ID = 0;
    public static final int CHAT_PACKAGE_ID = 1;
    public static final int AVATAR_PACKAGE_ID = 2;

    public static final int JEWELS_PACKAGE_ID = 3;
    public static final int MULTIPLIER_PACKAGE_ID = 4;


    private int id;
    @SerializedName("package")
    private int packageId;
    private String title;
    private String description;
    private int cost;
    private String icon;
    private String image;
    @SerializedName("icon_multiplier")
    private int iconFontMultiplier;
    private int count;
    private long time;
    @SerializedName("sub_items")
    private List<StoreSubItem> subItems;
    private boolean free;

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconFontMultiplier(int iconFontMultiplier) {
        this.iconFontMultiplier = iconFontMultiplier;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public void setSubItems(List<StoreSubItem> subItems) {
        this.subItems = subItems;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getPackageId() {
        return packageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getCost() {
        return cost;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public int getIconFontMultiplier() {
        return iconFontMultiplier;
    }

    public List<StoreSubItem> getSubItems() {
        return subItems;
    }

    public int getCount() {
        return count;
    }

    public long getTime() {
        return time;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * Builds an item without packageId, icon, image or sub-items, which stay at 0 or null.
     */
    public StoreItem(int id, String title, String description, int cost, int iconFontMultiplier, int count, long time) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.cost = cost;
        this.iconFontMultiplier = iconFontMultiplier;
        this.count = count;
        this.time = time;
    }

    /**
     * Only title and icon are set here, so hasSubItems is false and getImageUrl would return the
     * prefix followed by the text null.
     */
    public StoreItem(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getImageUrl() {
        return UserPicture.PREFIX + image;
    }

    /**
     * True for any non-null, non-empty icon string, because TextUtils.isEmpty treats null and ""
     * alike.
     */
    public boolean hasIconFontCharacter() {
        return !TextUtils.isEmpty(icon);
    }

    /**
     * A null list and an empty list both yield false.
     */
    public boolean hasSubItems() {
        if (subItems != null && subItems.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns true when DataBaseManager.getInstance().getBoughtItem finds a result for this id,
     * and false when it returns null.
     */
    public boolean checkForItemsLockState() {
        return DataBaseManager.getInstance().getBoughtItem(id) != null;
    }
}
