/*
 * Shows a dialog with an optional title, description and icon text, a bottom button that is always
 * visible, an optional top button and a close button. When no text is set, the bottom button shows
 * the go_to_app string and the top button shows go_to_support. A positive coin count adds a count
 * badge to the bottom button. init and the setters only store values that initViews reads once
 * during onCreateView, so call them before the view is created. Clicks go through
 * AnimationHelper.clickAnimation to the DialogHorizontalButtonClickListener, and onDismiss reports
 * every dismissal.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.customui.Listeners.DialogHorizontalButtonClickListener;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

public class TwoBigHorizontalButtonDialogFragment extends BaseDialog {
    private String title;
    private String description;
    private boolean showTopButton;
    private DialogHorizontalButtonClickListener listener;
    private String downButtonText;
    /**
     * These are drawable ids, and 0 keeps the layout's background. The bottom one is applied to
     * the whole popup_down_button container, not only its label.
     */
    private int downButtonBackground = 0;
    private int topButtonBackground = 0;
    private View rootView;
    private boolean dismissDialog = true;
    private String topButtonText;
    private String icon;
    /**
     * Only a value above 0 shows the badge. 0 or a negative value leaves it as the layout has it.
     */
    private int coinCount = 0;

    public void setDownButtonBackground(int downButtonBackground) {
        this.downButtonBackground = downButtonBackground;
    }

    public void setTopButtonBackground(int topButtonBackground) {
        this.topButtonBackground = topButtonBackground;
    }

    public void setTopButtonText(String topButtonText) {
        this.topButtonText = topButtonText;
    }

    public void setDismissDialog(boolean dismissDialog) {
        this.dismissDialog = dismissDialog;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_two_button, container);
        // initViews calls getString and getResources, so it is skipped when the fragment is not
        // added. Any exception is printed, and the layout is still returned.
        if (isAdded())
            try {
                initViews(rootView);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        rootView.post(() -> YoYo.with(Techniques.BounceInUp).playOn(rootView
        ));
        return rootView;
    }

    private void initViews(View rootView) {
        if (TextUtils.isEmpty(title))
            ((TextView) rootView.findViewById(R.id.popup_title)).setVisibility(View.GONE);
        else
            ((TextView) rootView.findViewById(R.id.popup_title)).setText(title);
        TextView txtDescription = rootView.findViewById(R.id.popup_description);
        if (TextUtils.isEmpty(description))
            txtDescription.setVisibility(View.GONE);
        else
            txtDescription.setText(description);

        // An empty icon keeps whatever text the layout gives popup_icon.
        if (!TextUtils.isEmpty(icon))
            ((TextView) rootView.findViewById(R.id.popup_icon)).setText(icon);
        LinearLayout downLay = rootView.findViewById(R.id.popup_down_button);
        TextView downTxt = rootView.findViewById(R.id.popup_resetBtn);
        // Unlike the three-button dialog, an empty text here does not hide the button. The button
        // shows the default label instead.
        if (TextUtils.isEmpty(downButtonText))
            downTxt.setText(getString(R.string.go_to_app));
        else
            downTxt.setText(downButtonText);

        if (downButtonBackground != 0)
            downLay.setBackgroundResource(downButtonBackground);
        if (coinCount > 0) {
            rootView.findViewById(R.id.popup_button_icon).setVisibility(View.VISIBLE);
            TextView txtCount = rootView.findViewById(R.id.popup_icon_count);
            txtCount.setText(FontUtils.toPersianNumber(String.valueOf(coinCount)));
            txtCount.setVisibility(View.VISIBLE);
        }
        // The whole container takes the click, so the label and badge act as one button. The
        // listener runs before the optional dismiss.
        downLay.setOnClickListener(v -> {
            AnimationHelper.clickAnimation(downLay, () -> {
                if (listener != null) listener.onDownButtonClick();
                if (dismissDialog && isAdded())
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            });
        });

        TextView topButton = rootView.findViewById(R.id.popup_supportBtn);
        if (!TextUtils.isEmpty(topButtonText))
            topButton.setText(topButtonText);
        else
            topButton.setText(getString(R.string.go_to_support));

        if (topButtonBackground != 0)
            topButton.setBackgroundResource(topButtonBackground);
        // The click listener is set even when showTopButton hides this button.
        topButton.setOnClickListener(v -> {
            AnimationHelper.clickAnimation(topButton, () -> {
                if (listener != null) listener.onTopButtonClick();
                if (dismissDialog && isAdded())
                    this.dismiss();
            });

        });
        // The bottom padding of the description leaves room for the buttons: 85 goes to
        // GeneralHelper.dipToPx when the top button is shown, and 25 when only the bottom button
        // shows.
        if (showTopButton) {
            topButton.setVisibility(View.VISIBLE);
            txtDescription.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(), 85));

        } else {
            topButton.setVisibility(View.GONE);
            txtDescription.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(), 25));
        }
        // Unlike the other two buttons, the close button ignores dismissDialog. onCloseButtonClick
        // fires at once, and the dialog dismisses after the 350 ms slide-out if it is still added.
        rootView.findViewById(R.id.popup_closeButton).setOnClickListener(v -> {
            YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded())
                        dismiss();
                }
            }).

                    playOn(rootView);
            if (listener != null)
                listener.onCloseButtonClick();
        });

    }

    /**
     * This reports every dismissal, so a click or close callback can be followed by onDismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismissed();
    }

    /**
     * The top button text, the backgrounds, the icon and the coin count come only from the
     * setters. onClick may be null.
     */
    public void init(String title, String description, String downButtonText, boolean showTopButton, DialogHorizontalButtonClickListener onClick) {
        this.listener = onClick;
        this.title = title;
        this.description = description;
        this.showTopButton = showTopButton;
        this.downButtonText = downButtonText;
    }
}
