/*
 * Provides an empty-state panel that inflates a title, an icon, a count badge and two buttons from
 * a layout and adds them as its single child. init wires up the views and applies the title and
 * button text from XML attributes. It also makes the main button call the registered listener and
 * then hide the whole panel, unless autoHide was turned off. The remaining methods pass styling,
 * text and visibility on to the child views. Two looping pulse animations repeat on the icon
 * container or on any given view.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;

public class NoDataPage extends FrameLayout {
    public static final int TEXT_LENGHT_LIMIT = 100;
    private TextView title;
    private TextView icon;
    private TextView iconCount;
    private CustomButton button;
    private CustomButton secondButton;
    private RelativeLayout iconContainer;
    /**
     * True by default, so a click on the main button sets this page to GONE after the listener
     * runs.
     */
    private boolean autoHide = true;

    private View.OnClickListener onClickListener;

    /**
     * Styling and background calls target this inflated child rather than this FrameLayout.
     */
    private View rootLayout;

    public NoDataPage(Context context) {
        super(context);
        // In the layout editor init is skipped, so no children are inflated and every child view
        // field stays null.
        if (!isInEditMode()) {
            init(null);
        }
    }

    public NoDataPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public NoDataPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    private void init(AttributeSet attrs) {
        // A null root drops the layout root's layout_ attributes. The later addView then gives the
        // root this FrameLayout's default params.
        rootLayout = inflate(getContext(), R.layout.component_no_data_page, null);
        title = (TextView) rootLayout.findViewById(R.id.customNoDataPage_title);
        button = (CustomButton) rootLayout.findViewById(R.id.customNoDataPage_button);
        secondButton = (CustomButton) rootLayout.findViewById(R.id.customNoDataPage_second_button);
        icon = (TextView) rootLayout.findViewById(R.id.customNoDataPage_icon);
        iconCount = (TextView) rootLayout.findViewById(R.id.customNoDataPage_icon_count);
        iconContainer = (RelativeLayout) rootLayout.findViewById(R.id.customNoDataPage_icon_container);

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomNoDataPage);
            // index 0: title text, index 1: button text
            String text = typedArray.getString(0);
            // A missing title attribute keeps the layout's text. The button text is set even when
            // its attribute is absent.
            if (text != null) {
                title.setText(text);
            }
            button.setText(typedArray.getString(1));
        }

        // The stored listener is read on every click, so replacing it later takes effect at once.
        // A null listener still lets the autoHide step run.
        button.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }

            if (autoHide) {
                setVisibility(GONE);
            }
        });


        addView(rootLayout);
    }


    public void setButtonBackground(int res) {
        button.setBackground(res);
    }

    public void setButtonBackgroundColor(Resources resources, int colorId) {
        button.changeButtonColor(resources, colorId);
    }

    public void setSecondButtonBackgroundColor(Resources resources, int colorId) {
        secondButton.changeButtonColor(resources, colorId);
    }

    public void setIcon(int res) {
        // The icon is drawn as text: this string resource is rendered in whatever typeface
        // setIconTypeface set.
        icon.setText(getContext().getString(res));
    }

    public void setText(String s) {
        title.setText(s);
    }

    public void setText(int res) {
        title.setText(getContext().getString(res));
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
    }

    public void setIconColor(int color) {
        icon.setTextColor(color);
    }

    public void setButtonText(String buttonTxt) {
        button.setText(buttonTxt);
    }

    public void showButton() {
        button.setVisibility(View.VISIBLE);
    }

    public void hideButton() {
        button.setVisibility(View.GONE);
    }

    public void setIconSize(int iconSize) {
        // The size is in density-independent pixels, so 48 gives 48dp on any screen. setTitleSize
        // uses the same unit.
        icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iconSize);
    }

    public void setTitleSize(int titleSize) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
    }

    public void setButtonSize(int width, int height) {
        // Width and height are pixel values or the MATCH_PARENT/WRAP_CONTENT constants. The new
        // params replace any margins or weight the layout gave the button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        button.setLayoutParams(params);
    }

    public void hideCustomButtonIcon() {
        button.hideIcon();
    }

    public void setIconClickListener(OnClickListener onClickListener) {
        icon.setOnClickListener(onClickListener);
    }

    public void setButtonClickListener(OnClickListener onClickListener) {
        // Stored rather than set on the button, so init's click handler can run it and then apply
        // autoHide.
        this.onClickListener = onClickListener;
    }

    public CustomButton getButton() {
        return button;
    }

    public void setBackgroundColorWhite() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void setBackgroundColor(int color) {
        // Sends the color to the inflated root, leaving this frame's own background unchanged.
        rootLayout.setBackgroundColor(color);
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void setIconTypeface(Typeface typefaceFor) {
        icon.setTypeface(typefaceFor);
    }

    public void setIconCountVisible() {
        iconCount.setVisibility(View.VISIBLE);
    }

    public void setPulseAnimation() {
        // Repeats itself because each finished pulse starts the next. Each cycle is a 1500 ms
        // pause followed by a 500 ms pulse on iconContainer, so one pulse every 2 s.
        YoYo.with(Techniques.Pulse).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setPulseAnimation();
            }
        }).delay(1500).duration(500).playOn(iconContainer);
    }

    public void showSecondButton() {
        secondButton.setVisibility(View.VISIBLE);
    }

    public void hideSecondButton() {
        secondButton.setVisibility(View.GONE);
    }

    public void setSecondButtonBackgroung(int res) {
        secondButton.setBackground(res);
    }

    public void setSecondOnClicklistener(OnClickListener clickListener) {
        // Set directly on the second button, so unlike the main button it never triggers autoHide.
        secondButton.setOnClickListener(clickListener);
    }

    public void hideSecondCustomButtonIcon() {
        secondButton.hideIcon();
    }

    public void setSecondButtonText(String txt) {
        secondButton.setText(txt);
    }


    public void setPulseAnimation(final View view) {
        if (view == null) {
            return;
        }
        // Posted so the run happens after the view's pending layout, when getWidth and getHeight
        // hold real sizes.
        view.post(() -> {
            try {
                YoYo.with(Techniques.Pulse).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Chains the next cycle through another post, so the pulse repeats every 2
                        // s.
                        setPulseAnimation(view);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            // Centers the pivot so the pulse scales evenly around the middle. The
                            // halves use integer division, so a width of 101 gives a pivot of 50.
                            view.setPivotX(view.getWidth() / 2);
                            view.setPivotY(view.getHeight() / 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }).delay(1500).duration(500).playOn(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

}
