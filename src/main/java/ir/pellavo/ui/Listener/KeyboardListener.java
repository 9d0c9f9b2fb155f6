/*
 * Paired callbacks reporting that a keyboard has opened or closed.
 */
package ir.pellavo.ui.Listener;

public interface KeyboardListener {
    void onKeyboardOpen();

    void onKeyboardClose();
}
