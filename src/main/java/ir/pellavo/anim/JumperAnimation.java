/*
 * A view animation that changes a view's layout height on each frame instead of drawing a
 * transform, easing with the platform decelerate interpolator.
 */
package ir.pellavo.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class JumperAnimation extends Animation {
    private View view;
    private int fromHeight;
    private int toHeight;

    public JumperAnimation(View v, int fromHeight, int toHeight, int duration) {
        view = v;
        this.toHeight = toHeight;
        this.fromHeight = fromHeight;
        setDuration(duration);
        setInterpolator(view.getContext(), android.R.anim.decelerate_interpolator);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend between the two heights, e.g. 100 to 300 at 0.5 gives 200; the cast
        // requires the view to carry FrameLayout params.
        float height = (toHeight - fromHeight) * interpolatedTime + fromHeight;
        int h = (int) height;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.height = h;
        view.requestLayout();

    }
}
