/*
 * Purchase payload with a status code, content text, coin and timed_coin amounts, a day count and
 * achievements. Getters serve readers, while the setters let code build or adjust an instance
 * itself without a network reply.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PurchaseResponse implements Serializable {

    private int status;
    private String content;
    private int coin;
    @SerializedName(value = "timed_coin")
    private int timedCoin;
    private int days;
    /**
     * Null when the reply has no achievement key, since Gson leaves absent fields at their
     * default.
     */
    private List<Achievements> achievement;

    public void setAchievement(List<Achievements> achievement) {
        this.achievement = achievement;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimedCoin(int timedCoin) {
        this.timedCoin = timedCoin;
    }

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public int getCoin() {
        return coin;
    }

    public int getTimedCoin() {
        return timedCoin;
    }

    public int getDays() {
        return days;
    }

    public List<Achievements> getAchievement() {
        return achievement;
    }
}
