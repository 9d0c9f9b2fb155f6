/*
 * Carries only the chat_count integer from the reply, read via getChatCount.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SendMessageResponse implements Serializable {

    @SerializedName(value = "chat_count")
    private int chatCount;

    public int getChatCount() {
        return chatCount;
    }
}
