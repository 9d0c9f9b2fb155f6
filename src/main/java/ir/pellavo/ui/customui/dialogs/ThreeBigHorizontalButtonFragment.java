/*
 * Shows a dialog with an optional title, an optional description, up to three stacked text buttons
 * and an optional close button; a button is hidden when its text is null or empty. Call init and
 * the background and dismiss setters before the view is created, because onCreateView reads those
 * fields once through initViews. Each button click goes through AnimationHelper.clickAnimation,
 * then calls the matching ThreeButtonClickListener method and, when dismissDialog is true,
 * dismisses the dialog. onDismiss passes every dismissal on to the listener.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.customui.Listeners.ThreeButtonClickListener;
import ir.pellavo.util.AnimationHelper;

public class ThreeBigHorizontalButtonFragment extends BaseDialog {
    private String title;
    private String description;
    private String topTextButton;
    private boolean showCloseButton;
    private ThreeButtonClickListener listener;
    private String downButtonText;
    private String midButtonText;
    /**
     * These are drawable resource ids. 0 keeps the layout's own background, so only a nonzero id
     * is applied to its button.
     */
    private int downButtonBackground = 0;
    private int topButtonBackground = 0;
    private int middleButtonBackground = 0;
    private View rootView;
    /**
     * When true, any of the three buttons dismisses the dialog after the listener is notified. The
     * close button dismisses whatever this is set to.
     */
    private boolean dismissDialog = true;
    /**
     * Counts the buttons that initViews gives non-empty text, and that count picks the bottom
     * padding of the description.
     */
    private int buttonCount = 0;

    public void setDownButtonBackground(int downButtonBackground) {
        this.downButtonBackground = downButtonBackground;
    }

    public void setTopButtonBackground(int topButtonBackground) {
        this.topButtonBackground = topButtonBackground;
    }

    public void setMiddleButtonBackground(int middleButtonBackground) {
        this.middleButtonBackground = middleButtonBackground;
    }

    public void setDismissDialog(boolean dismissDialog) {
        this.dismissDialog = dismissDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_three_button, container);
        // initViews uses getResources, so it runs only while the fragment is added. Any exception
        // it throws is printed, and the bare layout is still returned.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posting runs the BounceInUp entrance on a later turn of the UI thread's queue, not
        // during inflation.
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

        TextView downButton = rootView.findViewById(R.id.popup_downButton);
        // A null or empty text hides the button and leaves it out of buttonCount. Its click
        // listener is still set below.
        if (TextUtils.isEmpty(downButtonText))
            downButton.setVisibility(View.GONE);
        else {
            downButton.setText(downButtonText);
            buttonCount++;
        }
        if (downButtonBackground != 0)
            downButton.setBackgroundResource(downButtonBackground);
        // The listener is called before the dismiss, so it is notified even when the fragment is
        // no longer added and dismiss is skipped.
        downButton.setOnClickListener(v -> {
            AnimationHelper.clickAnimation(downButton, () -> {
                if (listener != null) listener.onDownButtonClick();
                if (dismissDialog && isAdded())
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            });
        });

        TextView midButton = rootView.findViewById(R.id.popup_midButton);
        if (TextUtils.isEmpty(midButtonText)) {
            midButton.setVisibility(View.GONE);
        } else {
            midButton.setText(midButtonText);
            buttonCount++;
        }
        if (middleButtonBackground != 0)
            midButton.setBackgroundResource(middleButtonBackground);
        midButton.setOnClickListener(v -> {
            AnimationHelper.clickAnimation(midButton, () -> {
                if (listener != null) listener.onMidButtonClick();
                if (dismissDialog && isAdded())
                    this.dismiss();
            });

        });

        TextView topButton = rootView.findViewById(R.id.popup_topButton);
        if (TextUtils.isEmpty(topTextButton))
            topButton.setVisibility(View.GONE);
        else {
            topButton.setText(topTextButton);
            buttonCount++;
        }
        if (topButtonBackground != 0)
            topButton.setBackgroundResource(topButtonBackground);
        topButton.setOnClickListener(v -> {
            AnimationHelper.clickAnimation(topButton, () -> {
                if (listener != null) listener.onTopButtonClick();
                if (dismissDialog && isAdded())
                    this.dismiss();
            });

        });

        // leave room below the description for the visible buttons
        if (buttonCount == 3) {
            // Example: if only the top and bottom buttons have text, buttonCount is 2 and 85 goes
            // to GeneralHelper.dipToPx. Zero or one visible button both get 25.
            txtDescription.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(), 145));
        } else if (buttonCount == 2) {
            txtDescription.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(), 85));

        } else {
            txtDescription.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(), 25));
        }
        if (showCloseButton)
            rootView.findViewById(R.id.popup_closeButton).setOnClickListener(v -> {
                // onClose is called right away, while dismiss waits for the 350 ms SlideOutDown to
                // end. The dismiss is skipped if the fragment was detached in the meantime.
                YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isAdded())
                            dismiss();
                    }
                }).

                        playOn(rootView);
                if (listener != null)
                    listener.onClose();
            });
        else
            rootView.findViewById(R.id.popup_closeButton).setVisibility(View.GONE);

    }

    /**
     * This runs for every dismissal, so a button or close callback can be followed by onDismiss on
     * the same listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismiss();
    }


    /**
     * Only stores the values, and nothing is drawn until onCreateView, so call it before the
     * dialog is shown. Any text may be null or empty to hide that part, and onClick may be null.
     */
    public void init(String title, String description, String topTextButton, String midButtonText, String downButtonText, boolean showCloseButton, ThreeButtonClickListener onClick) {
        this.listener = onClick;
        this.title = title;
        this.description = description;
        this.topTextButton = topTextButton;
        this.midButtonText = midButtonText;
        this.showCloseButton = showCloseButton;
        this.downButtonText = downButtonText;
    }
}
