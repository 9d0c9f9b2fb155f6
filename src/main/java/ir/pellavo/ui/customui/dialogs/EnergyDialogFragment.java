/*
 * Shows an energy-limit popup that counts down the seconds until energy refills and animates a
 * draining energy icon. The caller configures it through init before it is shown. onCreateView
 * then inflates the layout, wires the optional purchase and close buttons in initView, and starts
 * the once-a-second updateTimer runnable on the shared handler. After the entry bounce,
 * bounceEnergyContainer, animateEnergy and setEnergyInfiniteAnimation run in that chain, and the
 * last one stores the looping animator in energyAnimator. onDismiss, onPause and onDestroy all
 * clear the handler's callbacks so the countdown stops, and onDismiss also cancels the looping
 * animator.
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import ir.pellavo.R;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

public class EnergyDialogFragment extends BaseDialog {

    /**
     * Runs the updateTimer ticks. Calling removeCallbacksAndMessages(null) on it is how the close
     * button and the lifecycle callbacks stop the countdown.
     */
    private Handler handler = new Handler();


    private LinearLayout popupContainer;
    private FrameLayout energyContainer;
    private TextView energyIconEmpty;
    private TextView energyIconFull;
    private View energyStrokFull;

    private String description;
    private boolean showCloseButton;
    private String buttonText;
    /**
     * Coin price shown on the button; only values above zero show the count and the coin icon.
     */
    private int cost;
    /**
     * Seconds left until the refill. updateTimer reads and decrements it on every tick, so after
     * the first tick it no longer holds the value passed to init.
     */
    private long remainingSeconds;
    /**
     * Full refill period in seconds, used as the denominator of the progress bar percentage.
     */
    private long totalTime;
    private TextView txtHour, txtMin, txtSec;
    private ProgressBar percentProgress;
    private DialogButtonsClickListener dialogButtonsClickListener;
    /**
     * Set only once the looping icon animation starts, so it stays null if the dialog closes
     * earlier; onDismiss cancels it when it is present.
     */
    private ValueAnimator energyAnimator;
    /**
     * Inflates the layout, builds the views from the fields set in init and plays a bounce-in
     * entry. Any exception during setup is printed, and the inflated view is still returned.
     */
    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.dialog_energy, container, false);
        try {
            if (getDialog() != null)
                getDialog().setCanceledOnTouchOutside(true);
            handler = new Handler();
            initView(view);
            // Posted to the view's queue so the entry animation runs after this method has
            // returned the view. Its end starts the container bounce, which in turn drives the
            // icon animations.
            view.post(() -> YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bounceEnergyContainer();
                }
            }).playOn(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Binds the views and applies the init configuration. It must run after init, because the
     * button and close-button visibility depend on buttonText, cost and showCloseButton.
     */
    private void initView(View view) {
        popupContainer = (LinearLayout) view.findViewById(R.id.popup_container);
        energyContainer = (FrameLayout) view.findViewById(R.id.energy_container);
        energyIconEmpty = (TextView) view.findViewById(R.id.energy_icon_empty);
        energyIconFull = (TextView) view.findViewById(R.id.energy_icon_full);
        energyStrokFull = view.findViewById(R.id.energy_strok_full);

        final TextView popupTitle = (TextView) view.findViewById(R.id.popup_title);
        popupTitle.setText(getString(R.string.user_energy_limit_dialog_title));

        final TextView popupDescription = (TextView) view.findViewById(R.id.popup_description);
        popupDescription.setText(getString(R.string.user_energy_limit_dialog_desc));

        final RelativeLayout buttonsContainer = (RelativeLayout) view.findViewById(R.id.popup_buttonsContainer);
        final TextView buttonIcon = (TextView) view.findViewById(R.id.popup_button_icon);
        final TextView buttonCount = (TextView) view.findViewById(R.id.popup_button_count);
        final TextView buttonText = (TextView) view.findViewById(R.id.popup_button_text);

        txtHour = (TextView) view.findViewById(R.id.txtHour);
        txtMin = (TextView) view.findViewById(R.id.txtMin);
        txtSec = (TextView) view.findViewById(R.id.txtSec);

        percentProgress = (ProgressBar) view.findViewById(R.id.popup_PercentProgressBar);


        // With no button text the whole button area is hidden, so a cost alone never shows a
        // purchase button.
        if (!TextUtils.isEmpty(this.buttonText)) {
            buttonText.setText(this.buttonText);
            if (cost > 0) {
                buttonCount.setText(FontUtils.toPersianNumber(String.valueOf(cost)));
                buttonCount.setVisibility(View.VISIBLE);
                buttonIcon.setText(getString(R.string.icon_cartooni_coins));
                buttonIcon.setVisibility(View.VISIBLE);
            }
            // The listener's onLeftButtonClick runs only after the click animation finishes; the
            // dialog then closes if it is still attached.
            buttonsContainer.setOnClickListener(v -> {
                try {
                    AnimationHelper.clickAnimation(buttonsContainer, () -> {
                        if (dialogButtonsClickListener != null)
                            dialogButtonsClickListener.onLeftButtonClick();
                        if (isAdded())
                            dismiss();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            buttonsContainer.setVisibility(View.GONE);
        }
        final TextView closeButton = (TextView) view.findViewById(R.id.achievementPopup_closeButton);
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> {
                try {
                    // Disabling the button and clearing the handler first keeps a second tap from
                    // starting another exit, and stops the countdown from dismissing during the
                    // slide.
                    closeButton.setClickable(false);
                    handler.removeCallbacksAndMessages(null);

                    YoYo.with(Techniques.SlideOutDown)
                            .duration(350)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The check avoids dismissing after the fragment has been
                                    // detached during the slide.
                                    if (isAdded()) {
                                        try {
                                            dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .duration(350 + 250)
                            .playOn(view);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        } else {
            closeButton.setVisibility(View.GONE);
        }
        // The first tick runs right away, so the time fields are filled before the first second
        // passes.
        handler.post(updateTimer);
    }

    /**
     * Notifies the listener, stops the countdown and cancels the looping animation. Each step has
     * its own try, so a failure in one does not skip the others.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (dialogButtonsClickListener != null)
                dialogButtonsClickListener.onDismissed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (energyAnimator != null)
                energyAnimator.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaving the screen closes the dialog, so the countdown is not left waiting while the
     * activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            handler.removeCallbacksAndMessages(null);
            dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the timer and dismisses again. The exception handler keeps a failure here from
     * propagating out of the lifecycle callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
            dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the configuration read by initView and updateTimer and returns this so the call can
     * be chained. Call it before the view is created, because initView reads these fields only
     * once.
     */
    public EnergyDialogFragment init(String description, String buttonText, int cost, long remainingSeconds, long totalTime, boolean showCloseButton, DialogButtonsClickListener listener) {
        this.description = description;
        this.buttonText = buttonText;
        this.cost = cost;
        this.showCloseButton = showCloseButton;
        this.remainingSeconds = remainingSeconds;
        this.totalTime = totalTime;
        this.dialogButtonsClickListener = listener;
        return this;
    }

    /**
     * Posted on the container so the full icon's height is read after layout has measured it. The
     * icon first drains to 10% of that height over 1.5 s while the stroke flashes, then hands over
     * to the endless loop.
     */
    private void animateEnergy() {
        energyContainer.post(() -> {
                    // Captured once and passed on, so the loop scales from the original height
                    // rather than the already shrunk one. For example, with 200 px the drain ends
                    // at 20 px and the loop moves between 20 and 120 px.
                    final int fullHeightIcon = energyIconFull.getHeight();
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0.1f);
                    valueAnimator.addUpdateListener(valueAnimator1 -> {
                        // Sets the layout height directly and requests a layout, so the filled
                        // part visibly shrinks on each frame.
                        energyIconFull.getLayoutParams().height = (int) (fullHeightIcon * (float) valueAnimator1.getAnimatedValue());
                        energyIconFull.requestLayout();
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setEnergyInfiniteAnimation(fullHeightIcon);
                        }
                    });
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.setDuration(1500).start();

                    // Two 600 ms flashes of the stroke are chained through end listeners, then a
                    // 300 ms fade hides it. That is 1.5 s in total, the same length as the drain.
                    YoYo.with(Techniques.Flash).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            YoYo.with(Techniques.Flash).withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    YoYo.with(Techniques.FadeOut)
                                            .duration(300)
                                            .playOn(energyStrokFull);
                                }
                            }).duration(600).playOn(energyStrokFull);
                        }
                    }).duration(600).playOn(energyStrokFull);


                }
        );
    }

    /**
     * Plays after the popup's entry bounce and calls animateEnergy when it ends, so the drain
     * begins only once the container is fully shown.
     */
    private void bounceEnergyContainer() {
        YoYo.with(Techniques.BounceIn)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Made visible only when the bounce starts, so the container does not
                        // appear before its animation.
                        energyContainer.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateEnergy();
                    }
                })
                .duration(500)
                .playOn(energyContainer);
    }


    /**
     * Loops every 3 s: the icon rises from 10% to 60% of the given height, holds, then falls back.
     * RESTART begins each cycle at the start value again.
     */
    private void setEnergyInfiniteAnimation(final int fullHeight) {
        energyContainer.post(() -> {
            final ValueAnimator valueAnimator =
                    ValueAnimator.ofFloat(0.1f, 0.6f, 0.6f, 0.1f);
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                energyIconFull.getLayoutParams().height = (int) (fullHeight * (float) valueAnimator1.getAnimatedValue());
                energyIconFull.requestLayout();
            });
            // Kept in a field so onDismiss can stop the infinite repeat from resizing the icon
            // after the dialog is gone.
            energyAnimator = valueAnimator;
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.setRepeatMode(ValueAnimator.RESTART);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(3000).start();

        });
    }

    /**
     * Each tick shows the current remainingSeconds as zero-padded hours, minutes and seconds. It
     * then decrements the value, updates the progress bar and posts itself again a second later.
     */
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            try {
                long diff = remainingSeconds;
                // Reaching zero ends the loop by dismissing instead of rescheduling. A value
                // passed in as zero or negative closes the dialog on the first tick.
                if (diff <= 0) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Hours wrap within a day, and single digits get a leading "0". For 90061 seconds:
                // 90061 % 86400 = 3661, / 3600 = 1 hour; 90061 % 3600 = 61, / 60 = 1 minute; 90061
                // % 60 = 1 second, shown as 01:01:01.
                int hours = (int) (diff % (24 * 3600) / 3600);
                if (hours < 10) {
                    txtHour.setText(FontUtils.toPersianNumber("0" + String.valueOf(hours)));
                } else {
                    txtHour.setText(FontUtils.toPersianNumber(String.valueOf(hours)));
                }
                int minutes = (int) (diff % 3600 / 60);
                if (minutes >= 10)
                    txtMin.setText(FontUtils.toPersianNumber(String.valueOf(minutes)));
                else
                    txtMin.setText(FontUtils.toPersianNumber("0" + String.valueOf(minutes)));

                int seconds = (int) (diff % 60);

                if (seconds >= 10)
                    txtSec.setText(FontUtils.toPersianNumber(String.valueOf(seconds)));
                else
                    txtSec.setText(FontUtils.toPersianNumber("0" + String.valueOf(seconds)));
                // The display above shows the value before this decrement. So the tick that shows
                // 00:00:01 leaves 0, and the next tick dismisses.
                remainingSeconds--;
                // Progress uses the decremented value. With 1800 before the tick and totalTime
                // 3600, 1799 / 3600 is about 0.4997, which truncates to 49.
                float percent= (float)remainingSeconds/totalTime;
                percentProgress.setProgress((int) (percent*100));

                // Reposts through the field, so removeCallbacksAndMessages on the handler also
                // cancels the pending tick.
                if (diff > 0)
                    handler.postDelayed(updateTimer, 1000);
                else
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } catch (
                    Exception e)

            {
                e.printStackTrace();
            }

        }
    };

}
