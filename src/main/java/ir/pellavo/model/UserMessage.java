/*
 * Groups a list of Message objects under one sender id. The constructor stores the given list
 * itself, replacing the empty ArrayList initializer, so a null argument leaves messages null.
 */
package ir.pellavo.model;

import ir.pellavo.model.rest.Message;

import java.util.ArrayList;
import java.util.List;

public class UserMessage {
    private List<Message> messages = new ArrayList<>();
    private int senderId;

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public UserMessage(int senderId, List<Message> messages) {
        this.senderId = senderId;
        this.messages = messages;
    }

    public int getSenderId() {
        return senderId;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
