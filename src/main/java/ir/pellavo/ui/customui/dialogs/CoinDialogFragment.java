/*
 * Shows a dialog that animates coins being added, or in decrease mode a gift coin fading away, and
 * can then dismiss itself. Callers configure it through init, setDescription and
 * setDecreaseAnimation before it is shown. onCreateView inflates the layout, and initViews builds
 * the message, wires the close button and schedules the animations one second later. In add mode
 * the chain runs gifCoinStartAnimation, then startCoinAnimation, then repeats slideDownTheCoins
 * animCount times, shaking the big coin on each pass, before starting the star pop-ups and the
 * delayed dismissal. The shared handler holds that pending dismissal and is cleared both by the
 * close button and by onDismiss.
 */
package ir.pellavo.ui.customui.dialogs;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.util.DecelerateAccelerateInterpolator;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;

public class CoinDialogFragment extends BaseDialog {
    /**
     * Text for the popup_description view; when it is null or empty at view creation, initViews
     * composes it from the coin counts, so setting it beforehand replaces that generated message.
     */
    private String description;

    public void setDescription(String description) {
        this.description = description;
    }

    private LinearLayout popupContainer;
    private FrameLayout allCoinContainer, coinContainer, gifCoinContainer;

    private ImageView gifCoinView, coinView;

    /**
     * Replaced in onCreateView; it carries only the delayed auto-dismiss, which is why clearing
     * all its callbacks is enough to cancel that dismissal.
     */
    private Handler handler = new Handler();

    /**
     * coinNumber is the amount passed to init and shown in the text; animCount is the number of
     * coin drops still to play, 5 unless init sets it; coinTranslateHeight is the shake distance
     * in pixels; dismissTime is the auto-dismiss delay in milliseconds.
     */
    private int coinNumber, animCount = 5, coinTranslateHeight, dismissTime;

    private View rootView;

    private boolean showCloseButton, autoDismiss;

    private DialogButtonsClickListener dialogButtonsClickListener;

    /**
     * 5000 milliseconds, a value for the dismissTime argument of init.
     */
    public static final int DEFAULT_DISSMISS_TIME = 5000;

    /**
     * Chooses the gift/decrease sequence instead of the coin drops; initViews reads it during
     * onCreateView, so it has to be set before the dialog is shown.
     */
    private boolean decreaseAnimation = false;

