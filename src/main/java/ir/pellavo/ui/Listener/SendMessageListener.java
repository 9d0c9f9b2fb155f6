/*
 * Paired callbacks reporting success or failure of sending a message.
 */
package ir.pellavo.ui.Listener;

public interface SendMessageListener {
    public void onSuccess();

    public void onFail();
}
