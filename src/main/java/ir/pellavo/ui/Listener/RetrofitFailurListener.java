/*
 * Paired callbacks reporting whether a service call failed or succeeded.
 */
package ir.pellavo.ui.Listener;

public interface RetrofitFailurListener {
    void onServiceFailed();

    void onServiceSuccessful();
}
