/*
 * Models a websocket message envelope read by Gson: a response type, a result, a message code, a
 * string body and three user ids. Each nested enum ties a constant to a wire string and returns
 * that string from toString. Each isXxx helper compares responseType by identity with one
 * constant, letting callers branch on message kind before reading body, which stays a raw string
 * to be parsed separately.
 */
package ir.pellavo.model.websocket;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    /**
     * Each value here equals its constant name, so Gson, which matches enum constants by name,
     * reads the same strings that toString writes.
     */
    public enum ResponseType {
        join("join"),
        foundUser("foundUser"),
        userNotFound("userNotFound"),
        userEvent("userEvent"),
        messageDelivery("messageDelivery"),
        serverEvent("serverEvent"),
        reconnectedUser("reconnectedUser"),
        ping("ping");
        public final String value;

        ResponseType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum Result {
        success("success"),
        failure("failure");
        public final String value;

        Result(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum MESSAGE {
        send_failed("message_send_failed"),
        user_went_offline("user_went_offline"),
        unauthorized_access("unauthorized_access"),
        no_user_found("no_user_found"),
        friend_is_playing("friend_is_playing"),
        user_want_to_play_with_another_user("user_want_to_play_with_another_user"),
        user_is_duplicated("user_is_duplicated"),
        duplicate_user_has_expired("duplicate_user_has_expired"),
        no_internet_connection("no_internet_connection");

        public final String value;

        MESSAGE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @SerializedName("responseType")
    public ResponseType responseType;
    @SerializedName("result")
    public Result result;
    @SerializedName("message")
    public MESSAGE message;

    @SerializedName("body")
    public String body;
    @SerializedName("userId")
    public int userId;

    @SerializedName("senderId")
    public int senderId;

    @SerializedName("receiverId")
    public int receiverId;

    /**
     * Full constructor for building an envelope in code. The no-argument constructor below leaves
     * the enums and body null and the ids at 0, the state that Gson then fills in.
     */
    public BaseResponse(ResponseType responseType, Result result, MESSAGE message, String body, int userId, int senderId, int receiverId) {
        this.responseType = responseType;
        this.result = result;
        this.message = message;
        this.body = body;
        this.userId = userId;
        this.senderId = senderId;
        this.receiverId = receiverId;
    }

    public BaseResponse() {
    }

    /**
     * Each isXxx helper returns true only for its own constant. With a null responseType, as when
     * the JSON lacks the key or holds a name Gson does not recognise, every one of them returns
     * false.
     */
    public boolean isJoinResponse() {
        if (responseType == ResponseType.join)
            return true;
        else
            return false;
    }

    public boolean isServerEvent() {
        if (responseType == ResponseType.serverEvent)
            return true;
        else
            return false;
    }

    public boolean isPingEvent() {
        if (responseType == ResponseType.ping)
            return true;
        else
            return false;
    }

    public boolean isUserEventResponse() {
        if (responseType == ResponseType.userEvent)
            return true;
        else
            return false;
    }

    public boolean isMessageDeliveryResponse() {
        if (responseType == ResponseType.messageDelivery)
            return true;
        else
            return false;
    }

    public boolean isFoundUserResponse() {
        if (responseType == ResponseType.foundUser)
            return true;
        else
            return false;
    }

    public boolean isUserNotFoundResponse() {
        if (responseType == ResponseType.userNotFound)
            return true;
        else
            return false;
    }

    public boolean isReconnectedUserResponse() {
        if (responseType == ResponseType.reconnectedUser)
            return true;
        else
            return false;
    }

    /**
     * Leaves out message and the three ids. The enums print through their own toString, so
     * responseType appears as its wire string inside quotes.
     */
    @Override
    public String toString() {
        return "WSocketBaseResponse{" +
                "responseType='" + responseType + '\'' +
                ", result='" + result + '\'' +
                ", body=" + body +
                '}';
    }
}
