/*
 * Callback for the complete-info dialog: the confirmed profile fields, the dialog's dismissal, and
 * a request to pick a location.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Receives what the user entered in the complete-info dialog.
 */
public interface CompleteInfoDialogListener {

    void onConfirmButtonClicked(String displayName, String age, int sex, String state, String town,
                                String customRegistrationText);

    void onDismissed();

    void onLocationButtonClicked();
}
