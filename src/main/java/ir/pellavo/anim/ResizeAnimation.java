/*
 * A view animation that resizes a view by rewriting its layout width and height on each frame,
 * going from start sizes to target sizes given to the constructor or changed later through the
 * setters.
 */
package ir.pellavo.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private View mView;
    private float mToHeight;
    private float mFromHeight;

    private float mToWidth;
    private float mFromWidth;

    public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mToHeight = toHeight;
        mToWidth = toWidth;
        mFromHeight = fromHeight;
        mFromWidth = fromWidth;
        mView = v;
    }

    /**
     * Start and target both equal the current layout size, so nothing changes until a setter moves
     * one of them.
     */
    public ResizeAnimation(View v) {
        mView = v;
        mFromWidth = v.getLayoutParams().width;
        mToWidth = mFromWidth;

        mFromHeight = v.getLayoutParams().height;
        mToHeight = mFromHeight;
    }

    public void setToHeight(float mToHeight) {
        this.mToHeight = mToHeight;
    }

    public void setFromHeight(float mFromHeight) {
        this.mFromHeight = mFromHeight;
    }

    public void setToWidth(float mToWidth) {
        this.mToWidth = mToWidth;
    }

    public void setFromWidth(float mFromWidth) {
        this.mFromWidth = mFromWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each dimension is interpolated separately and truncated to int, e.g. width 100 to 200 at
        // 0.25 gives 125; requestLayout applies the new size.
        float height =
                (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        float width =
                (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        p.height = (int) height;
        p.width = (int) width;
        mView.requestLayout();
        mView.invalidate();
    }
}
