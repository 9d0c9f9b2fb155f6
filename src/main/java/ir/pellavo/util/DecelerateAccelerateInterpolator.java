package ir.pellavo.util;

import android.view.animation.Interpolator;

/**
 * An interpolator where the rate of change starts out quickly, then
 * decelerates towards the middle and then accelerates again towards the end.
 */
public class DecelerateAccelerateInterpolator implements Interpolator {
    private float mFactor = 1.0f;

    public DecelerateAccelerateInterpolator() {
    }

    /**
     * Larger values for the factor make the deceleration/acceleration
     * curve sharper; a factor of 0.5 gives a linear interpolator.
     */
    public DecelerateAccelerateInterpolator(float factor) {
        mFactor = factor;
    }


    @Override
    public float getInterpolation(float input) {
        // Both halves give 0.5 at input 0.5, so the curve is continuous. With the default factor
        // 1, input 0.25 gives (1 - 0.5²) / 2 = 0.375.
        if (input < 0.5) {
            return (float)(1.0 - Math.pow(1.0f - (2 * input), 2 * mFactor)) / 2;
        } else {
            return (float)Math.pow(2 * (input - 0.5), 2 * mFactor) / 2 + 0.5f;
        }
    }
}
