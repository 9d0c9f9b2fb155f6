// Stand-in for Autobahn's WebSocketHandler (Autobahn|Android is not served): the callbacks of a
// WebSocketConnection, called on the main thread. Each does nothing unless overridden.
package de.tavendo.autobahn;

/**
 * Unlike Autobahn's, has no raw-text or binary callbacks.
 */
public class WebSocketHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    /**
     * The server closed the connection, or it failed or could not be opened (code 1006).
     */
    public void onClose(int code, String reason) {
    }
}
