// Stand-in for the Pushe push-notification SDK (not served): a plain stand-in. No push service
// is reached; the calls do nothing and the device has no Pushe id.
package co.ronash.pushe;

import android.content.Context;

public final class Pushe {

    private Pushe() {
    }

    public static void initialize(Context context, boolean showDialog) {
    }

    public static void subscribe(Context context, String topic) {
    }

    /**
     * The device never registers here, so its id is empty.
     */
    public static String getPusheId(Context context) {
        return "";
    }
}
