/*
 * Gson target for one stored chat message: its conversation id, the message body as JSON text, and
 * whether it has been read.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

/**
 * One stored chat message; message is the sent ChatRequestBody as JSON.
 */
public class Message {
    @SerializedName("conversation_id")
    private String conversationId;
    /**
     * This is JSON text, so callers parse it again to get the sent body.
     */
    private String message;
    @SerializedName("is_read")
    private boolean read;

    public String getConversationId() {
        return conversationId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRead() {
        return read;
    }
}
