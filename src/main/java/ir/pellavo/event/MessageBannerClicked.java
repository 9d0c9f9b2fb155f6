package ir.pellavo.event;

/**
 * Event for a tapped message banner. It carries the friend's id, name and push id, the message
 * text and a category id. The setters let a posted instance be changed after construction.
 */
public class MessageBannerClicked {

    private int friendId;
    private String friendName;
    private String message;
    private int categoryId;
    private String friendGcmId;

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MessageBannerClicked(int friendId, String friendName, String message, int categoryId, String friendGcmId) {
        this.friendId = friendId;
        this.friendGcmId = friendGcmId;
        this.friendName = friendName;
        this.message = message;
        this.categoryId = categoryId;
    }

    public int getFriendId() {
        return friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public String getMessage() {
        return message;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getFriendGcmId() {
        return friendGcmId;
    }
}
