/*
 * Ultimate-play state: cost, total and remaining time, and coin and timed-coin amounts, all ints
 * read through getters, with snake_case keys bound by @SerializedName.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

public class UltimateResponse {
    private int cost;
    @SerializedName(value = "total_time")
    private int totalTime;
    @SerializedName(value = "time_left")
    private int timeLeft;
    private int coin;
    @SerializedName(value = "timed_coin")
    private int timedCoin;

    public int getCost() {
        return cost;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getCoin() {
        return coin;
    }

    public int getTimedCoin() {
        return timedCoin;
    }
}
