/*
 * A single callback that receives both picked names as plain Strings.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Receives the state and the town picked in the searchable list.
 */
public interface StateAndTownListener {

    void onStateAndTownSelected(String state, String town);
}
