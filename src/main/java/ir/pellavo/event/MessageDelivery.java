/*
 * Event describing a delivery between two users: sender id, receiver id and a delivery type
 * string. The constructor sets all three, and each can be overwritten through its setter, so a
 * subscriber sees the values current when it reads them. The type string is stored as passed, with
 * no check against fixed values.
 */
package ir.pellavo.event;

public class MessageDelivery {

    private int senderId;
    private int receiverId;
    private String deliveryType;

    public void setDeliveryType(String deliveryType) {
        this.deliveryType = deliveryType;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public MessageDelivery(int senderId, int receiverId, String deliveryType) {

        this.senderId = senderId;
        this.receiverId = receiverId;
        this.deliveryType = deliveryType;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public String getDeliveryType() {
        return deliveryType;
    }
}
