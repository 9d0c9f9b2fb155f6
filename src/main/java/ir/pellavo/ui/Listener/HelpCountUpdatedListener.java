/*
 * Reports a new help count, or that updating the count failed.
 */
package ir.pellavo.ui.Listener;

public interface HelpCountUpdatedListener {
    public void helpCountUpdated(int newCount);

    public void helpCountUpdateFailed();
}
