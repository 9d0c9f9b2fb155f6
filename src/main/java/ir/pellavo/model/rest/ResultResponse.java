/*
 * Result payload with rate, coin and timed-coin values, a multiplier, achievements, the enemy's
 * rate and gold-pack time, a flag e and two user lists, nears and nears_monthly.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultResponse implements Serializable {

    private int rate;
    private int coin;
    @SerializedName(value = "timed_coin")
    private int timedCoin;
    private int multiplier;
    private List<Achievements> achievement;
    @SerializedName(value = "enemy_rate")
    private int enemyRate;
    /**
     * The enemy_gold_pack_time key is read into a long and exposed as getEnemySpecialPackage, so
     * code looking for that key must use this getter name.
     */
    @SerializedName(value = "enemy_gold_pack_time")
    private long enemySpecialPackage;
    /**
     * Single-letter flag, read only through isE.
     */
    private boolean e;
    @SerializedName(value = "nears_monthly")
    public ArrayList<UserSerializer> monthlyNears;
    public ArrayList<UserSerializer> nears;

    public int getRate() {
        return rate;
    }

    public int getCoin() {
        return coin;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public List<Achievements> getAchievement() {
        return achievement;
    }

    public int getTimedCoin() {
        return timedCoin;
    }

    public long getEnemySpecialPackage() {
        return enemySpecialPackage;
    }

    public int getEnemyRate() {
        return enemyRate;
    }

    public boolean isE() {
        return e;
    }

    public ArrayList<UserSerializer> getNears() {
        return nears;
    }

    public ArrayList<UserSerializer> getMonthlyNears() {
        return monthlyNears;
    }
}
