/*
 * Deserialized payload with a rate, coin and timed-coin amounts and a time_to_expire count, read
 * through getters only; @SerializedName binds the snake_case keys to the camelCase fields.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeagueResponse implements Serializable{

    private int rate;
    private int coin;
    @SerializedName("timed_coin")
    private int timedCoin;
    @SerializedName("time_to_expire")
    private int timeToExpire;

    public int getRate() {
        return rate;
    }

    public int getCoin() {
        return coin;
    }

    public int getTimedCoin() {
        return timedCoin;
    }

    public int getTimeToExpire() {
        return timeToExpire;
    }
}
