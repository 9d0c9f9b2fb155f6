/*
 * Empty implementation of the five ThreeButtonClickListener callbacks; a subclass overrides only
 * the ones it needs, and an instance passed as is ignores every event.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Does nothing on every event, so subclasses override only the buttons they handle.
 */
public class ThreeButtonClickListenerAdapter implements ThreeButtonClickListener {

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
    public void onClose() {
    }

    @Override
    public void onDismiss() {
    }
}
