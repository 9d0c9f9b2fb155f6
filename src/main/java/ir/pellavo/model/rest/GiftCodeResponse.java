/*
 * Serializable Gson holder of coin and timed_coin amounts; the fields are package-private and read
 * through two getters.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GiftCodeResponse implements Serializable {

    int coin;

    @SerializedName("timed_coin")
    int timedCoin;

    public int getCoin() {
        return coin;
    }

    public int getTimedCoin() {
        return timedCoin;
    }
}
