/*
 * Carries only the id of the last drawing, set once in the constructor.
 */
package ir.pellavo.model.websocket;

public class UserAlive {
    private int lastDrawingId;

    public UserAlive(int lastDrawingId) {
        this.lastDrawingId = lastDrawingId;
    }

    public int getLastDrawingId() {
        return lastDrawingId;
    }
}
