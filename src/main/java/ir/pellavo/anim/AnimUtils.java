/*
 * Static helpers that build animations on a View: scale bounces, alpha fades, an endless flash, a
 * pivoted scale and grow-in effects. The methods using android.animation start their animation at
 * once and sometimes return it so the caller can cancel it. The methods returning
 * com.nineoldandroids sets only configure them, make the view visible when they start, and leave
 * starting to the caller. No state is shared, and each call builds fresh animator objects.
 */
package ir.pellavo.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import com.nineoldandroids.animation.AnimatorListenerAdapter;

public class AnimUtils {
    public static AnimatorSet animateJumpIn(final View animate) {
        AnimatorSet set = new AnimatorSet();
        // Keyframes are spread evenly over 800 ms, so the view snaps to 1.3x, swells to 1.5x, then
        // rebounds through 1.2 and 1.1 before settling at normal size.
        set.playTogether(
                ObjectAnimator.ofFloat(animate, "scaleX", 1.3f, 1.5f, 1f, 1.2f, 1f, 1.1f, 1f),
                ObjectAnimator.ofFloat(animate, "scaleY", 1.3f, 1.5f, 1f, 1.2f, 1f, 1.1f, 1f)
        );
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(800);
        set.start();
        return set;
    }

    public static AnimatorSet animateJumpOut(final View animate) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(animate, "scaleX", 1.2f, 1f, 0.6f, 0.4f),
                ObjectAnimator.ofFloat(animate, "scaleY", 1.2f, 1f, 0.6f, 0.4f)
        );
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(500);
        // The 500 ms fade from 0.8 to 0 runs alongside the shrink, so the view ends transparent at
        // 0.4x scale, not hidden or reset.
        animateFadeOut(animate, 500);
        set.start();
        return set;
    }

    public static void animateFadeTemporarily(final View animate) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(animate, "alpha", 0.25f, 1f);
        animator.setDuration(3500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public static void animateFadeOut(final View animate, int time) {
        // Starts from 0.8, not 1, so a fully opaque view first jumps slightly dimmer.
        ObjectAnimator animator = ObjectAnimator.ofFloat(animate, "alpha", 0.8f, 0f);
        animator.setDuration(time);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public static void animateFadeIn(final View animate, final int time) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(animate, "alpha", 0f, 1f);
        animator.setDuration(time);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Same fade as animateFadeIn; the listener is attached before start so it also gets the start
     * callback, and null skips it.
     */
    public static void animationFadeIn(final View animate, final int time, Animator.AnimatorListener  listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(animate, "alpha", 0f, 1f);
        animator.setDuration(time);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }

    public static ObjectAnimator animateFlash(final View animate) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(animate, "alpha", 1f, 0.25f);
        animator.setDuration(500);
        // REVERSE with INFINITE repeat makes alpha swing from 1 to 0.25 and back every second with
        // no end; the returned animator is the caller's handle for cancelling it.
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        return animator;
    }

    public static void animateScale(View view, float fromX, float toX, float fromY, float toY,
                                    Animation.AnimationListener animationListener) {
        // The pivot is the view's right edge (x = 1 of its width) and top (y = 0), so scaling
        // happens toward the top-right corner; as a view animation it leaves layout bounds
        // unchanged.
        ScaleAnimation scale = new ScaleAnimation(
                fromX, toX, fromY,
                toY, Animation.RELATIVE_TO_SELF,
                1f, Animation.RELATIVE_TO_SELF, 0f);
        scale.setDuration(500);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        if (animationListener != null) {
            scale.setAnimationListener(animationListener);
        }
        view.startAnimation(scale);
    }

    public static com.nineoldandroids.animation.AnimatorSet getCustomFadeInAnim(final View view, int translationY,
                                                  float scaleConstant, int duration) {
        final com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
        // Scale runs from twice scaleConstant down to scaleConstant while the view slides up from
        // one view height past translationY to translationY; the height is read now, so it is 0
        // before layout.
        set.playTogether(
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "scaleX", 2f * scaleConstant, 1f * scaleConstant),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "scaleY", 2f * scaleConstant, 1f * scaleConstant),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "translationY", view.getHeight() + translationY, translationY)
        );
        set.setDuration(duration);
        set.setInterpolator(new BounceInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        return set;
    }

    public static com.nineoldandroids.animation.AnimatorSet getScaleFromBottomAnimation(final View view) {
        // Pivot at bottom centre so scaling from 0 grows upward; width and height are read now and
        // are 0 before layout.
        view.setPivotX(view.getWidth() / 2.f);
        view.setPivotY(view.getHeight());
        final com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
        set.playTogether(
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "scaleY", 0.f, 1f),
                com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "scaleX", 0.f, 1f)
        );
        set.setDuration(530);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        return set;
    }

    public static com.nineoldandroids.animation.AnimatorSet getScaleFromCenterAnimation(final View view) {
        // The pivot set inside getScaleFromBottomAnimation is overwritten right after, so the same
        // set grows from the centre; the pivot belongs to the view, not to the set.
        com.nineoldandroids.animation.AnimatorSet set = getScaleFromBottomAnimation(view);
        view.setPivotY(view.getHeight() / 2.f);
        view.setPivotX(view.getWidth() / 2.f);
        return set;
    }
}
