/*
 * Holds one outgoing websocket request: a user id, a token, a room name and an event body, with
 * the SerializedName keys fixing the JSON field names Gson uses. toString prints the token, room
 * and body but not the userId.
 */
package ir.pellavo.model.websocket;

import com.google.gson.annotations.SerializedName;

public class UserEventRequest {

    @SerializedName("userId")
    public int userId;

    @SerializedName("token")
    public String token;
    @SerializedName("room")
    public String room;
    @SerializedName("body")
    public String body;

    public UserEventRequest(int userId, String token, String room, String body) {
        this.userId= userId;
        this.token = token;
        this.room = room;
        this.body = body;
    }

    @Override
    public String toString() {
        return "UserEventRequest{" +
                "token='" + token + '\'' +
                ", room='" + room + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
