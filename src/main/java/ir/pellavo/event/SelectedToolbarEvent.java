/*
 * Event naming a toolbar button by int code: BACK_PRESSED 1, DELETE_ALL_BTN 2, BLOCK_ALL_BTN 3 or
 * CLEAR_SELECTED_BTN 5. The constructor and setter store any int without checking it against these
 * codes.
 */
package ir.pellavo.event;

public class SelectedToolbarEvent {

    public static final int BACK_PRESSED = 1;
    public static final int DELETE_ALL_BTN = 2;
    public static final int BLOCK_ALL_BTN = 3;
    public static final int CLEAR_SELECTED_BTN = 5;

    private int buttonPressed;

    public void setButtonPressed(int buttonPressed) {
        this.buttonPressed = buttonPressed;
    }

    public SelectedToolbarEvent(int buttonPressed) {
        this.buttonPressed = buttonPressed;
    }

    public int getButtonPressed() {
        return buttonPressed;
    }
}
