/*
 * Names the sending user and the user to ping as long ids, fixed at construction.
 */
package ir.pellavo.model.websocket;

public class PingRequest {
    private long userId;
    private long pingTarget;

    public PingRequest(long userId, long pingTarget) {
        this.userId = userId;
        this.pingTarget = pingTarget;
    }

    public long getUserId() {
        return userId;
    }

    public long getPingTarget() {
        return pingTarget;
    }
}
