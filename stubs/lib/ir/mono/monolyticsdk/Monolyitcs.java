// Stand-in for the Monolytics analytics SDK (not served): a plain stand-in that records and sends
// nothing.
package ir.mono.monolyticsdk;

import android.app.Application;
import android.content.Context;

public final class Monolyitcs {

    private Monolyitcs() {
    }

    public static void init(Application application, String key, String secret) {
    }

    public static void addEvent(Context context, String category, String action, String label, int value) {
    }
}