    public void setDecreaseAnimation(boolean decreaseAnimation) {
        this.decreaseAnimation = decreaseAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_coin, container);
        try {
            // The shake distance reuses the global padding dimension rather than a dedicated size.
            coinTranslateHeight = getResources().getDimensionPixelSize(R.dimen.global_padding);
            if (getDialog() != null) {
                // Lets a tap outside the dialog cancel it, which can happen while animations or
                // the delayed dismissal are still pending.
                getDialog().setCanceledOnTouchOutside(true);
            }
            handler = new Handler();
            initViews();

            // Posted so the bounce starts after the first layout pass, when rootView has its final
            // size.
            rootView.post(() -> YoYo.with(Techniques.BounceInUp).playOn(rootView));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initViews() {
        popupContainer = rootView.findViewById(R.id.popup_container);
        allCoinContainer = rootView.findViewById(R.id.coins_container);
        coinContainer = rootView.findViewById(R.id.coin_container);
        gifCoinContainer = rootView.findViewById(R.id.gif_coin_container);

        gifCoinView = rootView.findViewById(R.id.gif_coin_view);
        coinView = rootView.findViewById(R.id.coin_view);

        // The decrease sequence never runs gifCoinStartAnimation, so the big 3D coin container is
        // revealed here straight away.
        if (decreaseAnimation) {
            try {
                gifCoinContainer.setVisibility(View.VISIBLE);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(gifCoinView);
                Glide.with(getActivity()).load(R.mipmap.coin3d).into(imageViewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A description set by the caller is used unchanged. Otherwise the total comes from
        // DataBaseManager, or from preferences for a guest profile, and both numbers are shown in
        // Persian digits. In decrease mode Math.abs is applied to the amount, so a coinNumber of
        // -20 is shown as 20.
        if (TextUtils.isEmpty(description)) {
            int coinNum = DataBaseManager.getInstance().getCoinNum();
            if (DataBaseManager.getInstance().getProfile().isGuest()) {
                coinNum = PreferenceHandler.getGuestCoin(getActivity());
            }
            if (!decreaseAnimation) {
                description = getString(R.string.coin_dialog_title) + System.getProperty("line.separator") +
                              getString(R.string.coin_dialog_description, FontUtils.toPersianNumber(String.valueOf(coinNumber)), FontUtils.toPersianNumber(String.valueOf(coinNum)));
            }
            else {
                description = getString(R.string.coin_gift_dialog_description, FontUtils.toPersianNumber(String.valueOf(Math.abs(coinNumber))),
                        FontUtils.toPersianNumber(String.valueOf(coinNum)));
            }
        }
        ((TextView) rootView.findViewById(R.id.popup_description)).setText(description);

        TextView closeView = rootView.findViewById(R.id.achievementPopup_closeButton);
        if (showCloseButton) {
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(view -> {
                try {
                    // Disabling the button stops a second tap from starting another slide-out, and
                    // clearing the handler cancels a pending auto-dismiss so the two paths don't
                    // both call dismiss.
                    closeView.setClickable(false);
                    handler.removeCallbacksAndMessages(null);
                    YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The dialog may already have been dismissed, for example by a tap
                            // outside, while the slide-out ran; dismiss is skipped once the
                            // fragment is detached.
                            if (isAdded()) {
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).duration(600).playOn(rootView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        else {
            closeView.setVisibility(View.GONE);
        }
        // Waiting one second lets layout finish, so the child positions read by
        // setCoinsContainerPivot are valid. The decrease sequence waits a further second, starting
        // about two seconds after creation.
        rootView.postDelayed(() -> {
            try {
                setCoinsContainerPivot();
                if (!decreaseAnimation) {
                    allCoinContainer.post(this::gifCoinStartAnimation);
                }
                else {
                    allCoinContainer.postDelayed(() -> {
                        decreaseCoinAnimation();
                    }, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000);
    }

    /**
     * Informs the listener first, then clears the handler so a delayed slide-out posted by
     * slideDownTheCoins does not run after the dialog is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (dialogButtonsClickListener != null)
                dialogButtonsClickListener.onDismissed();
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
     * Stores the configuration and returns this so it can be chained before show. The drop count
     * is capped at 10: coinNumber 25 gives 10 drops and 3 gives 3. A coinNumber of 0 or less still
     * produces one drop, because slideDownTheCoins tests the count only after its first run.
     */
    public CoinDialogFragment init(int coinNumber, int dismissTime, boolean showCloseButton, boolean autoDismiss,
                                   DialogButtonsClickListener dialogButtonsClickListener) {
        this.coinNumber = coinNumber;
        animCount = coinNumber;
        if (animCount > 10) {
            animCount = 10;
        }
        this.dismissTime = dismissTime;
        this.showCloseButton = showCloseButton;
        this.autoDismiss = autoDismiss;
        this.dialogButtonsClickListener = dialogButtonsClickListener;
        return this;
    }

    /**
     * Loads the animated coin into the big coin view and bounces the whole coin group in around
     * the pivot set earlier. The views are made visible and the sound plays only when the bounce
     * starts, so nothing shows before then; the end of the bounce hands over to the small falling
     * coin.
     */
    private void gifCoinStartAnimation() {
        try {
            if (isAdded())
                Glide.with(getActivity()).load(R.mipmap.coin).into(gifCoinView);
            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        gifCoinView.setVisibility(View.VISIBLE);
                        gifCoinContainer.setVisibility(View.VISIBLE);
                        MediaHelper.getInstance().playSoundEffect(R.raw.bloop, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onAnimationEnd(Animator animation) {
                    startCoinAnimation();
                }
            }).duration(500).playOn(allCoinContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the pivot at the horizontal centre and the bottom edge of the big coin box, using
     * that box's left and top as laid out in its parent, so scaling grows out of the coin's base.
     * With a left of 40 px and a box size of 120 px, pivotX is 100 and pivotY is top + 120.
     */
    private void setCoinsContainerPivot() {
        try {
            if (isAdded()) {
                allCoinContainer.setPivotX(gifCoinContainer.getLeft() + (allCoinContainer.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.coin_dialog_gif_coin_container_size) / 2));
                allCoinContainer.setPivotY(gifCoinContainer.getTop() + getResources().getDimensionPixelSize(R.dimen.coin_dialog_gif_coin_container_size));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounces the small coin in for 500 ms. It is revealed on start, and its end starts the first
     * drop.
     */
    private void startCoinAnimation() {
        try {
            if (isAdded() && getActivity() != null)
                Glide.with(getActivity()).load(R.mipmap.coin).into(coinView);

            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        coinView.setVisibility(View.VISIBLE);
                        coinContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        slideDownTheCoins();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(coinView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays one drop of 300 ms: the small coin moves down by its container's height while its
     * alpha goes 0, 0.8, then 1 by the halfway point. Each drop starts the next from its end
     * listener until animCount runs out; returning early on missing views stops the whole chain.
     */
    private void slideDownTheCoins() {
        if (coinContainer == null || coinView == null)
            return;
        AnimatorSet set = new AnimatorSet();

        set.playTogether(ObjectAnimator.ofFloat(coinView, "translationY", 0f, coinContainer.getHeight()),
                ObjectAnimator.ofFloat(coinView, "alpha", 0f, 0.8f, 1f, 1f, 1f));

        set.setInterpolator(new DecelerateAccelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The count goes down before it is tested, so animCount 3 gives three drops and
                // three shakes, and the last pass goes to the closing branch.
                animCount--;
                shakeGifCoinView();
                if (animCount > 0) {
                    try {
                        slideDownTheCoins();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        // After the last drop the small coin is hidden and the big coin switches
                        // to the 3D image for the closing state.
                        coinContainer.setVisibility(View.GONE);
                        try {
                            if (isAdded()) {
                                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(gifCoinView);
                                Glide.with(getActivity()).load(R.mipmap.coin3d).into(imageViewTarget);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Posted on the shared handler rather than the view, so the close button
                        // and onDismiss can cancel it; dismissTime counts from the end of the last
                        // drop.
                        if (autoDismiss) {
                            handler.postDelayed(() -> {
                                try {
                                    if (isAdded()) {
                                        YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                if (isAdded()) {
                                                    try {
                                                        dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).duration(600).playOn(rootView);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, dismissTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        startPopupStars(rootView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            set.setDuration(300)
                    .start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the coin sound and moves the big coin down by coinTranslateHeight and back over 200
     * ms, with an overshoot. Because this is shorter than the 300 ms drop, each shake ends before
     * the next drop finishes.
     */
    private void shakeGifCoinView() {
        try {
            MediaHelper.getInstance().playSoundEffect(R.raw.get_coin, false);
            ObjectAnimator animator = ObjectAnimator.ofFloat(gifCoinView, "translationY", 0, coinTranslateHeight, 0);
            animator.setInterpolator(new OvershootInterpolator());
            animator.setDuration(200).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops the stars in three pairs of 300 ms bounces: both big stars together, then both middle
     * stars when the big left one ends, then both small stars when the middle right one ends. Each
     * star becomes visible only as its own bounce starts.
     */
    private void startPopupStars(View view) {
        final TextView bigStarRight = view.findViewById(R.id.bigStarRight);
        final TextView bigStarLeft = view.findViewById(R.id.bigStarLeft);
        final TextView midStarLeft = view.findViewById(R.id.midStarLeft);
        final TextView midStarRight = view.findViewById(R.id.midStarRight);
        final TextView smallStarLeft = view.findViewById(R.id.smallStarLeft);
        final TextView smallStarRight = view.findViewById(R.id.smallStarRight);

        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    bigStarRight.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).duration(300).playOn(bigStarRight);

        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    bigStarLeft.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            midStarLeft.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(300).playOn(midStarLeft);

                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            midStarRight.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    smallStarLeft.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).duration(300).playOn(smallStarLeft);

                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    smallStarRight.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        }).duration(300).playOn(smallStarRight);

                    }
                }).duration(300).playOn(midStarRight);
            }
        }).duration(300).playOn(bigStarLeft);
    }

    /**
     * Fades out the big coin box, then fades the coin upward, and finally grows the popup's
     * vertical padding. This assumes popupContainer already has a LayoutTransition, since
     * getLayoutTransition is used without a null check.
     */
    private void decreaseCoinAnimation() {
        YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (isAdded())
                    Glide.with(getActivity()).load(R.mipmap.coin).into(gifCoinView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(Techniques.FadeOutUp).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (isAdded())
                            Glide.with(getActivity()).load(R.mipmap.coin).into(gifCoinView);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // getResources needs an attached fragment, so the padding step is dropped
                        // if the dialog has already gone.
                        if (!isAdded())
                            return;
                        // enableTransitionType exists from API 16 on; turning on CHANGING makes
                        // the padding change below animate the container's resize instead of
                        // jumping.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            popupContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                        }
                        final int dialogPadding = getResources().getDimensionPixelSize(R.dimen.global_padding);
                        popupContainer.setPadding(0, dialogPadding, 0, dialogPadding);
                    }
                }).duration(500).playOn(gifCoinView);
            }
        }).duration(500).playOn(gifCoinContainer);
    }

}
