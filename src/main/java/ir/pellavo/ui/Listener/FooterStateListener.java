/*
 * Paired callbacks reporting that a footer has opened or closed.
 */
package ir.pellavo.ui.Listener;

public interface FooterStateListener {
    public void onFooterOpened();

    public void onFooterClosed();
}
