/*
 * A single callback that receives the friend-request text as a String.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Receives the message the user typed for a friend request.
 */
public interface InvitationMessageClickListener {

    void onSendFriendRequest(String message);
}
