/*
 * Models one store package, a titled and coloured group of StoreItem entries, filled by Gson or by
 * the full constructor. The JSON key icon lands in iconFontCharacter through @SerializedName,
 * while the other keys match the field names. Its helpers mirror StoreItem: hasImage and
 * getImageUrl work from the image field, with the URL formed by prefixing UserPicture.PREFIX.
 * hasSubItems reports whether the items array holds any entries.
 */
package ir.pellavo.model.store;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ir.pellavo.model.rest.UserPicture;

import java.io.Serializable;

public class StorePackage implements Serializable {
    private int id;
    private boolean shuffle;
    private String title;
    private String detail;
    private String description;
    private int type;
    private String image;
    @SerializedName("icon")
    private String iconFontCharacter;
    private String color;
    /**
     * An array rather than a list, and it may be null when the JSON lacks items, which hasSubItems
     * guards against.
     */
    private StoreItem[] items;

    public void setColor(String color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setIconFontCharacter(String iconFontCharacter) {
        this.iconFontCharacter = iconFontCharacter;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setItems(StoreItem[] items) {
        this.items = items;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public String getIconFontCharacter() {
        return iconFontCharacter;
    }

    public String getColor() {
        return color;
    }

    public StoreItem[] getItems() {
        return items;
    }

    /**
     * Check this before calling getImageUrl: with a null image, the URL would end in the text
     * null.
     */
    public boolean hasImage() {
        return !TextUtils.isEmpty(image);
    }

    public String getImageUrl() {
        return UserPicture.PREFIX + image;
    }

    /**
     * A null array and a zero-length array both yield false.
     */
    public boolean hasSubItems() {
        if (items != null && items.length > 0)
            return true;
        else
            return false;
    }

    /**
     * Keeps the items array reference as given, so later changes to that array show through
     * getItems.
     */
    public StorePackage(int id, boolean shuffle, String title, String detail, String description, int type, String image, String iconFontCharacter, String color, StoreItem[] items) {
        this.id = id;
        this.shuffle = shuffle;
        this.title = title;
        this.detail = detail;
        this.description = description;
        this.type = type;
        this.image = image;
        this.iconFontCharacter = iconFontCharacter;
        this.color = color;
        this.items = items;
    }

}
