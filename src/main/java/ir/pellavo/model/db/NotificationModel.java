/*
 * ORMLite-mapped notification record that is saved in the "notification" table and read back
 * through the public fields or the matching getters and setters. The public constructor builds a
 * plain title/text notice. Three static factories build the user-centred kinds, which are a
 * profile visit, a play invitation and an accepted friend request. Each factory goes through a
 * private constructor that fills the sender's id, name, avatar, age, sex and a seen-state code.
 * Text can be stored either as plain text or as a JSON object; getText hides that difference from
 * callers.
 */
package ir.pellavo.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = NotificationModel.TABLE_NAME)
public class NotificationModel implements Serializable {

    public static final String TABLE_NAME = "notification";

    public static final String ID = "ID";
    /**
     * Key that getText reads from the JSON object when isJson is set.
     */
    public static final String TEXT = "TEXT";

    /**
     * Codes stored in the type field. The invite and accepted factories always set codes 2 and 4,
     * while the visit factory stores whatever type its caller passes.
     */
    public static final int VISIT_TYPE = 1;
    public static final int PLAY_INVITE_TYPE = 2;
    public static final int FRIEND_REQUEST_TYPE = 3;
    public static final int FRIEND_REQUEST_ACCEPTED_TYPE = 4;
    public static final int ADMIN_TYPE = 5;


    /**
     * Codes for the state field, written by setSeenState or setState. They are kept apart from the
     * isViewed flag, and neither is derived from the other.
     */
    public static final int STATE_SEEN = 1;
    public static final int STATE_NOT_SEEN = 2;


    /**
     * The database assigns this id on insert, so a newly built object keeps 0 until it has been
     * saved.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String title;

    @DatabaseField
    public String text;

    @DatabaseField
    public long date;

    @DatabaseField
    public String actionType;

    @DatabaseField
    public String pageName;

    @DatabaseField
    public String extra;

    @DatabaseField
    public boolean isViewed;

    /**
     * When true, text holds a JSON object rather than the display string, and getText must parse
     * it.
     */
    @DatabaseField
    public boolean isJson;

    @DatabaseField
    public int categoryId;

    @DatabaseField
    public int userId;

    @DatabaseField
    public String name;

    @DatabaseField
    public String avatarLink;

    @DatabaseField
    public int age;

    @DatabaseField
    public int sex;

    @DatabaseField
    public int state;

    @DatabaseField
    public int type;

    @DatabaseField
    public int coin;

    @DatabaseField
    public int friendId;

    @DatabaseField
    public String bigImage;

    @DatabaseField
    public String icon;

    @DatabaseField
    public String url;

    @DatabaseField
    public String buttonText;


    /**
     * Column names used in queries. ORMLite names columns after fields by default, so these
     * strings must change together with any field they mirror.
     */
    public class Columns {
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String TEXT = "text";
        public static final String DATE = "date";
        public static final String IS_VIEWED = "isViewed";
        public static final String ACTION_TYPE = "actionType";
        public static final String PAGE_NAME = "pageName";
        public static final String TYPE = "type";
        public static final String STATE = "state";
        public static final String FRIEND_ID = "friendId";
        public static final String USER_ID = "userId";
    }

    /**
     * Leaves every sender field at 0 or null and starts the notification as not viewed.
     */
    public NotificationModel(String title, String text, long date, int type) {
        this.text = text;
        this.date = date;
        this.title = title;
        this.type = type;
        isViewed = false;
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public NotificationModel() {
    }

    /**
     * Backs createVisitProfileModel. The Long date is unboxed into the long field, so passing null
     * throws NullPointerException.
     */
    private NotificationModel(int type, int userId, String userName, String avatarLink, Long date, int age, int sex, int state) {
        this.type = type;
        this.userId = userId;
        this.name = userName;
        this.avatarLink = avatarLink;
        this.date = date;
        this.age = age;
        this.sex = sex;
        this.state = state;
    }

    /**
     * The only constructor that sets coin and categoryId. The type is fixed to PLAY_INVITE_TYPE
     * whatever the caller intends.
     */
    private NotificationModel(int userId, String userName, String avatarLink, Long date, int age, int sex, int coin, int categoryId, int state) {
        this.type = PLAY_INVITE_TYPE;
        this.userId = userId;
        this.name = userName;
        this.avatarLink = avatarLink;
        this.date = date;
        this.age = age;
        this.sex = sex;
        this.coin = coin;
        this.categoryId = categoryId;
        this.state = state;
    }

    /**
     * Java tells this apart from the eight-argument constructor only by arity, because it has no
     * leading type parameter. It fixes type to FRIEND_REQUEST_ACCEPTED_TYPE.
     */
    private NotificationModel(int userId, String userName, String avatarLink, Long date, int age, int sex, int state) {
        this.type = FRIEND_REQUEST_ACCEPTED_TYPE;
        this.userId = userId;
        this.name = userName;
        this.avatarLink = avatarLink;
        this.date = date;
        this.age = age;
        this.sex = sex;
        this.state = state;
    }

    public void setUserId(int id) {
        userId = id;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    public void setAvatarLink(String link) {
        avatarLink = link;
    }

    /**
     * The boxed overload unboxes its argument, so null throws. The primitive overload further down
     * takes a long directly.
     */
    public void setDate(Long date) {
        this.date = date;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * Writes the same field as setState.
     */
    public void setSeenState(int state) {
        this.state = state;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return name;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public Long getDate() {
        return date;
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public int getCoin() {
        return coin;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The type is stored exactly as given, so it is the caller that makes this a visit
     * notification.
     */
    public static NotificationModel createVisitProfileModel(int type, int userId, String userName, String avatarLink, Long date, int age, int sex, int state) {
        NotificationModel notificationModel = new NotificationModel(type, userId, userName, avatarLink, date, age, sex, state);
        return notificationModel;
    }

    /**
     * No type parameter here: the type is always PLAY_INVITE_TYPE.
     */
    public static NotificationModel createInviteToPlayNotificationModel(int userId, String userName, String avatarLink, Long date, int age, int sex, int coin, int categoryId, int state) {
        NotificationModel notificationModel = new NotificationModel(userId, userName, avatarLink, date, age, sex, coin, categoryId, state);
        return notificationModel;
    }

    public static NotificationModel createFriendRequestAcceptedNotificationModel(int userId, String userName, String avatarLink, Long date, int age, int sex, int state) {
        NotificationModel notificationModel = new NotificationModel(userId, userName, avatarLink, date, age, sex, state);
        return notificationModel;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setIsViewed(boolean isViewed) {
        this.isViewed = isViewed;
    }

    public void setIsJson(boolean isJson) {
        this.isJson = isJson;
    }

    public void setType(int type) {
        this.type = type;
    }


    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * With isJson set, text is parsed as a JSON object and its TEXT key is returned. For example,
     * a stored {"TEXT":"hi"} yields "hi". Otherwise the raw text is returned unchanged.
     */
    public String getText() {
        if (isJson) {
            try {
                JSONObject jsonObject = new JSONObject(text);
                return jsonObject.getString(TEXT);
            } catch (JSONException e) {
                // Malformed JSON, or a missing TEXT key, which makes org.json's getString throw,
                // gives an empty string instead of an error.
                return "";
            }
        }
        return text;
    }

    public void setActionType(String action) {
        actionType = action;
    }

    public String getActionType() {
        return actionType;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public int getFriendId() {
        return friendId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getBigImage() {
        return bigImage;
    }

    public void setBigImage(String bigImage) {
        this.bigImage = bigImage;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }
}
