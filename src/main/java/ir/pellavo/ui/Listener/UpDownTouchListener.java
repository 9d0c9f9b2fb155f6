/*
 * Lets the user drag a view up and down with one finger, moving it only along Y between two limits
 * captured on the first touch: the view's translationY at that moment and seven tenths of its
 * height. onTouch records the active pointer and its down position on ACTION_DOWN. On ACTION_MOVE
 * it passes the vertical offset to adjustTranslation, which clamps the new translationY and tells
 * an optional FooterStateListener when a limit is hit. If the tracked finger lifts while another
 * stays down, tracking switches to the remaining finger. The limits live in instance fields, so
 * every view sharing one instance shares them.
 */
package ir.pellavo.ui.Listener;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import ir.pellavo.util.Logger;

public class UpDownTouchListener implements View.OnTouchListener {
    public boolean isRotateEnabled = true;
    /**
     * When false, onTouch returns onTouchReturnValue at once, without moving the view or updating
     * any tracking state.
     */
    public boolean isTranslateEnabled = true;
    public boolean isScaleEnabled = true;
    public float minimumScale = 0.5f;
    public float maximumScale = 10.0f;
    private float hidePersantage = 0f;

    /**
     * These limits belong to each instance and are set by that instance's first ACTION_DOWN.
     */
    private float maxTranstalationY;
    /**
     * Top stop of the drag: translationY never goes below this value, and hitting it reports the
     * footer as opened.
     */
    private float firstTranslatationY;
    // Constants
    private static final int INVALID_POINTER_ID = -1;

    // The active pointer is the one currently moving our object.
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Value onTouch returns for every event. The no-argument constructor sets it to true, the
     * float constructor leaves it at false, and the boolean constructor takes it from the caller.
     */
    private boolean onTouchReturnValue;
    /**
     * Optional; while null, limit hits are clamped but not reported.
     */
    private FooterStateListener footerStateListener;
    /**
     * Cleared by the first ACTION_DOWN, so the limits are captured once per instance and are not
     * refreshed if the view's height or position changes later.
     */
    private boolean isFirstTouch = true;

    public UpDownTouchListener() {
        onTouchReturnValue = true;
    }

    public UpDownTouchListener(float hidePersantage) {
        this.hidePersantage = hidePersantage;
    }

    public UpDownTouchListener(boolean onTouchReturn) {
        this.onTouchReturnValue = onTouchReturn;
    }

    /*
     * Touch
     */

    @SuppressLint("NewApi")
    private class TransformInfo {
        public float deltaX;
        public float deltaY;
        public float deltaScale;
        public float deltaAngle;
        public float pivotX;
        public float pivotY;
        public float minimumScale;
        public float maximumScale;
    }

    private float mPrevX;

    public void setFooterStateListener(FooterStateListener fsl) {
        this.footerStateListener = fsl;
    }

    @SuppressLint("NewApi")
    private void move(View view, TransformInfo info) {
        computeRenderOffset(view, info.pivotX, info.pivotY);
        this.adjustTranslation(view, info.deltaY);

        float scale = view.getScaleX() * info.deltaScale;
        scale = Math.max(info.minimumScale, Math.min(info.maximumScale, scale));
        view.setScaleX(scale);
        view.setScaleY(scale);

        float rotation = adjustAngle(view.getRotation() + info.deltaAngle);
        view.setRotation(rotation);
    }


    /**
     * Adds deltaY to translationY and clamps the result to the range from firstTranslatationY to
     * maxTranstalationY. With limits 0 and 350, translation 100 plus delta -150 gives -50, which
     * is clamped to 0 with onFooterOpened; translation 300 plus delta 80 gives 380, which is
     * clamped to 350 with onFooterClosed. The callback fires on every clamped move, so it can
     * repeat many times during one drag.
     */
    @SuppressLint("NewApi")
    private void adjustTranslation(View view, float deltaY) {
        float[] deltaVector = {0f, deltaY};
        float finalTranslation;
        if (view.getTranslationY() + deltaVector[1] < firstTranslatationY) {

            finalTranslation = firstTranslatationY;
            if (footerStateListener != null)
                footerStateListener.onFooterOpened();
        } else {
            finalTranslation = view.getTranslationY() + deltaVector[1];
            Logger.d(TAG, "finalTranslation " + finalTranslation);
            Logger.d(TAG, "max translation " + maxTranstalationY);
            if (finalTranslation > maxTranstalationY) {
                finalTranslation = maxTranstalationY;
                if (footerStateListener != null)
                    footerStateListener.onFooterClosed();
            }

        }
        view.getMatrix().mapVectors(deltaVector);
        view.setTranslationY(finalTranslation);
    }

