/*
 * Event carrying a single success flag for nearest users.
 */
package ir.pellavo.event;

public class NearestUsers {

    private boolean successful;

    public NearestUsers(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
