/*
 * Shows a popup that counts down a wait time as hours, minutes and seconds and closes itself when
 * the count runs out. The caller passes texts, button background, seconds left, close-button flag
 * and listener to init before the view is created, because initView reads those fields to fill the
 * layout and then posts the first tick. The updateTimer runnable reposts itself on the shared
 * handler once a second. The close button, onDismiss, onPause and onDestroy all clear that
 * handler's queue, and each dismissal reaches onDismiss, which reports onDismissed to the
 * listener.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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

public class FriendRequestLimitDialog extends BaseDialog {

    private String title;
    private String description;
    private String buttonText;
    private int buttonBg;
    /**
     * Seconds left on the countdown; updateTimer decrements it in place after each display, so it
     * always holds the value for the next tick.
     */
    private long remainingSeconds;
    /**
     * Holds the pending timer tick; clearing its queue with a null token drops every queued tick
     * at once.
     */
    private Handler handler = new Handler();
    private boolean showCloseButton;
    private DialogButtonsClickListener dialogButtonsClickListener;
    private FrameLayout iconContainer;
    private LinearLayout popupContainer;
    private TextView txtSec;
    private TextView txtMin;
    private TextView txtHour;

    /**
     * The entry animation is posted to the root view so it runs after the view is attached, and
     * when BounceInUp ends the icon container gets its own bounce. Any exception during setup is
     * printed and the root view is still returned.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.dialog_friend_request_limit, container, false);
        try {
            if (getDialog() != null) {
                getDialog().setCanceledOnTouchOutside(true);
            }
            handler = new Handler();
            initView(rootView);
            rootView.post(() -> YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    bounceIconContainer();
                }
            }).playOn(rootView));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initView(final View rootView) {

        popupContainer = rootView.findViewById(R.id.popup_container);
        iconContainer = rootView.findViewById(R.id.popup_icon_container);

        if (!TextUtils.isEmpty(title)) {
            TextView titleTxt = rootView.findViewById(R.id.popup_title);
            titleTxt.setText(title);
        }

        if (!TextUtils.isEmpty(description)) {
            ((TextView) rootView.findViewById(R.id.popup_description)).setText(description);
        }

        final RelativeLayout buttonsContainer = rootView.findViewById(R.id.popup_buttonsContainer);
        final TextView buttonTxt = rootView.findViewById(R.id.popup_button_text);
        txtHour = rootView.findViewById(R.id.txtHour);
        txtMin = rootView.findViewById(R.id.txtMin);
        txtSec = rootView.findViewById(R.id.txtSec);

        // Zero or a negative value means no background was given, so the layout's own background
        // is kept.
        if (buttonBg > 0) {
            buttonsContainer.setBackgroundResource(buttonBg);
        }

        // With no button text the action button is hidden entirely; otherwise a tap plays the
        // click animation, reports onLeftButtonClick, and dismisses only while the fragment is
        // still attached.
        if (!TextUtils.isEmpty(buttonText)) {
            buttonTxt.setText(buttonText);
            buttonsContainer.setOnClickListener(v -> {
                try {
                    AnimationHelper.clickAnimation(buttonsContainer, () -> {
                        if (dialogButtonsClickListener != null) {
                            dialogButtonsClickListener.onLeftButtonClick();
                        }
                        if (isAdded()) {
                            dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            buttonsContainer.setVisibility(View.GONE);
        }

        final TextView closeBtn = rootView.findViewById(R.id.achievementPopup_closeButton);
        if (showCloseButton) {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(view -> {
                try {
                    // Disabling the button and clearing pending ticks first stops a second tap or
                    // the timer from starting another dismissal while the slide-out plays; the
                    // dialog is dismissed only when the animation ends.
                    closeBtn.setClickable(false);
                    handler.removeCallbacksAndMessages(null);
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(350)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override public void onAnimationEnd(Animator animation) {
                                    if (isAdded()) {
                                        try {
                                            dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .duration(600)
                            .playOn(rootView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            closeBtn.setVisibility(View.GONE);
        }

        // Posts the first tick without delay, so the time shows as soon as the views exist.
        handler.post(updateTimer);
    }

    // Shows the remaining time as hh:mm:ss and ticks once per second until it runs out
    private Runnable updateTimer = new Runnable() {
        public void run() {
            try {
                // A count already at zero or below, including one set that way through init,
                // dismisses at once without touching the text views.
                if (remainingSeconds <= 0) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Whole days are dropped before the hour is taken; for 3725 seconds this gives
                // hour 1, min 2 and sec 5, shown as 01:02:05 after zero padding and
                // FontUtils.toPersianNumber.
                long days = (remainingSeconds % 86400);
                long hour = (days / 3600);
                if(hour<10){
                    txtHour.setText(FontUtils.toPersianNumber("0"+String.valueOf(hour)));
                }
                else {
                    txtHour.setText(FontUtils.toPersianNumber(String.valueOf(hour)));
                }
                long min = (remainingSeconds % 3600) / 60;
                if(min>=10)
                    txtMin.setText(FontUtils.toPersianNumber(String.valueOf(min)));
                else
                    txtMin.setText(FontUtils.toPersianNumber("0"+String.valueOf(min)));
                long sec = (remainingSeconds % 60);
                if(sec>=10)
                    txtSec.setText(FontUtils.toPersianNumber(String.valueOf(sec)));
                else
                    txtSec.setText(FontUtils.toPersianNumber("0"+String.valueOf(sec)));
                // After a tick shows 00:00:01 the count reaches 0 and one more tick is posted;
                // that tick sees zero at the top and dismisses, so 00:00:00 is never displayed.
                remainingSeconds--;
                if (remainingSeconds >= 0) {
                    handler.postDelayed(updateTimer, 1000);
                } else {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reports onDismissed and then clears any queued tick, so no tick can run against a dismissed
     * dialog.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (dialogButtonsClickListener != null) {
                dialogButtonsClickListener.onDismissed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the screen stops the countdown and closes the dialog rather than keeping it paused.
     */
    @Override public void onPause() {
        super.onPause();
        try {
            handler.removeCallbacksAndMessages(null);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the settings read later by initView and updateTimer and returns this for chaining; it
     * must run before the view is created.
     */
    public FriendRequestLimitDialog init(final String title, final String description, final String buttonText, final int buttonBg, final long remainingSeconds,
            final boolean showCloseButton, final DialogButtonsClickListener dialogButtonsClickListener) {
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
        this.buttonBg = buttonBg;
        this.showCloseButton = showCloseButton;
        this.remainingSeconds = remainingSeconds;
        this.dialogButtonsClickListener = dialogButtonsClickListener;
        return this;
    }

    /**
     * The icon container is made visible only when BounceIn starts, so it is not seen before its
     * own bounce.
     */
    private void bounceIconContainer() {
        try {
            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator animation) {
                    try {
                        iconContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(iconContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
