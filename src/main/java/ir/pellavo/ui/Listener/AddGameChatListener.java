/*
 * Single callback that hands the chosen game chat text to its implementer.
 */
package ir.pellavo.ui.Listener;

public interface AddGameChatListener {
    public void onGamechatSelected(String chat);
}
