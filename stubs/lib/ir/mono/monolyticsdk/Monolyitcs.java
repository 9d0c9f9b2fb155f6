// Stand-in for the Monolytics SDK (ir.mono.monolyticsdk), which no registry serves: only the
// members the VAS SDK calls. Analytics is plain here: nothing is sent.
package ir.mono.monolyticsdk;

import android.app.Application;
import android.content.Context;

public class Monolyitcs {

    public static void init(Application application, String key, String secret) {
    }

    public static void addEvent(Context context, String category, String action, String label, long value) {
    }
}
