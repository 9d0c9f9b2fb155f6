/*
 * Tracks which pointer id leads the drag and turns it into an index before every event, so the
 * parent's MOVE deltas follow one finger. DOWN takes the first pointer, UP and CANCEL clear it,
 * and a POINTER_UP of the leading finger passes the lead to another finger. The parent's
 * POINTER_UP then resets the last point to that finger.
 */
package ir.pellavo.ui.customui.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Multi-touch aware drag: follows one active pointer, and hands the drag to another finger when
 * the active one lifts, so the image does not jump.
 */
public class EclairCustomGestureDetector extends CupcakeCustomGestureDetector {

    private static final int INVALID_POINTER_ID = -1;
    private int activePointerId = INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public EclairCustomGestureDetector(Context context) {
        super(context);
    }

    @Override
    float getActiveX(MotionEvent ev) {
        return ev.getX(activePointerIndex);
    }

    @Override
    float getActiveY(MotionEvent ev) {
        return ev.getY(activePointerIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = ev.getActionIndex();
                if (ev.getPointerId(pointerIndex) == activePointerId) {
                    // The active finger lifted: another one leads the drag from here.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
        }
        // The index is found after the id changes and before super runs, so the parent reads the
        // new leader; with no id it falls back to id 0.
        activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);
        // findPointerIndex returns -1 for an id that is not present, and index 0 is used then.
        if (activePointerIndex < 0) activePointerIndex = 0;
        return super.onTouchEvent(ev);
    }
}
