/*
 * An empty class with no fields or methods; Gson would serialize an instance as {}.
 */
package ir.pellavo.model.websocket;

public class EndGame {

}
