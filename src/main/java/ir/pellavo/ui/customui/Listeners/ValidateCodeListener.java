/*
 * A single callback that receives the entered code as a String.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Receives the confirmation code the user entered.
 */
public interface ValidateCodeListener {

    void onValidateCode(String code);
}
