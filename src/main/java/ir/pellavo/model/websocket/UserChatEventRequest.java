/*
 * Chat event sent from one user to another. @SerializedName renames token to senderToken and
 * userId to senderId on the wire, while receiverId and body keep their names.
 */
package ir.pellavo.model.websocket;

import com.google.gson.annotations.SerializedName;

public class UserChatEventRequest {
    @SerializedName("senderToken")
    public String token;
    @SerializedName("senderId")
    public int userId;
    @SerializedName("receiverId")
    public int receiverId;
    @SerializedName("body")
    public String body;

    public UserChatEventRequest(String token, int userId, int receiverId, String body) {
        this.token = token;
        this.userId = userId;
        this.receiverId = receiverId;
        this.body = body;
    }

    /**
     * Prints every field, the token included.
     */
    @Override
    public String toString() {
        return "UserChatEventRequest{" +
                "token='" + token + '\'' +
                ", userId=" + userId +
                ", receiverId=" + receiverId +
                ", body=" + body +
                '}';
    }
}
