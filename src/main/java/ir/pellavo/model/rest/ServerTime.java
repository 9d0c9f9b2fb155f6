/*
 * Holds a single long timestamp, read directly or through getTimestamp.
 */
package ir.pellavo.model.rest;

public class ServerTime {

    public long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
