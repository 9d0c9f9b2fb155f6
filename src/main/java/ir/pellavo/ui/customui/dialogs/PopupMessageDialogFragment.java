/*
 * Shows a general message popup. init and the setters store the title, description, button labels,
 * backgrounds, icon and flags, which initViews applies once when the view is created. After layout
 * the popup either floats beside a loading spinner, keeping the returned animator for onDismiss to
 * cancel, or bounces in once. Each button dismisses and reports to the DialogButtonsClickListener,
 * the close button after a slide-out.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.model.db.AppInfo;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.util.AnimationHelper;

public class PopupMessageDialogFragment extends BaseDialog {

    private TextView desc;
    private View popupBalloon;
    private Object titleRes;
    private Object descriptionRes;
    private Object leftButtonTextResId;
    private Object rightButtonTextResId;
    private String popupIconText;
    /**
     * 0 keeps the layout's background; any other value is applied to that button as a drawable
     * resource.
     */
    private int rightButtonBackground = 0;
    private int leftButtonBackground = 0;
    private boolean showLoadingProgress;
    private boolean showCloseButton;
    /**
     * Compared with AppInfo.MessageType.message.value; a match hides the whole button row whatever
     * button texts were given.
     */
    private String messageType;

    private DialogButtonsClickListener listener;

    private View rootView;
    /**
     * Set only in loading mode and null otherwise, which onDismiss checks before cancelling.
     */
    private ObjectAnimator infiniteAnimation;

    public Object getTitleRes() {
        return titleRes;
    }

    public Object getDescriptionRes() {
        return descriptionRes;
    }

    public void setLeftButtonBackground(int leftButtonBackground) {
        this.leftButtonBackground = leftButtonBackground;
    }

    public void setRightButtonBackground(int rightButtonBackground) {
        this.rightButtonBackground = rightButtonBackground;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_popup_message, container);

        // When not attached, initViews is skipped and the bare layout is returned.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Posted so popupBalloon.getTop() is read after layout; before layout it would still be 0.
        rootView.post(() -> {
            try {
                if (showLoadingProgress)
                    infiniteAnimation = AnimationHelper.startFloatingAnimation(rootView, popupBalloon.getTop(), showLoadingProgress);
                else
                    YoYo.with(Techniques.BounceInUp).playOn(rootView);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        return rootView;
    }

    private void initViews(View view) {
        popupBalloon = view.findViewById(R.id.popup_balloon);

        ProgressView progressView = (ProgressView) view.findViewById(R.id.popup_loadingProgress_lowApi);
        TextView iconView = (TextView) view.findViewById(R.id.popup_icon);

        //Dialog Title
        String title = titleRes instanceof String ? (String) titleRes : getString((Integer) titleRes);
        // The title has no null check: a null titleRes fails when unboxed, so initViews stops here
        // and the later views stay as the layout leaves them.
        TextView popupTitle = (TextView) view.findViewById(R.id.popup_title);
        popupTitle.setText(title);

        //Dialog Description
        if (descriptionRes != null) {
            String description = descriptionRes instanceof String ? (String) descriptionRes : getString((Integer) descriptionRes);
            desc = (TextView) view.findViewById(R.id.popup_description);
            desc.setVisibility(View.VISIBLE);
            desc.setText(description);
        }

        //Right yes button
        TextView rightButtonView = (TextView) view.findViewById(R.id.popup_rightButton);
        if (rightButtonTextResId != null) {
            String rightButtonText = rightButtonTextResId instanceof String ? (String) rightButtonTextResId : getString((Integer) rightButtonTextResId);
            rightButtonView.setText(rightButtonText);

            if (rightButtonBackground != 0)
                rightButtonView.setBackgroundResource(rightButtonBackground);

            // The click animation plays first. Its callback dismisses and then calls
            // onRightButtonClick, and a failed dismiss is only logged so the listener still runs.
            rightButtonView.setOnClickListener(v -> {
                try {
                    AnimationHelper.clickAnimation(rightButtonView, () -> {
                        try {
                            dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (listener != null)
                            listener.onRightButtonClick();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } else
            rightButtonView.setVisibility(View.GONE);

        //Left No Button
        TextView leftButtonView = (TextView) view.findViewById(R.id.popup_leftButton);
        if (leftButtonTextResId != null) {
            String leftButtonText = leftButtonTextResId instanceof String ? (String) leftButtonTextResId : getString((Integer) leftButtonTextResId);
            leftButtonView.setText(leftButtonText);

            if (leftButtonBackground != 0)
                leftButtonView.setBackgroundResource(leftButtonBackground);

            leftButtonView.setOnClickListener(v -> {
                try {
                    // dismiss has no try of its own here, so a throw from it skips
                    // onLeftButtonClick.
                    AnimationHelper.clickAnimation(leftButtonView, () -> {
                        dismiss();
                        if (listener != null)
                            listener.onLeftButtonClick();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } else
            leftButtonView.setVisibility(View.GONE);

        //Dialog Icon
        if (!TextUtils.isEmpty(popupIconText))
            iconView.setText(popupIconText);
        else
            iconView.setText(getString(R.string.icon_cartooni_message));

        //Close popup Button
        final View closeButtonView = view.findViewById(R.id.popup_closeButton);
        if (showCloseButton) {
            closeButtonView.setOnClickListener(v -> {
                try {
                    // onCloseButtonClick fires as soon as the 350 ms slide-out starts, before
                    // dismiss runs in its end callback; isAdded guards against the fragment having
                    // gone by then.
                    AnimationHelper.clickAnimation(closeButtonView, () -> {
                        try {
                            YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        if (isAdded())
                                            dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).playOn(rootView);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (listener != null)
                            listener.onCloseButtonClick();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } else
            closeButtonView.setVisibility(View.GONE);

        // Loading mode swaps the icon for a running spinner and centres the title container both
        // ways.
        if (showLoadingProgress) {
            iconView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.start();

            RelativeLayout titleContainer = (RelativeLayout) view.findViewById(R.id.titleContainer);
            titleContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        //If type of message is just a message, then no button should be shown!
        if (messageType != null && messageType.equals(AppInfo.MessageType.message.value))
            view.findViewById(R.id.popup_buttonsContainer).setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // The floating animator is cancelled before the base dismissal and before the listener
            // is told.
            if (infiniteAnimation != null)
                infiniteAnimation.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDismiss(dialog);

        try {
            if (listener != null)
                listener.onDismissed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes effect only if called before the view is created, together with the icon and
     * background setters. Text arguments take a String or an Integer string resource id, and a
     * null button text hides that button.
     */
    public void init(String messageType,
                     Object titleRes,
                     Object descriptionRes,
                     Object leftButtonTextResId,
                     Object rightButtonTextResId,
                     boolean showCloseButton,
                     boolean showLoadingProgress,
                     DialogButtonsClickListener listener) {

        this.messageType = messageType;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.leftButtonTextResId = leftButtonTextResId;
        this.rightButtonTextResId = rightButtonTextResId;
        this.showCloseButton = showCloseButton;
        this.showLoadingProgress = showLoadingProgress;
        this.listener = listener;
    }

    /**
     * An empty or null icon falls back to R.string.icon_cartooni_message.
     */
    public void setPopupIcon(String icon) {
        this.popupIconText = icon;
    }

    /**
     * desc is assigned only when a description was given at creation, so otherwise this call
     * throws and the exception is only logged.
     */
    public void updateDescription(String description) {
        try {
            desc.setText(description);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
