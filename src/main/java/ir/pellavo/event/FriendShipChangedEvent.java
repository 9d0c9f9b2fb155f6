/*
 * Event carrying a friendship status as a free-form string.
 */
package ir.pellavo.event;

public class FriendShipChangedEvent {

    private String status;

    public FriendShipChangedEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
