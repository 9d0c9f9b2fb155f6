/*
 * Stores a friend's profile as a row of the friend table, keyed by user id. The class also defines
 * string codes for relationship states, request errors and an advanced-search flag.
 * convertFriendModel copies the stored profile into a UserSerializer.
 */
package ir.pellavo.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ir.pellavo.model.rest.UserSerializer;

import java.io.Serializable;

@DatabaseTable(tableName = Friend.TABLE_NAME)
public class Friend implements Serializable {
    public static final String TABLE_NAME = "friend";
    public static final String ID_COLUMN = "userId";
    public static final String NAME_COLUMN = "name";


    public static final String NOT_FRIEND = "not_friend";
    public static final String FRIEND = "friend";
    public static final String USER_SEND_REQUEST = "sent_rq";
    public static final String OTHER_USER_SEND_REQUEST = "received_rq";
    public static final String BLOCK_OTHER_USER = "block";
    public static final String OTHER_USER_BLOCK_ME = "block_me";


    public static final String ERROR_CODE_REQUEST_PENDING = "pending";
    public static final String ERROR_CODE_ALREADY_FRIEND = "already_friend";
    public static final String ERROR_CODE_REQUEST_LIMIT = "request_limit";

    public static final String HAS_ADVANCE_SEARCH = "adv_search";

    /**
     * Primary key, so the table keeps one row per friend user id.
     */
    @DatabaseField(id = true)
    public int userId;

    @DatabaseField
    public String avatarLink;

    @DatabaseField
    public String name;

    @DatabaseField
    public String location;

    @DatabaseField
    public String status;

    @DatabaseField
    public int age;

    @DatabaseField
    public int sex;
    /**
     * rank has no DatabaseField, so it is not stored. Only the seven-argument constructor sets it,
     * and it reads as 0 for rows loaded from the table.
     */
    public int rank;


    /**
     * Leaves rank at 0 and status null; status is set only through setStatus.
     */
    public Friend(int friendId, String name, String avatarLink, String location, int age, int sex) {
        this.userId = friendId;
        this.name = name;
        this.avatarLink = avatarLink;
        this.location = location;
        this.age = age;
        this.sex = sex;
    }

    public Friend(int friendId, String name, String avatarLink, String location, int age, int sex, int rank) {
        this.userId = friendId;
        this.name = name;
        this.avatarLink = avatarLink;
        this.location = location;
        this.age = age;
        this.sex = sex;
        this.rank = rank;
    }

    /**
     * No-argument constructor that ORMLite needs when reading rows.
     */
    public Friend() {
    }


    public int getUserId() {
        return userId;
    }

    public void setUserId(int friendId) {
        this.userId = friendId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }


    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Copies id, name, location, avatar link, age and sex into a new UserSerializer. Name goes to
     * the first-name field and location to town. Status and rank are not carried over.
     */
    public UserSerializer convertFriendModel() {
        UserSerializer serializer = new UserSerializer();
        serializer.setId(getUserId());
        serializer.setFirstName(getName());
        serializer.setTown(getLocation());
        serializer.setAvatar(getAvatarLink());
        serializer.setAge(getAge());
        serializer.setSex(getSex());
        return serializer;
    }

}
