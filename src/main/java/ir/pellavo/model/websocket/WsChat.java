/*
 * Chat message sent over the websocket and decoded from event bodies by getChatMessage, holding an
 * id, a sender name, the message text and a sent time.
 */
package ir.pellavo.model.websocket;

import java.io.Serializable;

public class WsChat implements Serializable {

    public long id;
    public String senderName;
    public String message;
    public long sentDate;

    /**
     * The arguments come in id, message, senderName order, unlike the field order; sentDate is not
     * set here and stays 0 until setSentDate is called.
     */
    public WsChat(long id, String message, String senderName) {
        this.id = id;
        this.senderName = senderName;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }

    public long getSentDate() {
        return sentDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSentDate(long sentDate) {
        this.sentDate = sentDate;
    }
}
