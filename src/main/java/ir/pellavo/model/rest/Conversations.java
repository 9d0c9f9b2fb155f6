/*
 * Read-only holder for a conversation record filled by Gson: the JSON key _id fills id, two ints
 * hold the user ids, and strings hold the update time, detail and last message.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

public class Conversations {
    @SerializedName("_id")
    private String id;
    private int firstUser;
    private int secondUser;
    private String updatedAt;
    private String detail;
    private String lastMessage;

    public String getId() {
        return id;
    }

    public int getFirstUser() {
        return firstUser;
    }

    public int getSecondUser() {
        return secondUser;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getDetail() {
        return detail;
    }

    public String getLastMessage() {
        return lastMessage;
    }

}
