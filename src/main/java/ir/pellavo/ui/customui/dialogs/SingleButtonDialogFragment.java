/*
 * Shows a dialog with a title, an optional description and icon, one action button and an optional
 * close button, all filled from values given to init() and the setters before the view is created.
 * onCreateView inflates the layout, fills it through initViews only while the fragment is
 * attached, and then plays a bounce-in animation once the view has been posted. The action button
 * runs a click animation, then reports onLeftButtonClick to the listener and dismisses. The close
 * button first slides the whole dialog down, then reports onCloseButtonClick and dismisses. Either
 * dismissal reaches onDismiss, which reports onDismissed to the same listener.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

public class SingleButtonDialogFragment extends BaseDialog {
    private String title;
    private String description;
    private String popupIcon;
    private String buttonText;
    private String buttonIcon;
    /**
     * Zero or less hides the button icon. A positive value shows the icon and writes the count
     * next to it.
     */
    private int buttonIconCount;
    /**
     * Zero keeps the button background from the layout. Any other value is used as a drawable
     * resource id for the button container.
     */
    private int buttonBackground = 0;
    private boolean showCloseButton = false;
    private DialogButtonsClickListener listener;
    private View rootView;

    /**
     * This value is read only in initViews, so it must be set before the view is created.
     */
    public void setButtonIconCount(int buttonIconCount) {
        this.buttonIconCount = buttonIconCount;
    }

    /**
     * An empty or null icon leaves the layout's default icon text in place when the count is
     * positive.
     */
    public void setButtonIcon(String buttonIcon) {
        this.buttonIcon = buttonIcon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.dialog_green_button, container);

        // initViews uses getString and getActivity, so it runs only while the fragment is
        // attached. Exceptions are only printed, so the dialog still appears, filled up to the
        // step that failed.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posting delays the bounce until the view is attached to a window.
        rootView.post(() -> {
            YoYo.with(Techniques.BounceInUp).playOn(rootView);
        });

        return rootView;

    }

    private void initViews(View rootView) {


        TextView titleTextView = (TextView) rootView.findViewById(R.id.popup_title);
        titleTextView.setText(title);

        // The description view is made visible only when there is text. A null or empty
        // description leaves it as the layout defines it.
        if (!TextUtils.isEmpty(description)) {
            TextView descTextView = (TextView) rootView.findViewById(R.id.popup_description);
            descTextView.setVisibility(View.VISIBLE);
            descTextView.setText(description);
        }

        if (!TextUtils.isEmpty(popupIcon)) {
            // Only the gift icon switches to the font-awesome asset typeface. Any other icon keeps
            // the layout's typeface.
            if (popupIcon.equals(getString(R.string.icon_gift)))
                ((TextView) rootView.findViewById(R.id.popup_icon)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
            ((TextView) rootView.findViewById(R.id.popup_icon)).setText(popupIcon);
        }

        ((TextView) rootView.findViewById(R.id.popup_button_text)).setText(buttonText);


        RelativeLayout buttonsContainer = (RelativeLayout) rootView.findViewById(R.id.popup_buttonsContainer);
        buttonsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The listener and dismiss() run inside the callback given to clickAnimation,
                    // not directly in onClick.
                    AnimationHelper.clickAnimation((buttonsContainer), () -> {
                        try {
                            // With no listener, the click only dismisses the dialog.
                            if (listener != null)
                                listener.onLeftButtonClick();
                            dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        TextView buttonIconView = (TextView) rootView.findViewById(R.id.popup_button_icon);
        TextView iconCountView = (TextView) rootView.findViewById(R.id.popup_icon_count);

        if (buttonIconCount > 0) {
            buttonIconView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(buttonIcon))
                buttonIconView.setText(buttonIcon);
            // The count is shown with Persian digits, so a count of 3 is passed through
            // FontUtils.toPersianNumber("3").
            iconCountView.setText(FontUtils.toPersianNumber(String.valueOf(buttonIconCount)));
        } else {
            buttonIconView.setVisibility(View.GONE);
        }

        if (buttonBackground != 0)
            buttonsContainer.setBackgroundResource(buttonBackground);

        View closeBtn = rootView.findViewById(R.id.popup_closeButton);

        if (showCloseButton) {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AnimationHelper.clickAnimation(closeBtn, () -> {
                            try {
                                // The dialog stays visible for the 350 ms slide-out. The listener
                                // is told and the dialog dismissed only in onAnimationEnd.
                                YoYo.with(Techniques.SlideOutDown)
                                        .duration(350)
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                try {
                                                    if (listener != null)
                                                        listener.onCloseButtonClick();
                                                    dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .playOn(rootView);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } else {
            closeBtn.setVisibility(View.GONE);
        }


    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismissed();
    }

    /**
     * This must be called before the fragment creates its view. It does not touch buttonIcon or
     * buttonIconCount, which have their own setters.
     */
    public void init(String title, String description, String popupIcon, String buttonText, int buttonBackground, boolean showCloseButton, DialogButtonsClickListener listener) {
        this.title = title;
        this.description = description;
        this.popupIcon = popupIcon;
        this.buttonText = buttonText;
        this.buttonBackground = buttonBackground;
        this.showCloseButton = showCloseButton;
        this.listener = listener;
    }
}
