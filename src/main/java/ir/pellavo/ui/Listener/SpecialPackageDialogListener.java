/*
 * Single callback passing the buy id when a buy button is clicked.
 */
package ir.pellavo.ui.Listener;

public interface SpecialPackageDialogListener {
    public void onBuyButtonClicked(String buyId);
}
