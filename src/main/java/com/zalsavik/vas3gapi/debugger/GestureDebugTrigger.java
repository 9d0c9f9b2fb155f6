/*
 * Tracks one touch gesture's angle around the screen centre and launches Vas3gDebuggingActivity
 * once the summed signed rotation goes past a threshold in either direction. enable() must be
 * called first, because until then handleTouch ignores every event. The centre is measured on the
 * first handled event and then reused. ACTION_DOWN resets the running sum and the baseline angle,
 * and each ACTION_MOVE adds the wrapped change since the previous sample.
 */
package com.zalsavik.vas3gapi.debugger;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.zalsavik.vas3gapi.util.ScreenUtils;

/**
 * Opens the debugging screen once the finger has circled around the screen centre about one full turn.
 */
public class GestureDebugTrigger {
    private boolean enabled = false;
    private float centerX = 0.0F;
    private float centerY = 0.0F;
    private float rotationSum = 0.0F;
    private float lastAngle = 0.0F;

    /**
     * Moves the angle into [-π, π) by adding or subtracting 2π until it fits, so a step across the
     * atan2 seam counts the short way round; e.g. a step from 3.0 to -3.0 gives -6.0, which
     * becomes about 0.28.
     */
    private float normalizeAngle(float angle) {
        if (angle >= (float) Math.PI)
            return normalizeAngle(angle - (2 * (float) Math.PI));
        else if (angle < -(float) Math.PI)
            return normalizeAngle(angle + (2 * (float) Math.PI));
        else
            return angle;
    }

    private float angleOf(MotionEvent event) {
        return (float) Math.atan2(event.getY() - centerY, event.getX() - centerX);
    }

    public void enable() {
        this.enabled = true;
    }

    public void handleTouch(Context context, MotionEvent event) {
        if (!enabled)
            return;

        // A zero centre means it has not been measured yet, so the screen size is read once and
        // kept.
        if (centerX == 0.0F) {
            centerX = ScreenUtils.getScreenWidth(context) / 2;
            centerY = ScreenUtils.getScreenHeight(context) / 2;
        }
        // Only DOWN and MOVE are handled; UP, CANCEL and pointer actions leave the sum alone until
        // the next DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                rotationSum = 0;
                lastAngle = angleOf(event);
                break;
            case MotionEvent.ACTION_MOVE:
                float angle = angleOf(event);
                float delta = normalizeAngle(angle - lastAngle);
                rotationSum += delta;
                lastAngle = angle;
                // Squaring makes the test work in both directions: |rotationSum| must exceed √39 ≈
                // 6.24 rad, just under a full turn of 2π ≈ 6.28. Resetting the sum means the same
                // circle needs another full turn before the screen opens again.
                if (rotationSum * rotationSum > 39.0F) {
                    rotationSum = 0;
                    context.startActivity(new Intent(context, Vas3gDebuggingActivity.class));
                }
        }
    }
}
