// Stand-in for the lucky wheel library's LuckyWheelView (not served): draws its items as slots
// of a wheel under a pointer at the top, spins a number of rounds to land on a target slot, then
// reports that target.
package rubikstudio.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import rubikstudio.library.model.LuckyItem;

import java.util.ArrayList;
import java.util.List;

public class LuckyWheelView extends View {

    public interface LuckyRoundItemSelectedListener {
        void onLuckyRoundItemSelected(int index);
    }

    private static final long SPIN_MILLIS_PER_ROUND = 600;

    private final Paint slotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF wheelBounds = new RectF();
    private final RectF iconBounds = new RectF();
    private final Path pointer = new Path();
    private List<LuckyItem> items = new ArrayList<>();
    private LuckyRoundItemSelectedListener listener;
    private int rounds = 5;
    /** Clockwise turn of the wheel, in degrees. */
    private float rotation;
    private ValueAnimator spin;

    public LuckyWheelView(Context context) {
        super(context);
        init();
    }

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        rimPaint.setColor(0xFF222222);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);
    }

    public void setData(List<LuckyItem> items) {
        this.items = items;
        invalidate();
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setLuckyWheelTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * The colour of the rim around the slots and of the pointer.
     */
    public void setLuckyWheelBackgrouldDarkColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    /**
     * Full turns the wheel makes before it lands.
     */
    public void setRound(int rounds) {
        this.rounds = rounds;
    }

    /**
     * Spins to the slot at the 1-based index (0 lands on the first slot) and then reports the
     * index as given.
     */
    public void startLuckyWheelWithTargetIndex(final int index) {
        if (items.isEmpty())
            return;
        if (spin != null)
            spin.cancel();
        int slot = Math.max(0, Math.min(items.size(), index) - 1);
        float sweep = 360f / items.size();
        // The slot's middle, at (slot + 0.5) * sweep clockwise from the top, must come under the
        // pointer.
        float target = ((-(slot + 0.5f) * sweep - rotation) % 360 + 360) % 360;
        spin = ValueAnimator.ofFloat(rotation, rotation + rounds * 360 + target);
        spin.setDuration(Math.max(1, rounds) * SPIN_MILLIS_PER_ROUND);
        spin.setInterpolator(new DecelerateInterpolator());
        spin.addUpdateListener(animation -> {
            rotation = (Float) animation.getAnimatedValue() % 360;
            invalidate();
        });
        spin.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                spin = null;
                if (!cancelled && listener != null)
                    listener.onLuckyRoundItemSelected(index);
            }
        });
        spin.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - rimPaint.getStrokeWidth();
        if (radius <= 0 || items.isEmpty())
            return;
        wheelBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = 360f / items.size();
        for (int i = 0; i < items.size(); i++) {
            LuckyItem item = items.get(i);
            // Canvas angles start at the right; the first slot starts at the top.
            float start = -90 + rotation + i * sweep;
            slotPaint.setColor(item.color);
            canvas.drawArc(wheelBounds, start, sweep, true, slotPaint);

            canvas.save();
            canvas.rotate(start + sweep / 2 + 90, cx, cy);
            if (item.icon != null) {
                float half = radius * 0.14f;
                float iconY = cy - radius * 0.45f;
                iconBounds.set(cx - half, iconY - half, cx + half, iconY + half);
                canvas.drawBitmap(item.icon, null, iconBounds, null);
            }
            if (item.text != null) {
                textPaint.setTextSize(item.textSize);
                canvas.drawText(item.text, cx, cy - radius * 0.72f, textPaint);
            }
            canvas.restore();
        }
        canvas.drawCircle(cx, cy, radius, rimPaint);

        float size = rimPaint.getStrokeWidth();
        pointer.reset();
        pointer.moveTo(cx - size, cy - radius - size);
        pointer.lineTo(cx + size, cy - radius - size);
        pointer.lineTo(cx, cy - radius + 2 * size);
        pointer.close();
        Paint.Style style = rimPaint.getStyle();
        rimPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(pointer, rimPaint);
        rimPaint.setStyle(style);
    }
}
