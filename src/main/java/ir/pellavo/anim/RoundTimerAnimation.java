/*
 * A linear countdown that fills a progress circle, shows the seconds left as Persian digits in a
 * text view, and notifies two optional listeners as time runs low. Duration is kept in
 * milliseconds for the animation and in whole seconds for the display, and updateDuration changes
 * both.
 */
package ir.pellavo.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.liulishuo.magicprogresswidget.MagicProgressCircle;

import ir.pellavo.util.FontUtils;

public class RoundTimerAnimation extends Animation {
    public static final int START_CLOCK_ZING_TIME = 3;
    public static final int START_OFFER_HELPRE_TIME = 5;
    private MagicProgressCircle progressWheel;
    private int duration;
    private int nowTime;
    private ILowTimeListener lowTimeListener;
    private TextView timerText;
    private boolean isClockSoundPlayed;
    private IMidTimeListener midTimeListener;
    private boolean stopped;

    public RoundTimerAnimation(MagicProgressCircle progressWheel, TextView timerText, int duration, ILowTimeListener lowTimeListener, IMidTimeListener midTimeListener) {
        this.progressWheel = progressWheel;
        this.timerText = timerText;
        this.lowTimeListener = lowTimeListener;
        this.duration = duration / 1000;
        isClockSoundPlayed = false;
        this.midTimeListener = midTimeListener;
        setDuration(duration);
        setInterpolator(progressWheel.getContext(), android.R.anim.linear_interpolator);
    }


    public void stop() {
        cancel();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (stopped){
            return;
        }
        // Approximates whole seconds left, rounded up: with 10 s, time 0 gives 10.98 so 10, 0.5
        // gives 5.98 so 5, and 1.0 gives 0.98 so 0.
        nowTime = (int) (duration - (duration * (interpolatedTime)) + 0.98f);
        progressWheel.setPercent((interpolatedTime));
        timerText.setText(FontUtils.toPersianNumber(nowTime));
        // This has no once-only flag, unlike the low-time callback, so midTime is called on every
        // frame while 5 or fewer seconds show.
        if (nowTime <= START_OFFER_HELPRE_TIME) {
            if(midTimeListener!=null) {
                midTimeListener.midTime();
            }
        }
        if (nowTime <= START_CLOCK_ZING_TIME && !isClockSoundPlayed) {
            if (lowTimeListener != null) {
                lowTimeListener.lowTime();
            }
            isClockSoundPlayed=true;
        }
    }


    public int getNowTime() {
        return nowTime;
    }


    /**
     * Integer division drops partial seconds, e.g. 2500 ms shows as 2.
     */
    public void updateDuration(int duration) {
        this.duration = duration / 1000;
        setDuration(duration);
    }
}
