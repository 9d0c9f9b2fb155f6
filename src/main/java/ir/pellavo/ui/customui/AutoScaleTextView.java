/*
 * Shrinks a single-line TextView's text size until the text fits its width, one pixel at a time
 * from a remembered maximum down to 8sp. refitText measures with a copy of the view's paint and
 * then applies the result. A text change, a width change or an outside setTextSize call each start
 * a refit. The refitting flag marks refitText's own setTextSize call, so fitting never overwrites
 * the maximum.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, from the size it was given down to a floor, until the
 * text fits on one line of its width.
 */
public class AutoScaleTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8;
    /**
     * Pixel size that fitting starts from; every outside setTextSize updates it.
     */
    private float maxTextSize;
    private boolean refitting;
    private final Paint measurePaint = new Paint();

    public AutoScaleTextView(Context context) {
        super(context);
        init();
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    private void refitText(CharSequence text, int width) {
        // This is zero or less before layout, so the method returns and onSizeChanged refits once
        // a width arrives.
        int available = width - getPaddingLeft() - getPaddingRight();
        if (available <= 0 || text == null) return;
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float size = maxTextSize;
        // Copies the view's typeface and settings, so measuring leaves the shown size untouched
        // until the final set.
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        while (size > minSize && measurePaint.measureText(text.toString()) > available) {
            size -= 1;
            measurePaint.setTextSize(size);
        }
        refitting = true;
        // The loop can step below the floor (for example from 21.5 to 20.5 with a floor of 21),
        // and max restores the floor.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
        refitting = false;
    }

    /**
     * A size set from outside becomes the largest size, and the text is fitted again.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!refitting) {
            maxTextSize = getTextSize();
            refitText(getText(), getWidth());
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text, getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) refitText(getText(), w);
    }
}
