/*
 * Event tagging a back press with a sender id, which stays changeable through its setter.
 */
package ir.pellavo.event;

public class BackPressed {

    private int senderId;

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public BackPressed(int senderId) {
        this.senderId = senderId;
    }

    public int getSenderId() {
        return senderId;
    }
}
