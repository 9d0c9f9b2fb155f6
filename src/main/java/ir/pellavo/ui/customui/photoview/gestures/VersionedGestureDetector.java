/*
 * Factory that chooses a gesture detector implementation by the device's API level and attaches
 * the given listener before returning it, so callers never see a detector without one.
 */
package ir.pellavo.ui.customui.photoview.gestures;

import android.content.Context;
import android.os.Build;

public final class VersionedGestureDetector {

    public static CustomGestureDetector newInstance(Context context, OnGestureListener listener) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        CustomGestureDetector detector;

        // API levels below Eclair get the Cupcake detector, Eclair up to Froyo the Eclair one, and
        // Froyo or later the Froyo one.
        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
            detector = new CupcakeCustomGestureDetector(context);
        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
            detector = new EclairCustomGestureDetector(context);
        } else {
            detector = new FroyoCustomGestureDetector(context);
        }

        detector.setOnGestureListener(listener);

        return detector;
    }

}
