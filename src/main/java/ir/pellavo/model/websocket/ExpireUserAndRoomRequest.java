/*
 * Carries a token, a user id, a room id and a flag saying whether the opponent is expired as well.
 * All values are fixed at construction and exposed through getters only.
 */
package ir.pellavo.model.websocket;

public class ExpireUserAndRoomRequest {
    private String token;
    private long userId;
    private String roomId;
    private boolean expireOpponent;

    public ExpireUserAndRoomRequest(String token, long userId, String roomId, boolean expireOpponent) {
        this.token = token;
        this.userId = userId;
        this.roomId = roomId;
        this.expireOpponent = expireOpponent;
    }

    public String getToken() {
        return token;
    }

    public long getUserId() {
        return userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isExpireOpponent() {
        return expireOpponent;
    }
}
