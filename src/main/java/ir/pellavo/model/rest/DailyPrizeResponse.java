/*
 * Read-only holder of four integer amounts filled by Gson; the keys timed_coin and
 * daily_prize_time map to camelCase fields, and any absent key reads zero.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

public class DailyPrizeResponse {

    private int coin;
    @SerializedName("timed_coin")
    private int timedCoin;
    private int chat;
    @SerializedName("daily_prize_time")
    private int dailyPrizeTime;

    public int getCoin() {
        return coin;
    }

    public int getTimedCoin() {
        return timedCoin;
    }

    public int getChat() {
        return chat;
    }

    public int getDailyPrizeTime() {
        return dailyPrizeTime;
    }

}
