/*
 * Event carrying a sender id and a playing flag. The constructor sets both, setters can replace
 * either later, and a subscriber reads whatever was last set.
 */
package ir.pellavo.event;

public class FriendDontWantToPlay {

    private int senderId;
    private boolean isPlaying;

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public FriendDontWantToPlay(int senderId, boolean isPlaying) {

        this.senderId = senderId;
        this.isPlaying = isPlaying;
    }

    public int getSenderId() {
        return senderId;
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
