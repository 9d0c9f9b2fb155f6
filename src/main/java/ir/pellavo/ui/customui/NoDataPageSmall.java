/*
 * Shows a compact empty-state strip with a title between two text icons, inflated from a layout
 * and added as its only child. The left icon acts as a back control: a click calls the registered
 * OnBackClickListener and then hides the strip unless autoHide was set to false. The other methods
 * set texts from strings or resource ids and recolor the inflated root.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.pellavo.R;

public class NoDataPageSmall extends FrameLayout {
    public static final int TEXT_LENGHT_LIMIT = 100;

    private TextView title;
    private TextView iconRight;
    private TextView iconLeft;
    /**
     * True by default, so a click on the left icon hides this strip after the listener is
     * notified.
     */
    private boolean autoHide = true;
    private OnBackClickListener onBackClickListener;

    private View rootLayout;

    public NoDataPageSmall(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(null);
        }
    }

    public NoDataPageSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public NoDataPageSmall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    private void init(AttributeSet attrs) {
        rootLayout = inflate(getContext(), R.layout.component_no_data_page_small, null);
        title = (TextView) rootLayout.findViewById(R.id.customNoDataPageSmall_title);
        iconLeft = (TextView) rootLayout.findViewById(R.id.customNoDataPageSmall_icon_left);
        iconRight = (TextView) rootLayout.findViewById(R.id.customNoDataPageSmall_icon_right);

        // A null listener is allowed, and the hide step still runs after it.
        iconLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackClickListener != null) {
                    onBackClickListener.onBackClick();
                }

                if (autoHide) {
                    setVisibility(GONE);
                }
            }
        });


        addView(rootLayout);
    }


    public void setIconRight(int res) {
        // Takes a string resource id, as setIconLeft and setText(int) do.
        iconRight.setText(res);
    }

    public void setIconLeft(int res) {
        iconLeft.setText(res);
    }

    public void setText(String s) {
        title.setText(s);
    }

    public void setText(int res) {
        title.setText(res);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors the inflated root, not this frame.
        rootLayout.setBackgroundColor(color);
    }

    public void setOnBackClickListener(OnBackClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public interface OnBackClickListener {
        void onBackClick();
    }
}
