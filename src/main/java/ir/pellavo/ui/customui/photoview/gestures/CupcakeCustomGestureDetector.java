/*
 * Turns a stream of touch events into drag deltas and fling velocities for one OnGestureListener.
 * DOWN opens a VelocityTracker and records the start point. MOVE reports nothing until the
 * distance from that point reaches the touch slop, then reports each delta and moves the point
 * forward. UP works out the velocity and may fling, and both UP and CANCEL recycle the tracker.
 * getActiveX and getActiveY are where subclasses choose which pointer is followed.
 */
package ir.pellavo.ui.customui.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Single-pointer detector: reports drags once the finger has moved past the touch slop, and a
 * fling when a drag ends fast enough. It never scales.
 */
public class CupcakeCustomGestureDetector implements CustomGestureDetector {

    protected OnGestureListener listener;
    private final float touchSlop;
    private final float minimumVelocity;
    private float lastTouchX;
    private float lastTouchY;
    private VelocityTracker velocityTracker;
    /**
     * Once the slop is passed it stays true for the rest of the gesture; DOWN resets it.
     */
    private boolean isDragging;

    public CupcakeCustomGestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isScaling() {
        return false;
    }

    /**
     * Position of the pointer that drives the drag; subclasses pick it among several pointers.
     */
    float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    float getActiveY(MotionEvent ev) {
        return ev.getY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                lastTouchX = getActiveX(ev);
                lastTouchY = getActiveY(ev);
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = getActiveX(ev);
                float y = getActiveY(ev);
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                if (!isDragging) {
                    // Example: with a slop of 16, a move of 10 right and 12 down is about 15.6
                    // away, so no drag yet; later moves still measure from the DOWN point, because
                    // it does not move until dragging starts.
                    isDragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (isDragging) {
                    if (listener != null) listener.onDrag(dx, dy);
                    // The point moves forward only while dragging, so the first reported delta
                    // includes the whole slop distance.
                    lastTouchX = x;
                    lastTouchY = y;
                    if (velocityTracker != null) velocityTracker.addMovement(ev);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (isDragging && velocityTracker != null) {
                    lastTouchX = getActiveX(ev);
                    lastTouchY = getActiveY(ev);
                    velocityTracker.addMovement(ev);
                    // 1000 gives velocities in pixels per second, which are compared with the
                    // scaled minimum fling speed.
                    velocityTracker.computeCurrentVelocity(1000);
                    float vX = velocityTracker.getXVelocity();
                    float vY = velocityTracker.getYVelocity();
                    // Either axis reaching the minimum on its own is enough for a fling.
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumVelocity && listener != null) {
                        listener.onFling(lastTouchX, lastTouchY, vX, vY);
                    }
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from wherever the pointer that now leads it is.
                lastTouchX = getActiveX(ev);
                lastTouchY = getActiveY(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    /**
     * Nulls the field, so a second call, or an UP that follows no DOWN, does nothing.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
