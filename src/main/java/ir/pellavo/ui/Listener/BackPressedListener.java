/*
 * Single no-argument callback run when a back press is reported.
 */
package ir.pellavo.ui.Listener;

public interface BackPressedListener {
    public void onBack();
}
