/*
 * Read-only holder for the extra data attached to an admin message, with Gson key mappings. It has
 * no setters or constructor, so its fields are filled reflectively, and any key missing from the
 * JSON leaves its field at 0 or null.
 */
package ir.pellavo.model;

import com.google.gson.annotations.SerializedName;

import ir.pellavo.model.rest.Achievements;

import java.util.List;

public class AdminMessageExtra {
    private String action;
    private int id;
    private int position;
    private int prize;
    /**
     * Gson reads the JSON key q_title into this field, and denied_cause below into deniedCause.
     */
    @SerializedName("q_title")
    private String questionTitle;
    @SerializedName("denied_cause")
    private String deniedCause;
    private List<RankingUserDetail> top;
    private List<RankingUserDetail> near;
    private Achievements achievement;

    public String getAction() {
        return action;
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public int getPrize() {
        return prize;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public String getDeniedCause() {
        return deniedCause;
    }

    public List<RankingUserDetail> getTop() {
        return top;
    }

    public List<RankingUserDetail> getNear() {
        return near;
    }

    public Achievements getAchievement() {
        return achievement;
    }
}
