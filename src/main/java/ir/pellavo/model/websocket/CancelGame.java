/*
 * Describes a game cancellation as two plain strings: the cause, stored as the wire string from
 * EndCause.toString, and a target page name, so a serializer sees no enum.
 */
package ir.pellavo.model.websocket;

public class CancelGame {

    public enum EndCause {
        userBackButton("backButton"),
        aliveCheckTimeOutEnemyCause("aliveCheckTimeOutEnemyCause"),
        aliveCheckTimeOutUserCause("aliveCheckTimeOutUserCause");

        public final String value;

        EndCause(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public String cause;
    public String targetPage;

    public CancelGame(EndCause cause, String targetPage) {

        this.cause = cause.toString();
        this.targetPage = targetPage;
    }

}
