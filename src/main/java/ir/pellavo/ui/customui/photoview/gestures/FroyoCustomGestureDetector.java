/*
 * Feeds every event to a ScaleGestureDetector before the drag logic and forwards each valid pinch
 * step as a scale factor around the focus point. isScaling reports whether a pinch is in progress.
 */
package ir.pellavo.ui.customui.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch scaling through the platform's ScaleGestureDetector to the multi-touch drag.
 */
public class FroyoCustomGestureDetector extends EclairCustomGestureDetector {

    private final ScaleGestureDetector scaleDetector;

    public FroyoCustomGestureDetector(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Returning false skips a NaN or infinite factor, and the detector then keeps
                // measuring from its previous reading.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) return false;
                if (listener != null) {
                    listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This runs first, so the scale state is current when the drag code runs.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
