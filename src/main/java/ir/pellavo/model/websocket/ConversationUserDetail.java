/*
 * Pairs the two ChatUser records of a conversation and can render itself as JSON.
 * convertDetailToJson uses a new default Gson on each call, so the output holds the firstUser and
 * secondUser fields and leaves out any null user.
 */
package ir.pellavo.model.websocket;

import com.google.gson.Gson;

import ir.pellavo.model.db.ChatUser;

public class ConversationUserDetail {
    private ChatUser firstUser;
    private ChatUser secondUser;

    public void setFirstUser(ChatUser firstUser) {
        this.firstUser = firstUser;
    }

    public void setSecondUser(ChatUser secondUser) {
        this.secondUser = secondUser;
    }

    public ConversationUserDetail(ChatUser firstUser, ChatUser secondUser) {
        this.firstUser = firstUser;
        this.secondUser = secondUser;
    }

    public ChatUser getFirstUser() {
        return firstUser;
    }

    public ChatUser getSecondUser() {
        return secondUser;
    }

    public String convertDetailToJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
