/*
 * Chat join request carrying a token and a user id under explicit JSON names. toString prints
 * both, the token included, and labels the output JoinRequest.
 */
package ir.pellavo.model.websocket;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JoinChatRequest implements Serializable {
    @SerializedName("token")
    public String token;
    @SerializedName("userId")
    public int userId;

    public JoinChatRequest(String token, int userId) {
        this.token = token;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "JoinRequest{" +
                "token='" + token + '\'' +
                ", userId=" + userId +
                '}';
    }
}
