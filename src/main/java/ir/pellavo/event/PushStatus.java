/*
 * Event with two independent flags: whether the push succeeded and whether playing starts. The
 * constructor sets both, and setters may change either afterwards.
 */
package ir.pellavo.event;

public class PushStatus {

    private boolean isPushSuccessful;
    private boolean isStartPlaying;

    public void setPushSuccessful(boolean pushSuccessful) {
        isPushSuccessful = pushSuccessful;
    }

    public void setStartPlaying(boolean startPlaying) {
        isStartPlaying = startPlaying;
    }

    public PushStatus(boolean isPushSuccessful, boolean isStartPlaying) {
        this.isPushSuccessful = isPushSuccessful;
        this.isStartPlaying = isStartPlaying;
    }

    public boolean isPushSuccessful() {
        return isPushSuccessful;
    }

    public boolean isStartPlaying() {
        return isStartPlaying;
    }
}
