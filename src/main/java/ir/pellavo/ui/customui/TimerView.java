/*
 * FrameLayout that wraps the custom_timer layout, whose QuickTextView counter holds the time
 * shown. Writes go through setQuickText, while reads take the counter's current text as a string.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ir.pellavo.R;

public class TimerView extends FrameLayout {

    private QuickTextView counter;

    public TimerView(Context context) {
        super(context);
        init();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View view = inflate(getContext(), R.layout.custom_timer, null);
        counter = (QuickTextView) view.findViewById(R.id.custom_timer_counter);
        addView(view);
    }

    public String getCounterTime() {
        return counter.getText().toString();
    }

    /**
     * Exposes the counter view itself, so callers can style or animate it directly.
     */
    public QuickTextView getCounter() {
        return counter;
    }

    public void setCounterTime(String counterTime) {
        counter.setQuickText(counterTime);
    }
}
