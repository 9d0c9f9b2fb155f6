/*
 * Public-field request carrying the token, user id, friend id and catId for starting a game with a
 * friend.
 */
package ir.pellavo.model.websocket;

public class PlayWithFriendRequest {
    public String token;
    public int userId;
    public int friendId;
    public int catId;

    public PlayWithFriendRequest(String token, int userId, int friendId, int catId) {
        this.token = token;
        this.userId = userId;
        this.friendId = friendId;
        this.catId = catId;
    }
}
