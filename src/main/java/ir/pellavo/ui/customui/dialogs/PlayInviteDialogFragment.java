/*
 * Shows a play invitation from another user. init and the setters store the texts, the avatar
 * link, the category and the user details, and initViews applies them once when the view is built.
 * After layout the whole dialog bounces in, then the avatar and the category icon bounce in one
 * after the other, and after that three radar circles start looping around the avatar with
 * staggered starts. A shared Handler holds a three-minute auto-dismiss, which each button path and
 * onDismiss clear. onDismiss also ends the repeating avatar pulse and cancels the radar animators
 * collected in infiniteAnimations.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.MediaHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayInviteDialogFragment extends BaseDialog {

    /**
     * Assigned only when a description was given at creation, and updateDescription writes through
     * it.
     */
    private TextView desc;
    private TextView leftButton;
    private TextView rightButton;
    private RelativeLayout radarContainer;
    private PicHolder userAvatar;
    private TextView categoryIcon;
    private View closeBtn;
    private Object titleRes;
    /**
     * descriptionRes and the two button fields each hold either a String shown as is or an Integer
     * string resource id resolved with getString. A null description is never set, and a null
     * button text hides that button.
     */
    private Object descriptionRes;
    private Object leftButtonTextResId;
    private Object rightButtonTextResId;
    private boolean showCloseButton;

    private String popupAvatarLink;
    private int categoryId;
    /**
     * Fallback palette from R.array.category_colors, indexed by categoryId modulo its length; with
     * 8 colours, category 11 takes index 3.
     */
    private int[] categoryColors;

    private DialogButtonsClickListener listener;
    /**
     * Bound to the looper of the thread that constructs the fragment;
     * removeCallbacksAndMessages(null) on it drops every pending post, not just the auto-dismiss.
     */
    private Handler handler = new Handler();

    private View rootView;
    /**
     * Holds three repeating animators per radar circle so that onDismiss can cancel them; with
     * infinite repeats they would otherwise never end on their own.
     */
    private List<ValueAnimator> infiniteAnimations = new ArrayList<>();
    /**
     * Checked each time a pulse ends; initViews clears it, and once onDismiss sets it the pulse
     * stops rescheduling itself.
     */
    private boolean pulseStopped;

    private String userName;
    private String location;
    private int age;
    private int sex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_play_invite, container);

        // initViews needs getResources and getString, so it runs only while attached; any failure
        // is logged and the partly filled view is still returned.
        if (isAdded()) {
            try {
                categoryColors = getResources().getIntArray(R.array.category_colors);
                initViews(rootView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Posted so the entrance animation starts after the root view is laid out; the avatar and
        // icon animation begins only when this bounce ends.
        rootView.post(() -> {
            try {
                YoYo.with(Techniques.BounceInUp)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setBounceInAnimation(userAvatar, categoryIcon);
                            }
                        }).playOn(rootView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        //Dismissing dialog, after time if not interacting with user
        handler.postDelayed(() -> {
            try {
                if (isAdded())
                    dismiss();

                // Clears the handler even when the fragment was no longer added, so nothing else
                // queued on it fires later.
                handler.removeCallbacksAndMessages(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 180000); //3 Min

        return rootView;
    }

    /**
     * Wires each view from the stored fields. The description is filled only when present, while
     * each button and the close button are set up when configured and hidden otherwise.
     */
    private void initViews(View view) {
        radarContainer = (RelativeLayout) view.findViewById(R.id.radarContainer);

        //Dialog Description
        if (descriptionRes != null) {
            // A String is used as is; any other object is cast to Integer and looked up as a
            // string resource, so a non-Integer value throws into the caller's catch.
            String description = descriptionRes instanceof String ? (String) descriptionRes : getString((Integer) descriptionRes);

            desc = (TextView) view.findViewById(R.id.popup_description);
            desc.setVisibility(View.VISIBLE);
            desc.setText(description);
        }

        //User Avatar Image
        userAvatar = (PicHolder) view.findViewById(R.id.userAvatar);
        categoryIcon = (TextView) view.findViewById(R.id.categoryIcon);

        ImageLoaderHelper.load(getActivity(), userAvatar, popupAvatarLink, sex);
        userAvatar.setOnClickListener(v -> {
            try {
                // Builds one line: the name, a right-to-left mark, the age after
                // FontUtils.toPersianNumber, R.string.visit_age, then R.string.from_label
                // formatted with location.
                String info = userName + " \u200f" + FontUtils.toPersianNumber(String.valueOf(age)) + getString(R.string.visit_age) + " " + getString(R.string.from_label, location);
                // The leading right-to-left mark keeps the toast text ordered right to left.
                Toaster.toast(getActivity(), "\u200f" + info, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        try {
            // Any failure here, including a null category, is caught below and leaves the icon
            // text and colour as the layout sets them.
            Category category = DataBaseManager.getInstance().getCategory(categoryId);
            categoryIcon.setText(category.getIcon());

            if (!TextUtils.isEmpty(category.getColor())) {
                try {
                    // The stored colour is read as hex digits without '#', so one is prepended:
                    // "FF5722" becomes "#FF5722". If parsing throws, the palette colour for
                    // categoryId is used, as it is when the stored colour is empty.
                    changeColorbackground(categoryIcon, Color.parseColor('#' + category.getColor()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    changeColorbackground(categoryIcon, categoryColors[categoryId % categoryColors.length]);
                }
            } else
                changeColorbackground(categoryIcon, categoryColors[categoryId % categoryColors.length]);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Right yes button
        rightButton = (TextView) view.findViewById(R.id.popup_rightButton);
        if (rightButtonTextResId != null) {
            String rightButtonText = rightButtonTextResId instanceof String ? (String) rightButtonTextResId : getString((Integer) rightButtonTextResId);
            rightButton.setText(rightButtonText);
            // The click animation plays first. Its callback dismisses, calls onRightButtonClick
            // and then clears the handler, and a failed dismiss is only logged so the listener
            // still runs.
            rightButton.setOnClickListener(v -> {
                try {
                    AnimationHelper.clickAnimation(rightButton, () -> {
                        try {
                            dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (listener != null)
                            listener.onRightButtonClick();

                        handler.removeCallbacksAndMessages(null);
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } else
            rightButton.setVisibility(View.GONE);

        //Left No Button
        leftButton = (TextView) view.findViewById(R.id.popup_leftButton);
        if (leftButtonTextResId != null) {
            String leftButtonText = leftButtonTextResId instanceof String ? (String) leftButtonTextResId : getString((Integer) leftButtonTextResId);
            leftButton.setText(leftButtonText);
            leftButton.setOnClickListener(v -> {
                try {
                    // dismiss has no try of its own here, so a throw from it skips
                    // onLeftButtonClick and the handler clear.
                    AnimationHelper.clickAnimation(leftButton, () -> {
                        dismiss();
                        if (listener != null)
                            listener.onLeftButtonClick();

                        handler.removeCallbacksAndMessages(null);
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } else
            leftButton.setVisibility(View.GONE);

        //Close popup Button
        closeBtn = view.findViewById(R.id.popup_closeButton);
        if (showCloseButton) {
            closeBtn.setOnClickListener(v -> {
                try {
                    // onCloseButtonClick fires as soon as the 350 ms slide-out starts, before
                    // dismiss runs in its end callback. isAdded guards against the fragment having
                    // gone during the slide.
                    AnimationHelper.clickAnimation(closeBtn, () -> {
                        YoYo.with(Techniques.SlideOutDown).duration(350)
                                .withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            if (isAdded())
                                                dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        handler.removeCallbacksAndMessages(null);
                                    }
                                }).playOn(rootView);

                        if (listener != null)
                            listener.onCloseButtonClick();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } else
            closeBtn.setVisibility(View.GONE);

        //making user avatar pulse
        pulseStopped = false;
        // The pulse chain starts here, apart from the entrance chain, so its first pulse waits
        // only for its own delay.
        setPulseAnimation(userAvatar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Notifies the listener first, then stops the pulse, the radar animators and any pending auto-dismiss.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Raised first, so the pulse ends at its next onAnimationEnd whatever the listener
        // callback does.
        pulseStopped = true;
        try {
            if (listener != null)
                listener.onDismissed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Cancels each stored scale and alpha animator, then empties the list so a second
            // dismiss has nothing left to cancel.
            for (ValueAnimator animation : infiniteAnimations) {
                animation.cancel();
            }

            infiniteAnimations.clear();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Drops the pending three-minute dismiss so it cannot run after the dialog has closed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Takes effect only if called before the view is created, because initViews reads these fields
     * just once. Text arguments take a String or an Integer string resource id.
     */
    public void init(Object titleRes,
                     Object descriptionRes,
                     Object leftButtonTextResId,
                     Object rightButtonTextResId,
                     String popupAvatarLink,
                     int categoryId,
                     boolean showCloseButton,
                     DialogButtonsClickListener listener) {

        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.leftButtonTextResId = leftButtonTextResId;
        this.rightButtonTextResId = rightButtonTextResId;
        this.showCloseButton = showCloseButton;
        this.popupAvatarLink = popupAvatarLink;
        this.categoryId = categoryId;
        this.listener = listener;
    }

    /**
     * Reveals the close button if allowed, replaces the description, and relabels whichever
     * buttons are visible to R.string.notNow and R.string.send_play_invite. Before initViews, or
     * without a description, the null view throws and the change is only logged.
     */
    public void updateDescription(String description) {
        try {
            if (showCloseButton)
                closeBtn.setVisibility(View.VISIBLE);

            desc.setText(description);
            if (leftButton.getVisibility() == View.VISIBLE)
                leftButton.setText(getString(R.string.notNow));

            if (rightButton.getVisibility() == View.VISIBLE)
                rightButton.setText(getString(R.string.send_play_invite));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recolours the view's existing background, which must be a GradientDrawable; any other
     * background throws ClassCastException, which is logged and leaves the background unchanged.
     */
    private void changeColorbackground(View v, int color) {
        try {
            GradientDrawable shapeDrawable = (GradientDrawable) v.getBackground();
            shapeDrawable.setColor(color);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarts itself when each pulse ends, until the dialog is dismissed: 2800 ms delay plus
     * 500 ms gives one pulse every 3.3 s.
     */
    private void setPulseAnimation(final View targetView) {
        try {
            YoYo.with(Techniques.Pulse)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!pulseStopped)
                                setPulseAnimation(targetView);
                        }
                    })
                    .duration(500)
                    .delay(2800)
                    .playOn(targetView);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chains two bounce-ins: the first view appears with a sound over 500 ms, then the second over
     * 300 ms. The three radar circles, with indices 0, 1 and 2, are created only when the second
     * ends.
     */
    private void setBounceInAnimation(final View firstView, final View secondView) {
        try {
            YoYo.with(Techniques.BounceIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                firstView.setVisibility(View.VISIBLE);
                                MediaHelper.getInstance().playSoundEffect(R.raw.bloop, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                YoYo.with(Techniques.BounceIn)
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                try {
                                                    secondView.setVisibility(View.VISIBLE);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                for (int i = 0; i < 3; i++) {
                                                    generateRadarCircle(i);
                                                }
                                            }
                                        })
                                        .duration(300).playOn(secondView);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    })
                    .duration(500).playOn(firstView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one radar circle and starts its endless grow-and-fade. delayRate staggers the start by
     * 260 ms per step, so circles 0, 1 and 2 begin at 0, 260 and 520 ms.
     */
    private void generateRadarCircle(int delayRate) {
        try {
            // The circle needs a context and resources, so nothing is added once the activity is
            // gone or the fragment is detached.
            if (getActivity() == null || !isAdded())  //Activity is gone
                return;

            final View v = new View(getActivity());
            v.setBackgroundResource(R.mipmap.gradient_circle_radar_png);
            // Kept invisible until the animation starts, so it is not drawn at full size during
            // its start delay.
            v.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.search_activity_avatar_size),
                    getResources().getDimensionPixelSize(R.dimen.search_activity_avatar_size));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Index 0 puts the circle below every child already in the container.
            radarContainer.addView(v, 0, params);

            // Scale goes from 1 to 2 in each 800 ms cycle; each of the three animators repeats
            // forever on its own.
            ObjectAnimator sx = ObjectAnimator.ofFloat(v, "scaleX", 1, 2);
            sx.setRepeatCount(ValueAnimator.INFINITE);

            ObjectAnimator sy = ObjectAnimator.ofFloat(v, "scaleY", 1, 2);
            sy.setRepeatCount(ValueAnimator.INFINITE);

            // Five values give four equal segments: alpha holds at 1 for the first three quarters
            // of the progress, then fades to 0 in the last quarter.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 1, 1, 1, 1, 0);
            alpha.setRepeatCount(ValueAnimator.INFINITE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(sx, sy, alpha);
            // setDuration on the set applies 800 ms to each child animator.
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.setDuration(800);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        v.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            AnimatorSet wrapper = new AnimatorSet();
            wrapper.playSequentially(animatorSet);
            // The stagger is the wrapper's start delay, so it delays the circle only before the
            // endless children begin.
            wrapper.setStartDelay(260 * delayRate);
            wrapper.start();

            // Only the three child animators are stored, and cancelling them in onDismiss is what
            // stops the circle.
            infiniteAnimations.add(sx);
            infiniteAnimations.add(sy);
            infiniteAnimations.add(alpha);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * age, location and userName are read when the avatar is tapped. sex is read in initViews when
     * the avatar image loads, so it must be set before the view is created.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
