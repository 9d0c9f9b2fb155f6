/*
 * A user picture with id, stored path or URL, primary flag and an optional date. getUrl resolves
 * relative paths against PREFIX, which Question and SearchUserSerializer also use for their image
 * links.
 */
package ir.pellavo.model.rest;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserPicture implements Serializable {

    // Base URL without its trailing slash
    public static final String PREFIX = "http://quizgame.example/".substring(0, "http://quizgame.example/".length() - 1);

    private int id;
    @SerializedName(value = "user_picture")
    private String userPicture;
    private boolean primary;
    private Long date;

    public UserPicture(int id, String userPicture, boolean primary) {
        this.id = id;
        this.userPicture = userPicture;
        this.primary = primary;
    }


    /**
     * Leaves id at 0 and primary false; date is boxed so it can stay null.
     */
    public UserPicture(String url, Long date) {

        this.userPicture = url;
        this.date = date;
    }

    public String getUserPicture() {
        return userPicture;
    }

    public int getId() {
        return id;
    }


    /**
     * Values starting with http pass through; anything else gets PREFIX, so an empty path yields
     * the bare prefix and null yields the prefix followed by the text null.
     */
    public String getUrl() {
        if (!TextUtils.isEmpty(userPicture) && userPicture.startsWith("http")) {
            return userPicture;
        } else {
            return PREFIX + userPicture;
        }
    }

    public boolean isDefault() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Long getDate() {
        return date;
    }
}
