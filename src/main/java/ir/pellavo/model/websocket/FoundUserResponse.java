/*
 * Parses a found-user body string with Gson into the inner Body class and exposes its user ids,
 * room id and master flag.
 */
package ir.pellavo.model.websocket;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FoundUserResponse {
    private Body message;

    /**
     * Gson returns null for a null or empty body, and every getter then throws
     * NullPointerException.
     */
    public FoundUserResponse(String body) {
        Gson gson = new Gson();
        this.message = gson.fromJson(body, Body.class);
    }

    public int[] getUserId() {
        return message.userIds;
    }

    public String getRoomId() {
        return message.room;
    }

    public boolean isMaster() {
        return message.master;
    }

    public class Body implements Serializable {
        @SerializedName("userIds")
        public int[] userIds;
        public String room;
        private boolean master;
    }
}
