/*
 * ACTION_DOWN records the time and position of a touch and starts a VelocityTracker. Once the raw
 * X offset passes touch slop, ACTION_MOVE takes over the gesture by cancelling the view's own
 * handling and blocking parent interception, then moves and fades the view with the finger.
 * ACTION_UP sorts the gesture into a tap, a dismissal or a bounce back. A dismissal slides the
 * view off by its full width, then performDismiss shrinks its height to 1 pixel and only after
 * that calls the OnDismissCallback. The transient fields carry one gesture from down to up, so
 * each instance serves a single view.
 */
package ir.pellavo.ui.Listener;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * An {@link android.view.View.OnTouchListener} that lets a single view be swiped horizontally
 * to dismiss it. Short touches or touches without movement on both axes are reported as taps.
 */
public class SwipeDismissListener implements View.OnTouchListener {
    /**
     * Direction chosen at the last up event; decides which side the dismiss animation slides
     * toward.
     */
    private boolean isSwipingRight = false;
    // Fixed properties
    private final View mView;
    private final OnDismissCallback mCallback;
    /**
     * Called from both tap branches of ACTION_UP without a null check, so it must not be null.
     */
    private final OnTapCallBack tapCallBack;
    /**
     * Fling bounds in pixels per second from ViewConfiguration; ACTION_UP treats an X velocity
     * inside this range as a fling.
     */
    private final int mMaxFlingVelocity;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;
    /**
     * Wall-clock time of the last ACTION_DOWN; an up within 100 ms of it counts as a tap.
     */
    private long mLastDownEventTime = 0;
    /**
     * Scaled touch slop in pixels; raw X movement beyond it starts a swipe.
     */
    private final int mScaledTouchSlop;

    // Transient properties
    private float mActionDownXCoordinate;
    /**
     * Set once a move passes the slop and kept until the up event, so later moves keep dragging
     * even if the finger comes back within the slop.
     */
    private boolean isSwiping;
    /**
     * Offset applied by the last drag. It is added back to each event's X so that coordinates stay
     * relative to the view's untranslated position.
     */
    private float mTranslationX;
    /**
     * Null only before the first ACTION_DOWN reaches this listener; moves and non-tap ups arriving
     * before then are ignored.
     */
    private VelocityTracker mVelocityTracker;


    /**
     * The callback interface used by {@link SwipeDismissListener} to inform its client
     * about a successful dismissal of the view.
     */
    public interface OnDismissCallback {
        /**
         * Called after the view has been swiped away and collapsed.
         *
         * @param view The dismissed view.
         */
        void onDismiss(View view);
    }

    public interface OnTapCallBack {
        void onTap();
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view        The view.
     * @param callback    The callback to trigger when the view has been dismissed.
     * @param tapCallBack The callback to trigger when the view is tapped.
     */
    public SwipeDismissListener(View view, OnDismissCallback callback, OnTapCallBack tapCallBack) {
        // Slop, fling bounds and the platform short animation duration are read once from the
        // view's context and stay fixed for the listener's lifetime.
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mScaledTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mView = view;
        mCallback = callback;
        this.tapCallBack = tapCallBack;
    }


    /**
     * Absolute local coordinates of the last down and up, compared in ACTION_UP to detect a tap.
     */
    private float lastDownEventX;
    private float lastDownEventY;
    private float lastUpEventX;
    private float lastUpEventY;


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        motionEvent.offsetLocation(mTranslationX, 0);
        // Width is read per event; it sets both the half-width dismiss threshold and the
        // full-width slide distance.
        int mViewTotalWidth = mView.getWidth();

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mLastDownEventTime = System.currentTimeMillis();
                lastDownEventX = Math.abs(motionEvent.getX());
                lastDownEventY = Math.abs(motionEvent.getY());
                mActionDownXCoordinate = motionEvent.getRawX();
                // Each down obtains a new tracker, so the velocity measured at up covers only the
                // current gesture.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(motionEvent);
                // Let the view handle the down event itself as well
                view.onTouchEvent(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                float xVelocity;
                float yVelocity;
                float currentXCoordinate;
                boolean isSwipe = false;
                lastUpEventX = Math.abs(motionEvent.getX());
                lastUpEventY = Math.abs(motionEvent.getY());
                // Example: a down at 1000 ms and an up at 1080 ms are 80 ms apart, under 100, so
                // the gesture is a tap whatever the distance moved. The view then snaps back to
                // full opacity with no translation.
                if (System.currentTimeMillis() - mLastDownEventTime < 100) {
                    tapCallBack.onTap();
                    mView.setTranslationX(0);
                    mView.setAlpha(1);
                    mTranslationX = 0f;
                    isSwiping = false;
                } else if (Math.abs(lastDownEventX - lastUpEventX) < 5 && Math.abs(lastDownEventY - lastUpEventY) < 5) {
                    tapCallBack.onTap();
                    mView.setTranslationX(0);
                    mView.setAlpha(1);
                    mTranslationX = 0f;
                    isSwiping = false;
                } else if (mVelocityTracker == null)
                    break;
                else {
                    // Raw screen X is used because it does not shift when the view itself moves
                    // under the finger.
                    currentXCoordinate = motionEvent.getRawX() - mActionDownXCoordinate;
                    mVelocityTracker.addMovement(motionEvent);
                    // Units of 1000 give velocity in pixels per second, matching the
                    // ViewConfiguration fling bounds.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    xVelocity = Math.abs(mVelocityTracker.getXVelocity());
                    yVelocity = Math.abs(mVelocityTracker.getYVelocity());
                    // Example: on a 400 pixel view, a drag of 250 exceeds 200, so the view is
                    // dismissed in the drag direction whatever the speed. The division is integer,
                    // so a 401 pixel view also gives 200.
                    if (Math.abs(currentXCoordinate) > mViewTotalWidth / 2) {
                        isSwipe = true;
                        isSwipingRight = currentXCoordinate > 0;
                    } else if (mMinFlingVelocity <= xVelocity && xVelocity <= mMaxFlingVelocity && yVelocity < xVelocity) {
                        isSwipe = true;
                        isSwipingRight = mVelocityTracker.getXVelocity() > 0;
                    }
                    if (isSwipe) {
                        // sliding all the way to dismiss
                        AnimatorSet animatorSet = new AnimatorSet();

                        // Slides the view a full width off the chosen side while fading it to
                        // transparent.
                        animatorSet.playTogether(
                                ObjectAnimator.ofFloat(mView, "translationX", isSwipingRight ?
                                        mViewTotalWidth : -mViewTotalWidth), ObjectAnimator
                                        .ofFloat(mView, "alpha", 0));

                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Runs only after the slide finishes, so the height collapse
                                // starts from an invisible, offscreen view.
                                performDismiss();
                            }
                        });

