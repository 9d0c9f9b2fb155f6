/*
 * Event carrying the blocker's user id, fixed at construction.
 */
package ir.pellavo.event;

public class UserBlockedMe {

    private int blockerId;

    public UserBlockedMe(int blockerId) {
        this.blockerId = blockerId;
    }

    public int getBlockerId() {
        return blockerId;
    }
}
