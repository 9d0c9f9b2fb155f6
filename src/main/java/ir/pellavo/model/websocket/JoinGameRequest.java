/*
 * Holds the fields for joining a game: token, userId, catId and catLevel, plus an optional room
 * and a retrying flag. The three constructors differ only in which optional field they set. The
 * first leaves room null, the second takes retrying from its argument and the third sets room.
 * retrying is false unless the second constructor passes true.
 */
package ir.pellavo.model.websocket;

import java.io.Serializable;

public class JoinGameRequest implements Serializable {
    public String token;
    public int userId;
    public int catId;
    public int catLevel;
    public String room;
    public boolean retrying;

    public JoinGameRequest(String token, int userId, int catId, int catLevel) {
        this.token = token;
        this.userId = userId;
        this.catId = catId;
        this.catLevel = catLevel;
        retrying = false;
    }

    public JoinGameRequest(String token, int userId, int catId, int catLevel, boolean retrying) {
        this.token = token;
        this.userId = userId;
        this.catId = catId;
        this.catLevel = catLevel;
        this.retrying = retrying;
    }

    public JoinGameRequest(String token, int userId, int catId, int catLevel, String roomId) {
        this.token = token;
        this.userId = userId;
        this.catId = catId;
        this.catLevel = catLevel;
        this.room = roomId;
        retrying = false;
    }
}
