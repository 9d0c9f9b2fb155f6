/*
 * Represents one store entry in one of two roles. A main store package groups StoreItem entries
 * and carries presentation fields such as detail, icon and color; a coin sub-package carries coin
 * amounts, discount and price. Each constructor fills only its own group of fields and records its
 * role in itemType as TYPE_STORE or TYPE_COIN. The pricing and text methods follow the same rules
 * as CoinPackage, and the two convert methods copy each role's fields into StorePackage or
 * CoinPackage.
 */
package ir.pellavo.model.store;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ir.pellavo.R;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.NumberUtils;

public class CoinStorePackage {
    /**
     * The values the two constructors store in itemType.
     */
    public static final int TYPE_STORE = 43;
    public static final int TYPE_COIN = 44;
    private int itemType;
    private int id;
    private boolean shuffle;
    /**
     * type is separate from itemType: it is handed on to StorePackage, while itemType marks which
     * constructor filled the object.
     */
    private int type;
    @SerializedName("coin_count")
    private int coinCount;
    @SerializedName("gift_coin_count")
    private int giftCoinCount;
    @SerializedName("discount_percent")
    private int discountPercent;
    private float cost;
    private String image;
    private String sku;
    private String title;
    private String description;
    private String detail;
    /**
     * Filled from the "icon" JSON key.
     */
    @SerializedName("icon")
    private String iconFontCharacter;
    private String color;
    /**
     * A null or empty array means no sub-items, as hasSubItems reports.
     */
    private StoreItem[] items;

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setGiftCoinCount(int giftCoinCount) {
        this.giftCoinCount = giftCoinCount;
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

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setItems(StoreItem[] items) {
        this.items = items;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }


    public int getItemType() {
        return itemType;
    }

    public int getId() {
        return id;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public int getGiftCoinCount() {
        return giftCoinCount;
    }

    public int getDiscountPercent() {
        return discountPercent;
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

    //Sub package
    public CoinStorePackage(String sku, String title, String description, int coinCount, int giftCoinCount, float cost, int discountPercent, String image) {
        // Marks a coin sub-package. id, shuffle, type, detail, iconFontCharacter, color and items
        // stay at 0, false or null.
        this.itemType = TYPE_COIN;
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.coinCount = coinCount;
        this.giftCoinCount = giftCoinCount;
        this.cost = cost;
        this.discountPercent = discountPercent;
        this.image = image;
    }

    //Main package
    public CoinStorePackage(int id, boolean shuffle, int type, String title, String description, String detail, String image, String iconFontCharacter, String storeItemBackgroundColor, StoreItem[] items) {
        // Marks a main package. The coin fields stay at 0 and sku at null, so hasDiscount and
        // hasGift return false and getCostString shows the free string.
        this.itemType = TYPE_STORE;
        this.id = id;
        this.shuffle = shuffle;
        this.type = type;
        this.title = title;
        this.description = description;
        this.detail = detail;
        this.image = image;
        this.iconFontCharacter = iconFontCharacter;
        this.color = storeItemBackgroundColor;
        this.items = items;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as no image.
     */
    public boolean hasImage() {
        return !TextUtils.isEmpty(image);
    }

    /**
     * Returns the same prefixed value as getImageLink.
     */
    public String getImageUrl() {
        return UserPicture.PREFIX + image;
    }

    /**
     * Checks for null before reading length, so a missing array gives false rather than an
     * exception.
     */
    public boolean hasSubItems() {
        return items != null && items.length > 0;
    }


    public String getImageLink() {
        return UserPicture.PREFIX + image;
    }

    /**
     * Any non-zero percent counts as a discount.
     */
    public boolean hasDiscount() {
        return !(discountPercent == 0);
    }

    public boolean hasGift() {
        return giftCoinCount > 0;
    }

    public String getTitle() {
        return title;
    }

    public String getSku() {
        return sku;
    }

    public int getTotalCoinCount() {
        return coinCount + giftCoinCount;
    }

    /**
     * Falls back to a non-empty description when coinCount is 0 or less, and to "" when there is
     * neither.
     */
    public String getCoinCountText(Context context) {
        if (coinCount > 0)
            return context.getString(R.string.coin_count, FontUtils.toPersianNumber(String.valueOf(coinCount)));
        else if (description != null && !description.equals(""))
            return description;
        else
            return "";
    }

    public String getGiftCoinCountText(Context context) {
        return context.getString(R.string.coin_count, FontUtils.toPersianNumber(String.valueOf(giftCoinCount)));
    }

    /**
     * For cost 5000 and discountPercent 10 the text uses 5000 × 90 / 100 = 4500; a cost of 0 or
     * below shows the free string.
     */
    public String getCostString(Context context) {
        if (cost > 0)
            return context.getString(R.string.cost, FontUtils.toPersianNumber(String.valueOf(!hasDiscount() ? NumberUtils.getRoundedFloat(cost) : NumberUtils.getRoundedFloat(cost * (100 - discountPercent) / 100))));
        else
            return context.getString(R.string.free);
    }

    /**
     * Parses the rounded price text and truncates it to int. If parsing fails, the undiscounted
     * cost is truncated instead.
     */
    public int getCost() {
        try {
            if (!hasDiscount()) {
                Logger.d("StoreFragment", "" + cost);
                Logger.d("StoreFragment", "price : " + Float.parseFloat(NumberUtils.getRoundedFloat(cost)));
                return (int) Float.parseFloat(NumberUtils.getRoundedFloat(cost));
            } else {
                Logger.d("StoreFragment", "" + cost);
                Logger.d("StoreFragment", "price 2 : " + Float.parseFloat(NumberUtils.getRoundedFloat(cost * (100 - discountPercent) / 100)));
                return (int) Float.parseFloat(NumberUtils.getRoundedFloat(cost * (100 - discountPercent) / 100));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return (int) cost;
        }

    }

    public String getOldCostString(Context context) {
        return context.getString(R.string.cost, FontUtils.toPersianNumber(String.valueOf(NumberUtils.getRoundedFloat(cost))));
    }

    public String getDiscountPercentText(Context context) {
        return context.getString(R.string.percent, FontUtils.toPersianNumber(String.valueOf(discountPercent)));
    }

    /**
     * Passes the main-package fields positionally as title, detail, description, type, so this
     * order must match the StorePackage constructor's parameters.
     */
    public StorePackage convertToStorePackage() {
        return new StorePackage(id, shuffle, title, detail, description, type, image, iconFontCharacter, color, items);
    }

    /**
     * Casts cost to int before CoinPackage widens it back to float, so a cost of 1999.9 arrives as
     * 1999.0 and any fraction is lost.
     */
    public CoinPackage convertToCoinPackage() {
        return new CoinPackage(sku, title, description, coinCount, giftCoinCount, (int) cost, discountPercent, image);
    }
}
