/*
 * Counts down whole seconds on the main thread through one Handler and one Runnable. start fixes
 * an end time on the elapsed-realtime clock. Each tick works out the seconds left from that end
 * time, shows them, and posts itself for the next second boundary until zero. setBaseTime, start
 * and detaching all remove the pending tick first, so two ticks are never queued at once.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

import ir.pellavo.R;

/**
 * Countdown shown as hours:minutes:seconds in the digital clock font. setBaseTime sets the
 * seconds left and shows them; start counts them down once a second until zero. The time left
 * is worked out from the clock, so late ticks do not make it drift.
 */
public class DigitalTimer extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int remainingSeconds;
    /**
     * The elapsedRealtime value at which the count reaches zero; only start sets it.
     */
    private long endTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.elapsedRealtime();
            // Rounds up, so 1.2 s left shows 2 and 0 appears only at the very end.
            remainingSeconds = left <= 0 ? 0 : (int) ((left + 999) / 1000);
            showTime();
            if (remainingSeconds > 0) {
                // Wakes up at the next whole second.
                handler.postDelayed(this, left - (remainingSeconds - 1) * 1000L);
            }
        }
    };

    public DigitalTimer(Context context) {
        super(context);
        init(context);
    }

    public DigitalTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DigitalTimer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_digital_clock)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any running countdown and shows the given number of seconds.
     */
    public void setBaseTime(int remainingSeconds) {
        handler.removeCallbacks(tick);
        // A negative value shows 00:00:00 and leaves start with nothing to post.
        this.remainingSeconds = Math.max(0, remainingSeconds);
        showTime();
    }

    public void start() {
        handler.removeCallbacks(tick);
        endTime = SystemClock.elapsedRealtime() + remainingSeconds * 1000L;
        if (remainingSeconds > 0) {
            // The first tick comes after a full second; for example 90 shows 00:01:30, then
            // 00:01:29 one second later.
            handler.postDelayed(tick, 1000);
        }
    }

    private void showTime() {
        // Hours have no cap, so 360000 s shows 100:00:00.
        int hours = remainingSeconds / 3600;
        int minutes = (remainingSeconds % 3600) / 60;
        int seconds = remainingSeconds % 60;
        setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
