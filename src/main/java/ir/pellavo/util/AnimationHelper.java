/*
 * Static helpers that scale, fade, rotate, slide and scroll Android views. Most use
 * nineoldandroids property animators, while the badge and star effects use classic view Animation
 * sets started with View.startAnimation. Most methods build an animation and start it at once.
 * fadeInWithScaleAnimator and the two-argument getBadgeAnimation instead return an unstarted
 * AnimatorSet that the caller must start, while pulse, startFloatingAnimation and tadaAnimation
 * start theirs and also return it so the caller can cancel it. Several methods take an optional
 * Runnable that the end listener runs, printing any exception it throws instead of propagating it.
 */
package ir.pellavo.util;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimationHelper {
    /**
     * Milliseconds for the icon-swap scale animation; public so callers can time other work around
     * it.
     */
    public static final int CHANGE_ICON_ANIM_DURATION = 400;
    /**
     * Per-index start delay in milliseconds for animateStar, so the stars appear one after
     * another.
     */
    private static final int STAR_ANIMATION_BASE_OFFSET = 200;
    private static final int STAR_ANIM_DURATION = 1000;

    /**
     * Shrinks the view to a quarter of its size while fading it to transparent over 120 ms, then
     * sets it INVISIBLE, so it keeps its layout space.
     */
    public static void fadeOutWithScale(final View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The alpha animator gets only a target value, so the fade starts from whatever alpha the
        // view has now.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.25f),
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.25f),
                ObjectAnimator.ofFloat(view, "alpha", 0.0f)
        );
        animatorSet.setDuration(120L);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // After this the view is left at alpha 0 and scale 0.25; fadeInWithScale
                    // restores both.
                    view.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Makes the view VISIBLE when the animation starts, then over 120 ms grows it from a quarter
     * of its size to full size and fades alpha from its current value to 1.
     */
    public static void fadeInWithScale(final View view) {

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0.25f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.25f, 1.0f),
                ObjectAnimator.ofFloat(view, "alpha", 1.0f)
        );
        animatorSet.setDuration(120L);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                try {
                    // Visibility is set in onAnimationStart so the growth is visible from its
                    // first frame.
                    view.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Builds the same grow-and-fade set as fadeInWithScale but sets no duration or listener and
     * does not start it; the caller must start it and make the view visible itself.
     */
    public static AnimatorSet fadeInWithScaleAnimator(final View view) {

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0.25f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.25f, 1.0f),
                ObjectAnimator.ofFloat(view, "alpha", 1.0f)
        );
        return animatorSet;
    }


    /**
     * Bounces the icon's scale 1.0 → 0.4 → 1.0 over CHANGE_ICON_ANIM_DURATION with an overshoot
     * interpolator and swaps its text to the given string partway through.
     */
    public static void changeIconAnim(final TextView icon, final String unicode) {

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the UI thread, and the text is then set on that thread.
        final Handler handler = new Handler();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 0.4f, 1.00f),
                ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 0.4f, 1.00f)
        );
        animatorSet.setDuration(CHANGE_ICON_ANIM_DURATION);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.start();

        // 100 ms is a quarter of the 400 ms animation, so the new glyph appears while the icon is
        // still moving rather than after it settles.
        handler.postDelayed(() -> icon.setText(unicode), 100);
    }


    /**
     * Gives press feedback by scaling the view down to 70% and back in 200 ms, then runs
     * animEndAction if it is not null. Errors while building the animation or inside the action
     * are printed and swallowed.
     */
    public static void clickAnimation(final View view, final Runnable animEndAction) {

        try {

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.7f, 1.0f),
                    ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.7f, 1.0f)
            );
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {

                        if (animEndAction != null)
                            animEndAction.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            animatorSet.start();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * A gentler press effect than clickAnimation: after startDelay milliseconds it dips to 95%
     * scale and back over 400 ms, then runs the optional end action.
     */
    public static void reversePulse(final View view, int startDelay, final Runnable animEndAction) {

        try {

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.95f, 1.0f),
                    ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.95f, 1.0f)
            );
            animatorSet.setDuration(400);
            animatorSet.setStartDelay(startDelay);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {

                        if (animEndAction != null)
                            animEndAction.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            animatorSet.start();
        } catch (Exception ignored) {
            ignored.printStackTrace();

        }
    }

    /**
     * Grows the view to 110% and back over the given duration after startDelay, then runs the
     * optional end action. Returns the started set, or null if building or starting it threw.
     */
    public static AnimatorSet pulse(final View view, int duration, int startDelay, final Runnable animEndAction) {

        try {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.1f, 1.0f),
                    ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.1f, 1.0f)
            );
            animatorSet.setDuration(duration);
            animatorSet.setStartDelay(startDelay);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (animEndAction != null)
                            animEndAction.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            animatorSet.start();
            return animatorSet;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Classic view animation for a badge. After a 600 ms offset it fades in, shrinks from double
     * size about its centre and slides up from one of its own heights below its place, all over
     * 1000 ms with a bounce.
     */
    public static AnimationSet getBadgeAnimation() {

        AnimationSet animationset;
        // Passing true makes every child animation share the set's BounceInterpolator instead of
        // using its own.
        animationset = new AnimationSet(true);
        animationset.setDuration(1000);
        animationset.setStartOffset(600);
        animationset.setInterpolator(new BounceInterpolator());
        animationset.addAnimation(new AlphaAnimation(0.0f, 1f));
        animationset.addAnimation(new ScaleAnimation(2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        animationset.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
        return animationset;
    }


    /**
     * Property-animator form of the badge entrance, returned unstarted with a 600 ms delay and a
     * 1000 ms bounce. Scale goes from 2×scale to scale, and translationY goes from height plus the
     * view's own height down to height; for example, with height 0 and a 40 px view it slides from
     * 40 to 0. view.getHeight() is read now, so a view that has not been laid out yet gives 0.
     */
    public static AnimatorSet getBadgeAnimation(final View view, int height, float scale) {

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleX", 2.0f * scale, 1.0f * scale),
                ObjectAnimator.ofFloat(view, "scaleY", 2.0f * scale, 1.0f * scale),
                ObjectAnimator.ofFloat(view, "translationY", height + view.getHeight(), height)
        );
        animatorSet.setDuration(1000);
        animatorSet.setStartDelay(600);
        animatorSet.setInterpolator(new BounceInterpolator());
        return animatorSet;
    }


    /**
     * Drops a star into place. After STAR_ANIMATION_BASE_OFFSET × idx ms it fades in, shrinks from
     * five times its size and moves down from two of its own heights above, all over
     * STAR_ANIM_DURATION. With idx 3 it waits 600 ms, so calling it for idx 0, 1, 2… staggers the
     * stars 200 ms apart.
     */
    public static void animateStar(View view, int idx) {

        try {
            AnimationSet animationset;
            animationset = new AnimationSet(true);
            animationset.setDuration(STAR_ANIM_DURATION);
            animationset.setStartOffset(STAR_ANIMATION_BASE_OFFSET * idx);
            // A factor of 4 makes the deceleration steep, so most of the motion happens early.
            animationset.setInterpolator(new DecelerateInterpolator(4.0f));
            animationset.addAnimation(new AlphaAnimation(0.0f, 1f));
            animationset.addAnimation(new ScaleAnimation(5f, 1f, 5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
            animationset.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, -2.f, Animation.RELATIVE_TO_SELF, 0.0f));
            view.startAnimation(animationset);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public static void animateBadge(View view) {

        // Starts a fresh AnimationSet on each call, because getBadgeAnimation builds a new one
        // every time.
        view.startAnimation(getBadgeAnimation());
    }


    /**
     * Sways rootView's rotation between −1.5° and 1.5° in 600 ms legs around a pivot at its
     * horizontal centre and the given y. When doubleWinged is true it repeats forever, and the
     * returned animator must be cancelled to stop it. Otherwise it plays six legs (one run plus 5
     * repeats, 3600 ms) and then eases back to 0° in 300 ms. Returns null for a null view or on an
     * exception.
     */
    public static ObjectAnimator startFloatingAnimation(final View rootView, float scalePointY, boolean doubleWinged) {

        try {

            if (rootView == null)
                return null;
            // getWidth is 0 before layout, which would put the pivot at the left edge.
            rootView.setPivotX(rootView.getWidth() / 2.0f);
            rootView.setPivotY(scalePointY);
            ObjectAnimator objectAnimator;
            if (doubleWinged) {

                objectAnimator = ObjectAnimator.ofFloat(rootView
                        , "rotation", -1.5f, 1.5f);
                objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                // REVERSE makes each repeat swing back the other way, giving a continuous
                // back-and-forth.
                objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            } else {

                objectAnimator = ObjectAnimator.ofFloat(rootView
                        , "rotation", -1.5f, 1.5f);
                objectAnimator.setRepeatCount(5);
                objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        try {

                            // Only a target is given, so this animates from whatever angle the
                            // sway ended at back to level.
                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rootView
                                    , "rotation", 0);
                            objectAnimator.setDuration(300);
                            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                            objectAnimator.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            objectAnimator.setDuration(600);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.start();
            return objectAnimator;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }


    public static void startSmoothXScroll(final View mLsv, int scrollBy) {
        try {

            // Given a single value, ofInt animates scrollX from its current value to scrollBy, so
            // the argument is an absolute scroll position rather than an offset; the scroll takes
            // 400 ms and decelerates.
            ObjectAnimator animator = ObjectAnimator.ofInt(mLsv, "scrollX", scrollBy).setDuration(400);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attention shake. It waits duration ms, then over another duration ms scales from 0.9 up to
     * maxScale and back to 0.9 while wobbling ±4° and ending at 0°, then runs the optional end
     * action. Returns the started set, or null for a null view or on an exception.
     */
    public static AnimatorSet tadaAnimation(final View view, int duration, float maxScale, final Runnable animEndAction) {

        if (view == null)
            return null;

        try {

            // The pivot sits at the centre so the scale and wobble stay in place; both sizes are 0
            // before layout.
            view.setPivotX(view.getWidth() / 2.0f);
            view.setPivotY(view.getHeight() / 2.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            // Scale ends at 0.9, not 1.0, so the view is left slightly smaller once the animation
            // finishes.
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", 0.9f, 1.1f, 1.2f, maxScale, maxScale, 1.2f, 1.1f, 0.9f),
                    ObjectAnimator.ofFloat(view, "scaleY", 0.9f, 1.1f, 1.2f, maxScale, maxScale, 1.2f, 1.1f, 0.9f),
                    ObjectAnimator.ofFloat(view, "rotation", 0, -4, -4, 4, -4, 4, -4, 4, -4, 0)
            );
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if (animEndAction != null)
                            animEndAction.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // The same value serves as both delay and duration, so tadaAnimation(v, 500, 1.3f,
            // null) starts after 500 ms and then runs for 500 ms.
            animatorSet.setStartDelay(duration);
            animatorSet.setDuration(duration).start();
            return animatorSet;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }
}
