/*
 * Read-only, serializable holder of an energy state filled by Gson. The keys has_energy,
 * time_left, total_time and timed_coin map to the camelCase fields, and the getters return the raw
 * values.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EnergyResponse implements Serializable {

    @SerializedName("has_energy")
    private boolean hasEnergy;
    private int count;
    private int cost;
    @SerializedName("time_left")
    private int timeLeft;
    @SerializedName("total_time")
    private int totalTime;
    private int coin;
    @SerializedName("timed_coin")
    private int timedCoin;

    /**
     * Named after the field; reads false when the key is absent, and every missing int reads 0.
     */
    public boolean isHasEnergy() {
        return hasEnergy;
    }

    public int getCount() {
        return count;
    }

    public int getCost() {
        return cost;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getCoin() {
        return coin;
    }

    public int getTimedCoin() {
        return timedCoin;
    }

}
