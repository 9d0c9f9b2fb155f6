/*
 * Registration reply mixing public fields read directly (token, id, username, invite data, flags,
 * help and chat counts) with private achievement data read through getters.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RegularRegisterResponse implements Serializable {
    private List<Achievements> achievement;
    public int invited_id;
    public String user_invite_key;
    public String invited;
    public String token;
    @SerializedName(value = "disable_advance_search")
    private boolean disableAdvanceSearch;
    /**
     * Boxed Integer, so it stays null when the reply omits id, unlike the int fields that default
     * to 0.
     */
    public Integer id;
    public boolean already_registered;
    public boolean is_disabled;
    @SerializedName(value = "achievement_count")
    private int achievementsCount;
     @SerializedName(value = "help_count")
     public int helpCount;
     @SerializedName(value = "chat_count")
     public int chatCount;
    public String username;

    public List<Achievements> getAchievement() {
        return achievement;
    }

    public int getAchievementsCount() {
        return achievementsCount;
    }


}
