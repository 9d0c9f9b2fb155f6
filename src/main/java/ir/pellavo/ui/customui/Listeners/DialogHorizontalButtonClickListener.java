/*
 * Five callbacks that take no arguments; DialogHorizontalButtonClickListenerAdapter gives empty
 * versions for implementers that handle only some.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Receives the clicks of a dialog whose buttons are stacked top, middle and bottom, its close
 * button and its dismissal.
 */
public interface DialogHorizontalButtonClickListener {

    void onTopButtonClick();

    void onMidButtonClick();

    void onDownButtonClick();

    void onCloseButtonClick();

    void onDismissed();
}
