/*
 * Describes one coin package offered for purchase: coin amount, gift coins, discount percent,
 * price, SKU, title and image. The price methods share one rule. With a non-zero discountPercent
 * the price is cost × (100 − discountPercent) / 100, otherwise cost itself, and either value is
 * rounded through NumberUtils.getRoundedFloat. The text getters pass numbers through
 * FontUtils.toPersianNumber into string resources, so they need a Context.
 */
package ir.pellavo.model.store;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import ir.pellavo.R;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.NumberUtils;

import java.io.Serializable;

public class CoinPackage implements Serializable {

    @SerializedName("coin_count")
    private int coinCount;
    private String image;
    @SerializedName("gift_coin_count")
    private int giftCoinCount;
    @SerializedName("discount_percent")
    private int discountPercent;
    private String description;
    private String sku;
    private float cost;
    private String title;

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setGiftCoinCount(int giftCoinCount) {
        this.giftCoinCount = giftCoinCount;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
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

    /**
     * The int cost widens to float here; CoinStorePackage.convertToCoinPackage builds packages
     * through this constructor.
     */
    public CoinPackage(String sku, String title, String description, int coinCount, int giftCoinCount, int cost, int discountPercent, String image) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.coinCount = coinCount;
        this.giftCoinCount = giftCoinCount;
        this.cost = cost;
        this.discountPercent = discountPercent;
        this.image = image;
    }
    /**
     * Leaves title, description, giftCoinCount and discountPercent at null or 0, so such a package
     * reports no discount and no gift.
     */
    public CoinPackage(String sku,int coinCount,int cost,String url) {
        this.sku = sku;
        this.coinCount = coinCount;
        this.cost = cost;
        this.image = url;
    }
    /**
     * Puts UserPicture.PREFIX in front of image whatever it holds, with no check for a full URL.
     */
    public String getImageLink() {
        return UserPicture.PREFIX + image;
    }

    /**
     * Any non-zero percent counts as a discount, whatever its sign.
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
     * A coinCount above 0 gives the formatted coin_count string. Otherwise a non-empty description
     * is returned, and with neither the result is "".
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
     * For cost 12000 and discountPercent 25 the text uses 12000 × 75 / 100 = 9000; with no
     * discount it uses 12000. A cost of 0 or below shows the free string instead.
     */
    public String getCostString(Context context) {
        if (cost > 0)
            return context.getString(R.string.cost, FontUtils.toPersianNumber(String.valueOf(!hasDiscount() ? NumberUtils.getRoundedFloat(cost) : NumberUtils.getRoundedFloat(cost * (100 - discountPercent) / 100))));
        else
            return context.getString(R.string.free);
    }
    /**
     * Applies the same price rule as getCostString, then parses the rounded text back to float and
     * truncates it with the int cast; cost 1000 with discount 10 gives 900. If the rounded text
     * cannot be parsed, the undiscounted cost is truncated instead.
     */
    public int getCost() {
        try{
            if (!hasDiscount()){
                Logger.d("StoreFragment", ""+cost);
                Logger.d("StoreFragment", "price : "+Float.parseFloat(NumberUtils.getRoundedFloat(cost)));
                return (int) Float.parseFloat(NumberUtils.getRoundedFloat(cost));
            }else{
                Logger.d("StoreFragment", ""+cost);
                Logger.d("StoreFragment", "price 2 : "+Float.parseFloat(NumberUtils.getRoundedFloat(cost * (100 - discountPercent) / 100)));
                return (int) Float.parseFloat(NumberUtils.getRoundedFloat(cost * (100 - discountPercent) / 100));
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            return (int) cost;
        }

    }

    /**
     * The undiscounted counterpart of getCostString: always formats cost itself, ignoring
     * discountPercent.
     */
    public String getOldCostString(Context context) {
        return context.getString(R.string.cost, FontUtils.toPersianNumber(String.valueOf(NumberUtils.getRoundedFloat(cost))));
    }

    /**
     * Formats discountPercent into the percent string resource.
     */
    public String getDiscountPercentText(Context context) {
        return context.getString(R.string.percent, FontUtils.toPersianNumber(String.valueOf(discountPercent)));
    }
}
