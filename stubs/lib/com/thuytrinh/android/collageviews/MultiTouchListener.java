// Stand-in for the collage views library's MultiTouchListener (not served): one finger drags the
// view, two fingers also scale and rotate it. A tap that doesn't move is passed on as a click.
package com.thuytrinh.android.collageviews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MultiTouchListener implements View.OnTouchListener {

    /** The last touch points, in the parent's coordinates. */
    private float lastX0, lastY0, lastX1, lastY1;
    private int lastPointerCount;
    private float downX, downY;
    private boolean moved;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int pointerCount = Math.min(event.getPointerCount(), 2);
        // Pointers in view coordinates, mapped through the view's transform into its parent's.
        float[] points = new float[pointerCount * 2];
        for (int i = 0; i < pointerCount; i++) {
            points[2 * i] = event.getX(i);
            points[2 * i + 1] = event.getY(i);
        }
        view.getMatrix().mapPoints(points);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = points[0];
                downY = points[1];
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount == lastPointerCount)
                    transform(view, points);
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (pointerCount > 1 || Math.hypot(points[0] - downX, points[1] - downY) > slop)
                    moved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!moved)
                    view.performClick();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer drops out: keep the other one as pointer 0.
                if (event.getActionIndex() == 0 && pointerCount > 1) {
                    points[0] = points[2];
                    points[1] = points[3];
                }
                pointerCount = 1;
                break;
        }
        lastPointerCount = pointerCount;
        lastX0 = points[0];
        lastY0 = points[1];
        if (pointerCount > 1) {
            lastX1 = points[2];
            lastY1 = points[3];
        }
        return true;
    }

    private void transform(View view, float[] points) {
        if (points.length < 4) {
            view.setTranslationX(view.getTranslationX() + points[0] - lastX0);
            view.setTranslationY(view.getTranslationY() + points[1] - lastY0);
            return;
        }
        double lastSpan = Math.hypot(lastX1 - lastX0, lastY1 - lastY0);
        double span = Math.hypot(points[2] - points[0], points[3] - points[1]);
        if (lastSpan > 0 && span > 0) {
            // Scale has no bounds here, where the library keeps it between its minimumScale and
            // maximumScale, 0.5 and 10 by default.
            float scale = (float) (view.getScaleX() * span / lastSpan);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        double lastAngle = Math.atan2(lastY1 - lastY0, lastX1 - lastX0);
        double angle = Math.atan2(points[3] - points[1], points[2] - points[0]);
        // Rotation, scaling and moving always apply here, where the library can turn each off
        // through its isRotateEnabled, isScaleEnabled and isTranslateEnabled flags.
        view.setRotation(view.getRotation() + (float) Math.toDegrees(angle - lastAngle));
        view.setTranslationX(view.getTranslationX() + (points[0] + points[2] - lastX0 - lastX1) / 2);
        view.setTranslationY(view.getTranslationY() + (points[1] + points[3] - lastY0 - lastY1) / 2);
    }
}
