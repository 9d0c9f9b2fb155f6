package ir.pellavo.helper;

/**
 * Told by GeneralHelper.checkInternet, on the main thread, whether the internet was reached.
 */
public interface ConnectionListener {
    void onOnline();

    void onOffline();
}
