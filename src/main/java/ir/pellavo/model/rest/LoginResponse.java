/*
 * Login reply carrying the user and a token string as public fields, plus bought items and
 * ultimate-play state that are private and read through getters.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import ir.pellavo.model.db.BoughtItem;

import java.util.List;

public class LoginResponse {
    public UserSerializer user;
    public String token;
   @SerializedName("bought_item")
   private List<BoughtItem> boughtItems;
   @SerializedName("ultimate_play")
   private UltimateResponse ultimatePlay;

    public List<BoughtItem> getBoughtItems() {
        return boughtItems;
    }

    public UltimateResponse getUltimatePlay() {
        return ultimatePlay;
    }
}
