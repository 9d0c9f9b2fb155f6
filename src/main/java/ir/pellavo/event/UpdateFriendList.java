/*
 * Event holding a UserSerializer for a new friend. The constructor sets it, a setter can replace
 * it, and nothing here prevents it from being null.
 */
package ir.pellavo.event;

import ir.pellavo.model.rest.UserSerializer;

public class UpdateFriendList {

    private UserSerializer newFriend;

    public void setNewFriend(UserSerializer newFriend) {
        this.newFriend = newFriend;
    }

    public UpdateFriendList(UserSerializer newFriend) {
        this.newFriend = newFriend;

    }

    public UserSerializer getNewFriend() {
        return newFriend;
    }
}
