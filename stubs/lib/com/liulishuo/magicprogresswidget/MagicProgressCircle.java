// Stand-in for the magic progress widget library's MagicProgressCircle (not served): a ring that
// fills clockwise from the top by its percent, 0 to 1.
package com.liulishuo.magicprogresswidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MagicProgressCircle extends View {

    private static final int RING_COLOR = 0xFF4CAF50;
    private static final int TRACK_COLOR = Color.LTGRAY;
    private static final float STROKE_WIDTH_DP = 4;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float percent;

    public MagicProgressCircle(Context context) {
        super(context);
        init();
    }

    public MagicProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's mpc_ XML attributes (percent, colours, stroke width) are not read here;
        // the constants above fix the look.
        init();
    }

    private void init() {
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{ringPaint, trackPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        // This ring is one flat colour, where the library's ring shades from its start colour to
        // its end colour.
        ringPaint.setColor(RING_COLOR);
        trackPaint.setColor(TRACK_COLOR);
    }

    public float getPercent() {
        return percent;
    }

    /**
     * Values outside 0 to 1 are clamped.
     */
    public void setPercent(float percent) {
        this.percent = Math.max(0, Math.min(1, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        if (percent > 0)
            canvas.drawArc(bounds, -90, 360 * percent, false, ringPaint);
    }
}
