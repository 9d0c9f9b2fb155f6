// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves. Crash reporting is plain
// here: the kits are kept and nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
