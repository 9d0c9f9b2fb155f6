/*
 * Same events as DialogHorizontalButtonClickListener, but the close and dismiss methods have other
 * names; ThreeButtonClickListenerAdapter gives empty defaults.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Receives the clicks of a three-button dialog, its close button (onClose) and its dismissal
 * (onDismiss).
 */
public interface ThreeButtonClickListener {

    void onTopButtonClick();

    void onMidButtonClick();

    void onDownButtonClick();

    void onClose();

    void onDismiss();
}
