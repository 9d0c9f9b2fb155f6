/*
 * Single no-argument callback run when a dismissal is reported.
 */
package ir.pellavo.ui.Listener;

public interface DialogDismissListener {
    void onDismiss();
}
