/*
 * Single callback passing the visitHidden flag as a boolean state.
 */
package ir.pellavo.ui.Listener;

public interface InvisibleVisitStateListener {
    public void isEnabled(boolean visitHidden);
}
