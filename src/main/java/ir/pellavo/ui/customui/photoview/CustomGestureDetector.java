/*
 * Contract for a touch detector that consumes motion events, reports whether a scale gesture is
 * active, and notifies a gestures-package listener.
 */
package ir.pellavo.ui.customui.photoview;

import android.view.MotionEvent;

import ir.pellavo.ui.customui.photoview.gestures.OnGestureListener;

public interface CustomGestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
