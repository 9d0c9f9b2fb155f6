/*
 * Models one websocket event as a type tag plus a body string, with helpers to build, send and
 * read it. Object bodies are turned into JSON with Gson at construction, toJson wraps the type and
 * body into a JsonObject for sending, and each get method decodes the body into a typed object
 * only when the tag matches, returning null otherwise. The is and get methods share the eventType
 * field, so each getter depends on its matching check.
 */
package ir.pellavo.model.websocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class UserEvent implements Serializable
{
    /**
     * Set only by the three-argument constructor; the other constructors leave it at 0, and
     * toString omits it.
     */
    public int id;
    public EventType eventType;
    /**
     * Holds JSON text for Object bodies, or the raw string given to the String constructor.
     */
    public String body;
    public enum EventType
    {
        startGame ("startGame"),
        gameEventFlag ("gameEventFlag"),
        sendRandomWords("sendRandomWords"),
        randomWordsCheck ("randomWordsCheck"),
        userChoice("userChoice"),
        endGame ("endGame"),
        cancelGame ("cancelGame"),
        infinity ("infinity"),
        userAlive ("userAlive"),
        useHelp("useHelp"),
        playKori ("playKori"),
        chatMessage("chatMessage");
        /**
         * Each value equals its constant's name, so toString and name() give the same text.
         */
        public final String value;

        private EventType(String value)
        {
            this.value = value;
        }
        @Override public String toString()
        {
            return value;
        }
    }

    /**
     * The body is serialized with Gson; a call with a String argument picks the String overload
     * instead, so "abc" is stored as abc, while the same string cast to Object would be stored as
     * a quoted JSON string literal.
     */
    public UserEvent(EventType eventType, Object body)
    {
        this.eventType= eventType;
        this.body = new Gson().toJson(body);
    }

    public UserEvent(int id, EventType eventType, Object body)
    {
        this.id = id;
        this.eventType= eventType;
        this.body = new Gson().toJson(body);
    }

    public UserEvent(EventType eventType, String body)
    {
        this.eventType= eventType;
        this.body = body;
    }

    /**
     * The body is added as a string property, so a JSON body ends up escaped inside the outer
     * object rather than nested as an object.
     */
    public JsonObject toJson()
    {
        JsonObject eventJsonObject=new JsonObject();
        eventJsonObject.addProperty("eventType",eventType.toString());
        eventJsonObject.addProperty("body",body);
        return eventJsonObject;
    }

    public boolean isStartGameEvent()
    {
        return  this.eventType==EventType.startGame;
    }

    public boolean isGameEventFlagEvent()
    {
        return this.eventType== EventType.gameEventFlag;
    }

    /**
     * True for the endGame type; the cancelGame type is tested by isEndGameEvent.
     */
    public boolean isEndRoundEvent()
    {
        return this.eventType==EventType.endGame;
    }

    public boolean isEndGameEvent()
    {
        return this.eventType==EventType.cancelGame;
    }

    public boolean isUserAliveEvent()
    {
        return this.eventType==EventType.userAlive;
    }

    public boolean isChatMessage()
    {
        return this.eventType==EventType.chatMessage;
    }

    public boolean isInfintyEvent()
    {
        return this.eventType==EventType.infinity;
    }

    public UserAlive getUserAlive()
    {
        if(isUserAliveEvent())
            return new Gson().fromJson(body,UserAlive.class);
        return null;
    }

    public WsChat getChatMessage()
    {
        if(isChatMessage())
            return new Gson().fromJson(body,WsChat.class);
        return null;
    }

    public GameEventFlag getGameEventFlag()
    {
        if(isGameEventFlagEvent()){
            // valueOf needs the body to be exactly a GameEventFlag constant name; any other text,
            // including a quoted name, throws IllegalArgumentException, and a null body throws
            // NullPointerException.
            return GameEventFlag.valueOf(body);
        }
        return null;
    }

    public EndGame getEndRoundEvent ()
    {
        if (isEndRoundEvent())
            return new Gson().fromJson(body,EndGame.class);
        return null;
    }

    public CancelGame getEndGame ()
    {
        if (isEndGameEvent() )
            return new Gson().fromJson(body,CancelGame.class);
        return null;
    }

    public int getId()
    {
        return id;
    }

    @Override public String toString()
    {
        return "UserEvent{" +
                "eventType=" + eventType +
                ", body='" + body + '\'' +
                '}';
    }

    public static class UserMessage
    {
        public String body;

        public long senderId;

        public UserMessage(long senderId, String body)
        {
            this.body = body;
            this.senderId = senderId;
        }
    }
}
