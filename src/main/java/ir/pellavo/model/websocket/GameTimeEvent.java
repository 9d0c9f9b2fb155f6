/*
 * Immutable record of a round's index and time, together with a flag telling whether the event is
 * a response. The values are set once in the constructor and only read afterwards.
 */
package ir.pellavo.model.websocket;

public class GameTimeEvent {
    private boolean isResponse;
    private int roundIndex;
    private long roundTime;

    public GameTimeEvent(boolean isResponse, int roundIndex, long roundTime) {
        this.isResponse = isResponse;
        this.roundIndex = roundIndex;
        this.roundTime = roundTime;
    }

    public boolean isResponse() {
        return isResponse;
    }

    public int getRoundIndex() {
        return roundIndex;
    }

    public long getRoundTime() {
        return roundTime;
    }
}
