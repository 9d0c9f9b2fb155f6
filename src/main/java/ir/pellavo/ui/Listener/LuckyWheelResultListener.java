/*
 * Delivers a lucky wheel result's title and url, or its dismissal.
 */
package ir.pellavo.ui.Listener;

public interface LuckyWheelResultListener {
    void onResult(String title, String url);

    void onDismiss();
}
