/*
 * The same detector contract inside the gestures package, the type its factory and implementations
 * use.
 */
package ir.pellavo.ui.customui.photoview.gestures;

import android.view.MotionEvent;

public interface CustomGestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
