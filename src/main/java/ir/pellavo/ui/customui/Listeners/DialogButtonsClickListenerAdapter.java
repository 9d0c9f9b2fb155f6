/*
 * Empty implementation of all four DialogButtonsClickListener methods; because it is concrete, an
 * instance can also be passed as is to ignore a dialog's events.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Does nothing on every event, so subclasses override only the buttons they handle.
 */
public class DialogButtonsClickListenerAdapter implements DialogButtonsClickListener {

    @Override
    public void onLeftButtonClick() {
    }

    @Override
    public void onRightButtonClick() {
    }

    @Override
    public void onCloseButtonClick() {
    }

    @Override
    public void onDismissed() {
    }
}
