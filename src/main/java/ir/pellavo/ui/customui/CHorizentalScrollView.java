/*
 * A HorizontalScrollView whose scrolling can be switched off, and which reports two events to
 * optional listeners. One event is hitting a horizontal bound during an overscroll; the other is
 * every change of the horizontal scroll offset. While scrolling is disabled, the view neither
 * intercepts touches from its children nor accepts a new gesture itself.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CHorizentalScrollView extends HorizontalScrollView {

    ScrollClampedListener scrollClampedListener;
    ScrollLeftListener scrollLeftListener;
    /**
     * Defaults to true. setScrollingEnabled toggles it, and both touch handlers read it.
     */
    boolean scrollable = true;

    public CHorizentalScrollView(Context context) {
        super(context);

    }

    public CHorizentalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CHorizentalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // clampedX is true when the requested scroll went past the left or right bound. Only that
        // case notifies the clamp listener.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (scrollClampedListener != null) {
            if (clampedX) {
                scrollClampedListener.clampedX();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only the new horizontal offset l is passed on. The vertical and previous offsets are
        // ignored.
        if (scrollLeftListener != null) {
            scrollLeftListener.onScrollLeft(l);
        }
    }

    public void setScrollClampedListener(
            ScrollClampedListener scrollClampedListener) {
        this.scrollClampedListener = scrollClampedListener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false for ACTION_DOWN means the view does not take the gesture, so the later
        // events of that gesture are not delivered to it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // if we can scroll pass the event to the superclass
            if (scrollable) return super.onTouchEvent(ev);
            // only continue to handle the touch event if scrolling enabled
            return scrollable;
        }
        // Events after the down event are handled normally, even if scrolling was disabled in the
        // middle of the gesture.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        if (!scrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollable = enabled;
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    public interface ScrollClampedListener {
        public void clampedX();
    }

    public interface ScrollLeftListener {
        public void onScrollLeft(int scrollx);
    }

    public void setScrollLeftListener(
            ScrollLeftListener scrollLeftListener
    ) {
        this.scrollLeftListener = scrollLeftListener;
    }

}
