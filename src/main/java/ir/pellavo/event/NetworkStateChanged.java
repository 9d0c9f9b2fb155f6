/*
 * Event with one public boolean field set by the constructor.
 */
package ir.pellavo.event;

public class NetworkStateChanged {
    public boolean networkStateChanged;

    public NetworkStateChanged(boolean networkStateChanged) {
        this.networkStateChanged = networkStateChanged;
    }
}
