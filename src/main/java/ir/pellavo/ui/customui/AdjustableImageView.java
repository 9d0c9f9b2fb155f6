/*
 * An ImageView that, when view-bounds adjustment is on and the parent fixes exactly one dimension,
 * works out the other dimension from the drawable's intrinsic aspect ratio. setAdjustViewBounds
 * records the flag that onMeasure reads. onMeasure then asks isInScrollingContainer whether the
 * derived size may exceed the size the parent offers or must be clamped to it. Every other case
 * uses the standard ImageView measurement.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This flag is set only through setAdjustViewBounds. While it is false, onMeasure always uses
     * the stock measurement.
     */
    boolean mAdjustViewBounds;

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (mAdjustViewBounds) {
            int dWidth = d.getIntrinsicWidth();
            int dHeight = d.getIntrinsicHeight();
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // When the height is fixed and the width is free, the width follows the drawable's
            // ratio. For example, a height of 300 with a 400x200 drawable gives 600. Outside a
            // scrolling container it is clamped to the width spec size, so a limit of 500 yields
            // 500x300.
            if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                int newWidth = heightSize * dWidth / dHeight;
                // When any ancestor delays pressed state, the derived size is used unclamped, even
                // beyond the spec size.
                if (isInScrollingContainer()) {
                    setMeasuredDimension(newWidth, heightSize);
                } else {
                    setMeasuredDimension(Math.min(newWidth, widthSize), Math.min(heightSize, heightSize));
                }
            } else if (widthMode == MeasureSpec.EXACTLY
                    && heightMode != MeasureSpec.EXACTLY) {
                // This is the mirror case: the width is fixed and the height is derived as width *
                // dHeight / dWidth. The height is clamped to the height spec size unless there is
                // a scrolling ancestor.
                int newHeight = widthSize * dHeight / dWidth;
                if (isInScrollingContainer()) {
                    setMeasuredDimension(widthSize, newHeight);
                } else {
                    setMeasuredDimension(Math.min(widthSize, widthSize), Math.min(newHeight, heightSize));
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Walks up the parents while they are ViewGroups and returns true at the first one whose
     * shouldDelayChildPressedState is true. Below Ice Cream Sandwich the check is skipped, so the
     * method always returns false there.
     */
    public boolean isInScrollingContainer() {
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (((ViewGroup) p).shouldDelayChildPressedState()) {
                    return true;
                }
            }
            p = p.getParent();
        }
        return false;
    }
}
