/*
 * Compound view that shows a score, a medal and a title, inflated from custom_score_medal; each
 * constructor builds the same child tree through init. The setters write text or colour straight
 * to the TextViews it holds. startScoresAnimation plays a fade-and-shrink entrance on the score
 * text only, then reports the end to the caller's listener.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.ui.customui.Listeners.IEndAnimationLister;

public class ScoreFrame extends FrameLayout {
    private TextView score;
    private TextView medal;
    private TextView title;

    /**
     * The score starts at 1.7 times its size and shrinks to normal size (1.0); a pivot of 0.5 of
     * its own width and height keeps the shrink centred.
     */
    public static final float FROM_SCALE = 1.7f;
    public static final float TO_SCALE = 1.0f;
    public static final float PIVOT = 0.5f;
    /**
     * Length of the entrance in milliseconds, not counting the start delay.
     */
    public static final int ANIMATION_DURATION = 700;

    public ScoreFrame(Context context) {
        super(context);
        init();
    }

    public ScoreFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScoreFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout is inflated with no parent and then added, so its root becomes this frame's
        // single child; the lookups below must run before any setter uses the fields.
        View view = inflate(getContext(), R.layout.custom_score_medal, null);

        title = (TextView) view.findViewById(R.id.scoreMedal_title);
        medal = (TextView) view.findViewById(R.id.scoreMedal_medal);
        score = (TextView) view.findViewById(R.id.scoreMedal_score);

        addView(view);
    }

    public void setScore(int scoreUnit) {
        score.setText(String.valueOf(scoreUnit));
    }

    /**
     * Shows the string exactly as given, unlike the int overload, which formats a number.
     */
    public void setScore(String str) {
        score.setText(str);
    }

    public void setTitle(String titleString) {
        // String.valueOf turns a null title into the text "null" rather than clearing it.
        title.setText(String.valueOf(titleString));
    }

    /**
     * The title keeps its own colour; only the medal and the score change.
     */
    public void setColor(int color) {
        medal.setTextColor(color);
        score.setTextColor(color);
    }

    public void startScoresAnimation(int delay, final IEndAnimationLister endListener) {
        // Passing true makes the set's DecelerateInterpolator drive both child animations, so the
        // fade and the shrink ease out together.
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);

        ScaleAnimation scale = new ScaleAnimation(FROM_SCALE, TO_SCALE, FROM_SCALE, TO_SCALE
                , Animation.RELATIVE_TO_SELF, PIVOT,
                Animation.RELATIVE_TO_SELF, PIVOT
        );

        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale);

        animationSet.setDuration(ANIMATION_DURATION);
        // The delay in milliseconds postpones the start; for example, a delay of 300 makes the
        // score begin at 300 ms and finish at 1000 ms.
        animationSet.setStartOffset(delay);

        score.startAnimation(animationSet);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // endListener is called with no null check, so callers must pass one.
                endListener.endAnimation();
            }
        });

    }

    public void setScoreMargin() {
    }

}
