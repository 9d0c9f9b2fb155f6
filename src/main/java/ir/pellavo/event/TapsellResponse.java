/*
 * Event carrying one flag for whether a video completed, set only by the constructor.
 */
package ir.pellavo.event;

public class TapsellResponse {

    private boolean videoCompeleted;

    public boolean isVideoCompeleted() {
        return videoCompeleted;
    }

    public TapsellResponse(boolean videoCompeleted) {
        this.videoCompeleted = videoCompeleted;
    }
}
