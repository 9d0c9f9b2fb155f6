// Stand-in for the Fabric SDK (not served): a plain stand-in. Starting kits does nothing, so no
// crash reports are sent.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Returns nothing here; Fabric's returns its instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
