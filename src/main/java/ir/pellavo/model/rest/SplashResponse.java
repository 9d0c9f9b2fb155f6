/*
 * Payload bundling the user, categories, special package prices, info text, pulled messages,
 * bought items, a rate, an error code, a block time left and ultimate-play state. Callers read it
 * through getters, and getPriceJson re-serializes the price object to a JSON string with a fresh
 * Gson instance.
 */
package ir.pellavo.model.rest;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.pellavo.model.SpecialPackagePrice;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.db.Category;

import java.io.Serializable;
import java.util.List;

public class SplashResponse implements Serializable
{

    public UserSerializer user;
    private List<Category> category;
    @SerializedName("special_package_price")
    private SpecialPackagePrice specialPackagePrice;
    private String info;
    private List<PulledMessage> message;
    @SerializedName("bought_item")
    private List<BoughtItem> boughtItems;
    private int rate;
    @SerializedName(value = "error_code")
    private String errorCode;
    /**
     * The time_left key lands in blockTimeLeft here, while UltimateResponse reads the same key
     * name into its own timeLeft field.
     */
    @SerializedName(value = "time_left")
    private int blockTimeLeft;
    @SerializedName("ultimate_play")
    private UltimateResponse ultimatePlay;


    public String getInfo() {
        return info;
    }


    public UserSerializer getUser() {
        return user;
    }


    public List<Category> getCategory() {
        return category;
    }


    public List<PulledMessage> getMessage() {
        return message;
    }

    public List<BoughtItem> getBoughtItems() {
        return boughtItems;
    }

    public int getRate() {
        return rate;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getBlockTimeLeft() {
        return blockTimeLeft;
    }

    public UltimateResponse getUltimatePlay() {
        return ultimatePlay;
    }
    public SpecialPackagePrice getSpecialPackagePrice() {
        return specialPackagePrice;
    }

    /**
     * Returns the text null when specialPackagePrice is null, since Gson serializes a null root
     * that way.
     */
    public String getPriceJson() {
        return new Gson().toJson(specialPackagePrice);
    }

}
