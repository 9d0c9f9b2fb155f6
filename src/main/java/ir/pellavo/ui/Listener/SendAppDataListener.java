/*
 * Paired callbacks reporting that a data sync finished or failed.
 */
package ir.pellavo.ui.Listener;

public interface SendAppDataListener {
    public void onDataSync();

    public void onDataSyncFailed();
}
