/*
 * Draws one short string, centered, with a typeface loaded from assets, replacing TextView's
 * normal text drawing because onDraw does not call super. setQuickText measures the string; on the
 * first call it sizes the view to the text plus padding, and later calls only redraw inside that
 * first size. Failures in setup, measuring or drawing are caught and printed rather than thrown.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import ir.pellavo.R;

public class QuickTextView extends TextView {
    private String countText;

    private Rect textBounds;
    private TextPaint textPaint;
    private int initHeight;
    private int initWidth;

    /**
     * This constructor is used when the view is created in code, and it sets up the paint as
     * the others do.
     */
    public QuickTextView(Context context) {
        super(context);
        init(context);
    }

    public QuickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuickTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        try {
            // The typeface path comes from a string resource. If loading throws, textPaint stays
            // null, and setQuickText's exception is then caught there.
            Typeface font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_digital_clock));
            textPaint = new TextPaint();
            textPaint.setTypeface(font);
            textPaint.setStyle(Paint.Style.FILL);
            // Copies the color and size set on the view at construction, so later calls to
            // setTextColor or setTextSize do not reach this paint.
            textPaint.setColor(getTextColors().getDefaultColor());
            textPaint.setTextSize(getTextSize());
            textPaint.setAntiAlias(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setQuickText(String countText) {
        try {
            this.countText = countText;
            textBounds = new Rect();
            textPaint.getTextBounds(this.countText, 0, this.countText.length(), textBounds);

            // The size is fixed by the first string: bounds of 40x20 with 4 px padding on each
            // side give a 48x28 view, and longer strings later may be clipped.
            if (initWidth != 0 && initHeight != 0) {
                this.invalidate();
            } else {
                initHeight = textBounds.height() + getPaddingTop() + getPaddingBottom();
                initWidth = textBounds.width() + getPaddingLeft() + getPaddingRight();
                setHeight(initHeight);
                setWidth(initWidth);
                requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (countText != null)
                canvas.drawText(countText,
                        (this.getWidth() - textBounds.width()) / 2,
                        (this.getHeight() + textBounds.height()) / 2, textPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
