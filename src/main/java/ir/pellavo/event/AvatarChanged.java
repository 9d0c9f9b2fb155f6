/*
 * Event carrying the new avatar URL string for subscribers.
 */
package ir.pellavo.event;

public class AvatarChanged {

    private String avatarUrl;

    public AvatarChanged(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
