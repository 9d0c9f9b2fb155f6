/*
 * Empty implementation of the five DialogHorizontalButtonClickListener callbacks; an anonymous
 * subclass that overrides one button method is enough, and a plain instance ignores every event.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Does nothing on every event, so subclasses override only the buttons they handle.
 */
public class DialogHorizontalButtonClickListenerAdapter implements DialogHorizontalButtonClickListener {

    @Override
    public void onTopButtonClick() {
    }

    @Override
    public void onMidButtonClick() {
    }

    @Override
    public void onDownButtonClick() {
    }

    @Override
    public void onCloseButtonClick() {
    }

    @Override
    public void onDismissed() {
    }
}
