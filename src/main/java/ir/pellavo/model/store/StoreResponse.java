/*
 * Gson target for a store state payload: coin balance, chat and help counts, a timed coin amount
 * with its expiry, achievements and a bought item. Snake-case JSON keys map onto camel-case fields
 * through @SerializedName, and the class offers getters only.
 */
package ir.pellavo.model.store;

import com.google.gson.annotations.SerializedName;

import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.rest.Achievements;

import java.util.List;

public class StoreResponse {

    private int coin;
    @SerializedName("chat_count")
    private int chatCount;
    @SerializedName("help_count")
    private int helpCount;
    @SerializedName("timed_coin")
    private int timedCoin;
    /**
     * Kept as the raw string from the JSON; callers are left to parse it.
     */
    @SerializedName("exp_time")
    private String expireTime;
    private List<Achievements> achievement;

    @SerializedName("bought_item")
    private BoughtItem boughtItems;

    public int getCoin() {
        return coin;
    }

    public int getTimedCoin() {
        return timedCoin;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public int getChatCount() {
        return chatCount;
    }

    public int getHelpCount() {
        return helpCount;
    }

    public List<Achievements> getAchievement() {
        return achievement;
    }

    public BoughtItem getBoughtItems() {
        return boughtItems;
    }
}
