/*
 * Stores a chat partner as a row of chat_user, keyed by user id. Each row holds profile details, a
 * block flag and the latest message with its time. ChatModel rows point here through a foreign
 * key, and its factories create instances holding only the id. The avatar getter turns relative
 * picture paths into full links using UserPicture.PREFIX.
 */
package ir.pellavo.model.db;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ir.pellavo.model.rest.UserPicture;

import java.io.Serializable;

@DatabaseTable(tableName = ChatUser.TABLE_NAME)
public class ChatUser implements Serializable {
    public static final String TABLE_NAME = "chat_user";
    public static final String SEX_COLUMN = "sex";
    public static final String BLOCKED_COLUMN = "isBlocked";
    public static final String ID_COLUMN = "userId";

    /**
     * Column names for queries. USER_ID and IS_BLOCKED match the field names that ORMLite uses as
     * column names by default.
     */
    public class Columns {
        public static final String ID = "id";
        public static final String IS_BLOCKED = "isBlocked";
        public static final String USER_ID = "userId";
    }

    /**
     * Primary key, and the value ChatModel stores as its foreign key.
     */
    @DatabaseField(id = true)
    public int userId;

    @DatabaseField
    public String avaterLink;

    @DatabaseField
    public String name;

    /**
     * Starts unblocked unless the five-argument constructor with isBlocked or setIsBlocked changes
     * it.
     */
    @DatabaseField
    public boolean isBlocked = false;

    @DatabaseField
    public long lastMessageDate;

    @DatabaseField
    public int sex;

    @DatabaseField
    public String username;

    @DatabaseField
    public String gcid;

    /**
     * Cached text and time of the latest message. setLastMessage and setLastMessageDate return
     * this, so both can be set in one chained call.
     */
    @DatabaseField
    public String lastMessage;

    @DatabaseField
    public String conversationId;


    /**
     * No-argument constructor that ORMLite needs to build rows it reads back.
     */
    public ChatUser() {
    }

    /**
     * Holds only the id, which is enough for a foreign reference from ChatModel. Other fields stay
     * null, zero or false until loaded.
     */
    public ChatUser(int userId) {
        this.userId = userId;
    }

    public ChatUser(int userId, String name, String avaterLink, int sex) {
        this.userId = userId;
        this.name = name;
        this.avaterLink = avaterLink;
        this.sex = sex;
    }

    public ChatUser(int userId, String name, String avaterLink, int sex, String gmcId) {
        this.userId = userId;
        this.name = name;
        this.avaterLink = avaterLink;
        this.sex = sex;
        this.gcid = gmcId;
    }

    public ChatUser(int userId, String name, String avaterLink, boolean isBlocked, int sex) {
        this.userId = userId;
        this.name = name;
        this.avaterLink = avaterLink;
        this.isBlocked = isBlocked;
        this.sex = sex;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int id) {
        this.userId = id;
    }

    public String getName() {
        return name;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public ChatUser setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        return this;
    }

    public long getLastMessageDate() {
        return lastMessageDate;
    }

    public ChatUser setLastMessageDate(long lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A non-empty link that doesn't start with http is treated as relative and prefixed:
     * picture.jpg becomes UserPicture.PREFIX followed by picture.jpg. Links starting with http or
     * https, empty strings and null come back unchanged.
     */
    public String getAvaterLink() {
        if (!TextUtils.isEmpty(avaterLink) && !avaterLink.startsWith("http")) {
            return UserPicture.PREFIX + avaterLink;
        }
        return avaterLink;
    }

    public void setAvaterLink(String avaterLink) {
        this.avaterLink = avaterLink;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * Writes the same gcid field that the five-argument constructor with an id fills.
     */
    public void setGCMId(String gmcId) {
        this.gcid = gmcId;
    }

    public String getGCMId() {
        return gcid;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getUserName() {
        return username;
    }
}
