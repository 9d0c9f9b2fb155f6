// Stand-in for Autobahn's WebSocketException (Autobahn|Android is not served): thrown when a
// connection can't be started.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
