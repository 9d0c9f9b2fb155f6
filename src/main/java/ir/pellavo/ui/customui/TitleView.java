/*
 * FrameLayout that inflates custom_title_view as its single child and keeps references to its
 * LinearLayout and TextView. setText passes a string on to that TextView.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.pellavo.R;

public class TitleView extends FrameLayout {
    LinearLayout Flayout;
    TextView textView;

    public TitleView(Context context) {
        super(context);
        init();
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public View getRootView() {
        return super.getRootView();
    }

    private void init() {
        View view = inflate(getContext(), R.layout.custom_title_view, null);

        // Both lookups search the inflated tree before it is added, so they work even before this
        // frame is attached.
        Flayout = (LinearLayout) view.findViewById(R.id.customTitleView_layout);
        textView = (TextView) view.findViewById(R.id.customTitleView_text);
        addView(view);
    }

    public void setText(String str) {
        textView.setText(str);
    }


}
