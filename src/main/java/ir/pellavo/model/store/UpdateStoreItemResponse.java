/*
 * Carries chat and help counts, mapped from the JSON keys chat_count and help_count. It can also
 * be built directly through its constructor for serialization.
 */
package ir.pellavo.model.store;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateStoreItemResponse implements Serializable {
    @SerializedName("chat_count")
    private int chatCount;
    @SerializedName("help_count")
    private int helpCount;

    public UpdateStoreItemResponse(int chatCount, int helpCount) {
        this.chatCount = chatCount;
        this.helpCount = helpCount;
    }

    public int getChatCount() {
        return chatCount;
    }

    public int getHelpCount() {
        return helpCount;
    }
}
