/*
 * Maps each game event constant to the wire string that its toString returns.
 */
package ir.pellavo.model.websocket;

public enum GameEventFlag {
    startGame("startGame"),
    startRound("startRound"),
    endRound("endGame"),
    iAmReady("iAmReady"),
    waitedTooLong("waitedTooLong");

    public final String value;

    GameEventFlag(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
