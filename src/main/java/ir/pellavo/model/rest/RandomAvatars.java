/*
 * One avatar entry pairing a numeric id with its avatar_link string.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

public class RandomAvatars {

    public int id;
    @SerializedName(value = "avatar_link")
    public String avatarLink;
}
