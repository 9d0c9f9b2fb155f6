/*
 * Animates a progress circle's percent between two values as a view animation, easing in with the
 * accelerate interpolator; stop cancels it.
 */
package ir.pellavo.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.liulishuo.magicprogresswidget.MagicProgressCircle;

public class RoundLevelAnimation extends Animation {
    private MagicProgressCircle progressWheel;
    private int duration;
    private MagicProgressCircle progressOverWheel;
    private float wheelPostition;
    private float end,from;

    public RoundLevelAnimation(MagicProgressCircle progressWheel, MagicProgressCircle progressOverWheel, int duration, float from,float end) {
        this.progressWheel = progressWheel;
        this.progressOverWheel = progressOverWheel;
        this.duration = duration / 1000;
        this.end = end;
        this.from = from;
        // Setting the start percent here shows it before the first frame runs.
        progressWheel.setPercent(from);

        setDuration(duration);
        setInterpolator(progressWheel.getContext(), android.R.anim.accelerate_interpolator);
    }


    public void stop() {
        cancel();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear map of the eased time onto the range, e.g. from 0.2 to 0.8 at 0.5 gives 0.5.
        float position = interpolatedTime * (end-from) + from;
        progressWheel.setPercent((position));
    }
}