                        animatorSet.setDuration(mAnimationTime);
                        animatorSet.start();
                    } else {
                        // Bounce back
                        AnimatorSet animatorSet = new AnimatorSet();

                        // Restores translation 0 and alpha 1 from wherever the drag left them.
                        animatorSet.playTogether(ObjectAnimator.ofFloat(mView, "translationX", 0),
                                ObjectAnimator.ofFloat(mView, "alpha", 1));

                        animatorSet.setDuration(mAnimationTime);
                        animatorSet.start();
                    }
                    mVelocityTracker.recycle();

                    // Reset so that the next gesture's offsetLocation and slop checks start from
                    // zero.
                    mTranslationX = 0f;
                    mActionDownXCoordinate = 0f;
                    isSwiping = false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float currentXCoordinate = motionEvent.getRawX() - mActionDownXCoordinate;
                // Only horizontal movement is measured here: with a slop of 24 pixels, a raw X
                // move of 30 starts the swipe, while any amount of vertical movement never does.
                if (Math.abs(currentXCoordinate) > mScaledTouchSlop) {
                    // swiping: keep the parent from intercepting and cancel the view's own touch handling
                    try {
                        isSwiping = true;
                        // Stops a scrolling parent from taking over the gesture once it is a
                        // swipe.
                        mView.getParent().requestDisallowInterceptTouchEvent(true);
                        MotionEvent motionEventClone = MotionEvent.obtain(motionEvent);
                        // A copy turned into ACTION_CANCEL, keeping the pointer index bits, makes
                        // the view drop its pressed state and any pending click. This runs on
                        // every move beyond the slop, and the original event is left unchanged.
                        motionEventClone.setAction(MotionEvent.ACTION_CANCEL | (motionEvent
                                .getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                        mView.onTouchEvent(motionEventClone);
                        motionEventClone.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isSwiping) {
                    try {
                        mTranslationX = currentXCoordinate;
                        mView.setTranslationX(currentXCoordinate);
                        // Alpha falls linearly to 0 at half the width, clamped to [0, 1]. On a 400
                        // pixel view a 100 pixel drag gives 1 - 2*100/400 = 0.5, and a drag of 200
                        // or more gives 0.
                        float maxTranslucent = Math.max(0, Math.min(1, 1 - 2 * Math.abs
                                (currentXCoordinate) / mViewTotalWidth));
                        mView.setAlpha(maxTranslucent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Consuming moves while swiping keeps the view from also handling them.
                    return true;
                }
                break;
            }
        }
        // Up events, and moves before a swipe starts, return false, so the view's own onTouchEvent
        // still processes them.
        return false;
    }

    /**
     * Collapses the view's height and then notifies the dismiss callback.
     */
    private void performDismiss() {
        // Animate the view to (almost) zero height, updating its layout params on each frame.

        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        // Height is captured once; the animation runs from it down to 1 pixel.
        final int originalHeight = mView.getHeight();

        // Unlike the slide animations, this uses the platform android.animation classes, so its
        // listener must be android.animation.AnimatorListenerAdapter rather than the imported
        // nineoldandroids one.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration
                (mAnimationTime);

        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Fires only after the collapse completes. The view is left at height 1 with its
                // layout params unrestored, and removing or resetting it is left to the callback.
                mCallback.onDismiss(mView);
            }
        });


        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Writing the height into the same LayoutParams and setting them again requests a
                // layout on every frame, so the parent lays out again as the height shrinks.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                mView.setLayoutParams(lp);
            }
        });

        animator.start();
    }

}
