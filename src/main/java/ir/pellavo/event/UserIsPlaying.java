/*
 * Event describing another user and a play category: id, name, avatar, sex code, category id,
 * otherUserOneSignalId, email and a start-playing flag. The constructor takes all eight values in
 * that order. Each value has a setter, so whoever holds the event can adjust any field after
 * construction. Nothing here validates the values, so empty strings or unknown codes pass straight
 * to subscribers.
 */
package ir.pellavo.event;

public class UserIsPlaying {

    private int otherUserId;
    private String otherUserName;
    private String otherUserAvatar;
    /**
     * Stored as a plain int code with no range check.
     */
    private int otherUserSex;
    private int categoryId;
    private String otherUserOneSignalId;
    private String otherUserEmail;
    /**
     * Independent of the other fields; false unless passed as true or set later.
     */
    private boolean startPlaying;

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setOtherUserAvatar(String otherUserAvatar) {
        this.otherUserAvatar = otherUserAvatar;
    }

    public void setOtherUserEmail(String otherUserEmail) {
        this.otherUserEmail = otherUserEmail;
    }

    public void setOtherUserId(int otherUserId) {
        this.otherUserId = otherUserId;
    }

    public void setOtherUserName(String otherUserName) {
        this.otherUserName = otherUserName;
    }

    public void setOtherUserOneSignalId(String otherUserOneSignalId) {
        this.otherUserOneSignalId = otherUserOneSignalId;
    }

    public void setOtherUserSex(int otherUserSex) {
        this.otherUserSex = otherUserSex;
    }

    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    /**
     * Argument order matters because neighbouring parameters share types: otherUserName and
     * otherUserAvatar are both String, and otherUserSex and categoryId are both int. Swapping them
     * compiles without error but fills the wrong fields.
     */
    public UserIsPlaying(int otherUserId, String otherUserName, String otherUserAvatar, int otherUserSex,
                         int categoryId, String otherUserOneSignalId, String otherUserEmail, boolean startPlaying) {

        this.otherUserId = otherUserId;
        this.otherUserName = otherUserName;
        this.otherUserAvatar = otherUserAvatar;
        this.otherUserSex = otherUserSex;
        this.categoryId = categoryId;
        this.otherUserOneSignalId = otherUserOneSignalId;
        this.otherUserEmail = otherUserEmail;
        this.startPlaying = startPlaying;
    }

    public int getOtherUserId() {
        return otherUserId;
    }

    public String getOtherUserName() {
        return otherUserName;
    }

    public String getOtherUserAvatar() {
        return otherUserAvatar;
    }

    public int getOtherUserSex() {
        return otherUserSex;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getOtherUserOneSignalId() {
        return otherUserOneSignalId;
    }

    public String getOtherUserEmail() {
        return otherUserEmail;
    }

    public boolean isStartPlaying() {
        return startPlaying;
    }
}
