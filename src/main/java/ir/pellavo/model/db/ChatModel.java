/*
 * Stores one chat message as a row of chat_model, linked to the other person through a foreign
 * ChatUser. The factory methods build outgoing messages, already viewed and with a send state.
 * They also build incoming messages, unviewed and marked STATE_MESSAGE_DELIVERY_NOT_SENT. The
 * state field holds one of the STATE_ codes or PAY_FOR_ME. Messages are identified by id alone.
 */
package ir.pellavo.model.db;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = ChatModel.TABLE_NAME)
public class ChatModel implements Serializable {
    /**
     * Values of sentOrReceived, marking which side wrote the message.
     */
    public static final int RECEIVED = 0;
    public static final int SENT = 1;

    public static final int STATE_FAIL = 0;
    public static final int STATE_SUCCESSFULL = 1;
    public static final int STATE_SENDING = 2;
    public static final int STATE_USER_OFFLINE = 3;
    public static final int STATE_MESSAGE_DELIVERD = 4;
    public static final int STATE_MESSAGE_DELIVERY_SEND = 5;
    public static final int STATE_MESSAGE_DELIVERY_NOT_SENT = 6;
    public static final int PAY_FOR_ME = 7;
    public static final String TABLE_NAME = "chat_model";

    /**
     * Column names for queries. USER_ID matches the default ORMLite name for the foreign user
     * field, which is the field name plus _id.
     */
    public class Columns {
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String SENT_OR_RECIEVED = "sentOrReceived";
        public static final String IS_VIEWED = "isViewed";
        public static final String STATE = "state";
        public static final String DATE = "date";
    }

    /**
     * Marked as generated by the database. createReceivedChat also assigns it from the message id
     * it is given.
     */
    @DatabaseField(generatedId = true)
    public long id;

    /**
     * This row stores only the user's id. foreignAutoRefresh makes ORMLite load the full ChatUser
     * when the message is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ChatUser user;

    @DatabaseField
    public String message;

    @DatabaseField
    public long date;

    @DatabaseField
    public int sentOrReceived;

    @DatabaseField
    public boolean isViewed;

    @DatabaseField
    public int state;

    public ChatModel() {
    }

    /**
     * Builds an outgoing message stamped with the current time, in STATE_SENDING and already
     * viewed. The attached ChatUser carries only the friend id.
     */
    public static ChatModel createSentChat(int friendId, String message) {
        ChatModel chatModel = new ChatModel();
        chatModel.user = new ChatUser(friendId);
        chatModel.setMessage(message);
        chatModel.setSentOrReceived(SENT);
        chatModel.setState(STATE_SENDING);
        chatModel.setIsViewed(true);
        chatModel.setDate(System.currentTimeMillis());
        return chatModel;
    }

    /**
     * Same as the other overload, but the caller supplies the state and date.
     */
    public static ChatModel createSentChat(int friendId, String message, int state, long date) {
        ChatModel chatModel = new ChatModel();
        chatModel.user = new ChatUser(friendId);
        chatModel.setMessage(message);
        chatModel.setSentOrReceived(SENT);
        chatModel.setState(state);
        chatModel.setIsViewed(true);
        chatModel.setDate(date);
        return chatModel;
    }

    /**
     * Builds an incoming message with the given id and date, unviewed and in
     * STATE_MESSAGE_DELIVERY_NOT_SENT. Its ChatUser holds only the friend id.
     */
    public static ChatModel createReceivedChat(int friendId, long messageId, String message, long date) {
        ChatModel chatModel = new ChatModel();
        chatModel.user = new ChatUser(friendId);
        chatModel.setMessage(message);
        chatModel.setDate(date);
        chatModel.setId(messageId);
        chatModel.setSentOrReceived(RECEIVED);
        chatModel.setState(STATE_MESSAGE_DELIVERY_NOT_SENT);
        chatModel.setIsViewed(false);
        return chatModel;
    }


    /**
     * Narrows the long id to int, so values outside the int range lose their high bits.
     */
    public int getId() {
        return (int) id;
    }

    public void setId(long messageId) {
        this.id = messageId;
    }

    /**
     * Delegates to the attached user. The no-argument constructor leaves user null until a factory
     * method sets it or a row is loaded.
     */
    public int getUserId() {
        return user.getUserId();
    }

    public ChatUser getUser() {
        return user;
    }

    public void setUserId(int userId) {
        user.setUserId(userId);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * for know we sent or recive this message
     *
     * @return recieved or sent
     */
    public int getSentOrReceived() {
        return sentOrReceived;
    }

    public void setSentOrReceived(int sentOrReceived) {
        this.sentOrReceived = sentOrReceived;
    }


    public boolean isViewed() {
        return isViewed;
    }

    public void setIsViewed(boolean viewed) {
        isViewed = viewed;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * A message counts as a sticker when it is longer than five characters and ends in svg, in any
     * case. For example, ab.svg (length 6) qualifies, while a.svg (length 5) does not. Null or
     * empty messages never qualify.
     */
    public boolean isSticker() {
        if (!TextUtils.isEmpty(message)) {
            return message.length() > 5 && message.substring(message.length() - 3,
                    message.length()).equalsIgnoreCase("svg");
        }
        return false;
    }

    /**
     * Equal only to an object of exactly this class with the same id. Message text and state are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatModel chatModel = (ChatModel) o;

        return id == chatModel.id;

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low ones, as Long.hashCode does, so equal ids give
        // equal hashes.
        return (int) (id ^ (id >>> 32));
    }
}
