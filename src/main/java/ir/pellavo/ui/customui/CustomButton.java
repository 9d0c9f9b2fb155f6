/*
 * Horizontal clickable layout that holds an icon-font glyph and a text label, both white and
 * centered. init builds the two TextViews in code, loads their fonts from assets and adds them,
 * the icon first with 4dp side margins. setIcon shows the glyph and hideIcon takes it out of the
 * layout. The background is either a drawable resource or a rounded shape in a solid color.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.pellavo.R;

/**
 * Button of an icon glyph from the icon font and a text beside it. The glyph is hidden until
 * setIcon gives one.
 */
public class CustomButton extends LinearLayout {
    private static final int CORNER_RADIUS_DIP = 8;
    /**
     * While it is GONE it takes no space, so the label alone is centered until setIcon runs.
     */
    private TextView icon;
    private TextView text;

    public CustomButton(Context context) {
        super(context);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The whole layout takes the presses, because neither child is made clickable.
        setClickable(true);

        icon = new TextView(getContext());
        icon.setTextColor(Color.WHITE);
        icon.setVisibility(GONE);
        text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        // A missing font leaves the default one; the glyph and text are still set.
        try {
            // Both fonts load inside one try, so if the icon font fails the label font is not
            // loaded either.
            icon.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getString(R.string.font_icon_fontawsome)));
            text.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getString(R.string.font_iransans)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 4dp turned into pixels for the current density and truncated to an int.
        int margin = dipToPx(getResources(), 4);
        iconParams.setMargins(margin, 0, margin, 0);
        addView(icon, iconParams);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String str) {
        text.setText(str);
    }

    /**
     * Resolves the resource here, so an unknown id throws Resources.NotFoundException.
     */
    public void setText(int resId) {
        text.setText(getContext().getString(resId));
    }

    /**
     * Takes the string resource of a glyph, for example R.string.icon_refresh, and shows it.
     */
    public void setIcon(int iconStringRes) {
        icon.setText(getContext().getString(iconStringRes));
        icon.setVisibility(VISIBLE);
    }

    public void hideIcon() {
        icon.setVisibility(GONE);
    }

    /**
     * This int overload is separate from View.setBackground(Drawable), which is the one
     * changeButtonColor calls.
     */
    public void setBackground(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    /**
     * Replaces the background with a rounded shape filled with the given color value (not a
     * resource id); resources give the screen density for the corners.
     */
    public void changeButtonColor(Resources resources, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radius is 8dp in pixels, for example 24 on a screen with density 3.0.
        shape.setCornerRadius(dipToPx(resources, CORNER_RADIUS_DIP));
        setBackground(shape);
    }

    private static int dipToPx(Resources resources, int dip) {
        // The cast truncates: 4dp at density 1.5 gives 6, and 8dp at 1.33 gives 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }
}
