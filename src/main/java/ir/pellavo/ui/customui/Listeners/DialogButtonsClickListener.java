/*
 * Four callbacks that take no arguments; implementers that need only some of them can extend
 * DialogButtonsClickListenerAdapter.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Receives the clicks of a dialog with a left, a right and a close button, and its dismissal.
 */
public interface DialogButtonsClickListener {

    void onLeftButtonClick();

    void onRightButtonClick();

    void onCloseButtonClick();

    void onDismissed();
}