    /**
     * Until the first touch, this limit is still its default of 0.
     */
    public void moveToFirstPlace(View view) {
        view.setTranslationY(firstTranslatationY);
    }

    final static String TAG="UpDownTouchListener";
    private void adjustMoveUpEventTranslation(final View view, float deltaY) {
        final boolean isGoingDawn;
        float deltaVector[] = {0f, deltaY};
        float finalTranslation;
        Logger.d(TAG ,"adjustMoveUpEventTranslation called");
        if (view.getTranslationY() + deltaVector[1] < firstTranslatationY) {

            finalTranslation = firstTranslatationY;

            isGoingDawn = false;
        } else {
            finalTranslation = view.getTranslationY() + deltaVector[1];
            Logger.d(TAG, "finalTranslation " + finalTranslation);
            Logger.d(TAG, "max translation " + maxTranstalationY);

            if (finalTranslation > maxTranstalationY) {
                finalTranslation = maxTranstalationY;
                isGoingDawn = false;
            } else {
                if ((maxTranstalationY - finalTranslation) / (maxTranstalationY - firstTranslatationY) < 0) {
                    finalTranslation = firstTranslatationY - finalTranslation;
                    isGoingDawn = false;
                } else {
                    finalTranslation = maxTranstalationY - finalTranslation;
                    isGoingDawn = true;
                }
            }
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0,
                finalTranslation);
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(false);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.getMatrix().mapVectors(deltaVector);
                if (isGoingDawn) {
                    view.setTranslationY(maxTranstalationY);
                } else {
                    view.setTranslationY(firstTranslatationY);
                }
            }
        });
        view.startAnimation(translateAnimation);
    }

    @SuppressLint("NewApi")
    private static void computeRenderOffset(View view, float pivotX, float pivotY) {
        if (view.getPivotX() == pivotX && view.getPivotY() == pivotY) {
            return;
        }

        float[] prevPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(prevPoint);

        view.setPivotX(pivotX);
        view.setPivotY(pivotY);

        float[] currPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(currPoint);

        float offsetX = currPoint[0] - prevPoint[0];
        float offsetY = currPoint[1] - prevPoint[1];

        view.setTranslationX(view.getTranslationX() - offsetX);
        view.setTranslationY(view.getTranslationY() - offsetY);
    }


    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Nothing below runs while translation is disabled, so neither the limits nor the pointer
        // are recorded.
        if (!isTranslateEnabled)
            return onTouchReturnValue;

        final int action = event.getAction();

        // Masking strips the pointer-index bits, so multi-touch actions match the plain action
        // constants.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mPrevX = event.getX();
                mPrevY = event.getY();
                // Only the first down captures the limits; later downs just restart tracking.
                // getHeight() is an int, so the product is integer-divided: a height of 333 gives
                // 2331 / 10 = 233.
                if (isFirstTouch) {
                    firstTranslatationY = view.getTranslationY();
                    maxTranstalationY = view.getHeight() * 7 / 10;
                    isFirstTouch = false;
                }
                // On ACTION_DOWN the only pointer is at index 0, so its id becomes the one
                // followed.
                mActivePointerId = event.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                // -1 means the active pointer is not in this event, for example after ACTION_UP
                // has set the id to INVALID_POINTER_ID; such moves are ignored.
                if (pointerIndex != -1) {
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);

                    // Event coordinates are local to the view, and the view moves with each
                    // translation, so y minus the down point is the finger's offset from where it
                    // grabbed the view. Adding that offset keeps the grabbed point under the
                    // finger.
                    this.adjustTranslation(view, y - mPrevY);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Clearing the id makes later moves fail the pointer lookup until the next
                // ACTION_DOWN.
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mPrevX = event.getX(newPointerIndex);
                    mPrevY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return onTouchReturnValue;
    }

    /**
     * Down position of the active pointer; it is reset on ACTION_DOWN and on a pointer switch, not
     * on each move.
     */
    private float mPrevY;

    /**
     * Bottom limit of the drag; it reads 0 until the first ACTION_DOWN has captured it.
     */
    public float getMaxTranstalationY() {
        return maxTranstalationY;
    }
    /*
     * Util
     */

    private static float adjustAngle(float degrees) {
        if (!(degrees > 180.0f)) {
            int comparison = degrees < -180.0f ? -1 : degrees == -180.0f ? 0 : 1;
        }

        return 0.0f;
    }

}
