/*
 * Shows one achievement in a dialog and, for the current user, an action button that closes it,
 * sets the achievement's title as the nickname, or opens the achievement screen. init must run
 * before the dialog is shown, because onCreateView calls initViews, which reads the stored
 * achievement and flags right away. initViews fills the texts, decides whether the lock icon and
 * progress bar show, and picks the button's label and listener. After 800 ms the badge scales in;
 * with fancy effects on, two rings of small stars rotate out, and the left ring's last star chains
 * into startPopupStars, which bounces in six layout stars in pairs. Calls to dismiss in this class
 * go through the override, so the optional listener is told first.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.anim.AnimUtils;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.NickNameChanged;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.DialogDismissListener;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.MediaHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AchievementDialogFragment extends BaseDialog {

    /**
     * Number of star TextViews each ring adds; the left ring also uses index STAR_NUMBER - 1 to
     * recognise its last star.
     */
    public static final int STAR_NUMBER = 12;
    /**
     * Text size in dp given to every generated ring star.
     */
    private static final float STAR_SMALL_SIZE_DP = 26;

    /**
     * These six fields are set only by init; initViews reads achievement without a null check, so
     * init has to come first.
     */
    private boolean isInAchievementFragment;
    private Achievements achievement;
    private boolean showFancyEffects;
    private boolean isMe;
    private boolean showCloseButton;
    private DialogDismissListener dismissListener;

    /**
     * Handler on the thread that creates the fragment; it schedules the delayed sound and each
     * ring star. onCreateView replaces it with a fresh one.
     */
    private Handler handler = new Handler();
    /**
     * Kept as a field so the left ring can hand it to startPopupStars once its last star ends.
     */
    private View rootView;
    /**
     * Kept as a field because the nickname checks compare its text with the profile's nickname.
     */
    private TextView txtTitle;

    private TextView lockIcon;
    private LinearLayout detailContainer;
    private LinearLayout percentBarContainer;
    private FrameLayout badgeImageContainer;
    private RelativeLayout starContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with container as parent; for a dialog with no container the inflated layout
        // itself is returned.
        rootView = inflater.inflate(R.layout.dialog_achievment, container);
        handler = new Handler();
        // A failure in initViews or the entrance animation is only printed, and the view is still
        // returned.
        try {
            initViews(rootView);
            // post waits until the view is attached before playing BounceInUp on the whole dialog.
            rootView.post(() -> YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        // The bloop sound plays 500 ms after the bounce starts, not at its first
                        // frame.
                        handler.postDelayed(() -> {
                            try {
                                MediaHelper.getInstance().playSoundEffect(R.raw.bloop, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).playOn(rootView)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }


    private void initViews(final View rootView) {
        starContainer = (RelativeLayout) rootView.findViewById(R.id.starContainer);
        detailContainer = (LinearLayout) rootView.findViewById(R.id.achievementPopup_container);
        percentBarContainer = (LinearLayout) rootView.findViewById(R.id.achievementPopup_percentBarContainer);
        badgeImageContainer = (FrameLayout) rootView.findViewById(R.id.achievementImageHolder);
        ImageView badgeImage = (ImageView) rootView.findViewById(R.id.achievement_image);
        // The badge is loaded as an SVG from the achievement's image URL into the image view.
        ImageLoaderHelper.loadSvgImage(getActivity(), achievement.getImageUrl(), badgeImage);
        TextView btnAction = (TextView) rootView.findViewById(R.id.achievementPopup_button);
        txtTitle = (TextView) rootView.findViewById(R.id.achievementPopup_title);
        TextView txtDescription = (TextView) rootView.findViewById(R.id.achievementPopup_description);
        TextView txtPercent = (TextView) rootView.findViewById(R.id.achievementPopup_percentText);
        lockIcon = (TextView) rootView.findViewById(R.id.lock);
        txtTitle.setText(achievement.getTitle());
        txtDescription.setText(achievement.getDescription());
        // The percentage goes through FontUtils.toPersianNumber and gets " %" appended; the bar
        // below uses the raw integer.
        txtPercent.setText(FontUtils.toPersianNumber(achievement.getProgressPercent()) + " %");

        ProgressBar percentBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        percentBar.setProgress(achievement.getProgressPercent());

        // Three display cases: limited and finished hides all progress and the lock; unlimited
        // depends on process; limited but unfinished shows the lock together with the progress
        // bar.
        if (achievement.isLimited() && achievement.isFinished()) {
            txtPercent.setVisibility(View.INVISIBLE);
            percentBar.setVisibility(View.INVISIBLE);
            lockIcon.setVisibility(View.GONE);
            percentBarContainer.setVisibility(View.GONE);
        } else if (!achievement.isLimited()) {
            // An unlimited achievement has no percentage goal, so any process above zero is shown
            // like a finished one; zero shows the lock with the bar container gone.
            if (achievement.getProcess() > 0) {
                txtPercent.setVisibility(View.INVISIBLE);
                percentBar.setVisibility(View.INVISIBLE);
                lockIcon.setVisibility(View.GONE);
                percentBarContainer.setVisibility(View.GONE);
            } else {
                lockIcon.setVisibility(View.VISIBLE);
                percentBarContainer.setVisibility(View.GONE);
            }
        } else {
            lockIcon.setVisibility(View.VISIBLE);
            percentBarContainer.setVisibility(View.VISIBLE);

        }

        rootView.findViewById(R.id.achievementPopup_closeButton).setOnClickListener(v -> dismiss());

        // Delayed 800 ms on the star container; isAdded skips the animations if the fragment has
        // been removed during the wait.
        starContainer.postDelayed(() -> {
            if (isAdded()) {
                try {
                    AnimUtils.getScaleFromCenterAnimation(badgeImageContainer).start();
                    // Both rings start together, but only the left ring triggers the popup stars.
                    if (showFancyEffects) {
                        startCircleFromLeftAnimation();
                        startCircleFromRightAnimation();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);


        // For another user's achievement the button is hidden, the detail block gets top padding,
        // and the percent views are hidden whatever the case above chose.
        if (isMe) {
            Profile profile = DataBaseManager.getInstance().getProfile();
            // showCloseButton wins over every achievement-based choice: a gray close button that
            // only dismisses.
            if (showCloseButton) {
                btnAction.setBackgroundResource(R.drawable.popup_btn_gray_selector);
                btnAction.setText(getString(R.string.close));
                btnAction.setOnClickListener(v -> {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // Earned limited achievement: inside the achievement screen the button offers the
                // title as nickname, elsewhere it opens the achievement screen.
                if (achievement.isLimited() && achievement.isFinished()) {
                    if (isInAchievementFragment) {
                        // If the title already equals a non-empty nickname, the button turns gray
                        // and unclickable instead of offering the same nickname again.
                        if (!TextUtils.isEmpty(profile.getNickName()) && txtTitle != null && txtTitle.getText().toString().equals(profile.getNickName())) {
                            btnAction.setBackgroundResource(R.drawable.popup_btn_gray_selector);
                            btnAction.setText(getString(R.string.alreadySetAsNickName));
                            btnAction.setClickable(false);
                        } else {
                            btnAction.setBackgroundResource(R.drawable.popup_btn_green_selector);
                            btnAction.setText(getString(R.string.setAsNickName));
                            btnAction.setOnClickListener(setAsNickNameClickListener);
                        }

                    } else {
                        btnAction.setBackgroundResource(R.drawable.popup_btn_selector);
                        btnAction.setText(getString(R.string.showAchievement));
                        btnAction.setOnClickListener(showAchievementClickListener);
                    }
                } else if (!achievement.isLimited() && achievement.getProcess() > 0) {
                    if (isInAchievementFragment) {
                        if (!TextUtils.isEmpty(profile.getNickName()) && txtTitle != null && txtTitle.getText().toString().equals(profile.getNickName())) {
                            btnAction.setBackgroundResource(R.drawable.popup_btn_gray_selector);
                            btnAction.setText(getString(R.string.alreadySetAsNickName));
                            btnAction.setClickable(false);
                        } else {
                            btnAction.setBackgroundResource(R.drawable.popup_btn_green_selector);
                            btnAction.setText(getString(R.string.setAsNickName));
                            btnAction.setOnClickListener(setAsNickNameClickListener);
                        }

                    } else {
                        btnAction.setBackgroundResource(R.drawable.popup_btn_selector);
                        btnAction.setText(getString(R.string.showAchievement));
                        btnAction.setOnClickListener(showAchievementClickListener);
                    }
                } else if (isInAchievementFragment) {
                    btnAction.setVisibility(View.GONE);
                    int padding = getResources().getDimensionPixelSize(R.dimen.global_padding);
                    detailContainer.setPadding(0, padding, 0, 0);
                } else {
                    btnAction.setBackgroundResource(R.drawable.popup_btn_selector);
                    btnAction.setText(getString(R.string.showAchievement));
                    btnAction.setOnClickListener(showAchievementClickListener);
                }
            }

        } else {
            btnAction.setVisibility(View.GONE);
            int padding = getResources().getDimensionPixelSize(R.dimen.global_padding);
            detailContainer.setPadding(0, padding, 0, 0);
            txtPercent.setVisibility(View.GONE);
            percentBar.setVisibility(View.GONE);
        }
    }


    /**
     * Returns this so it can be chained onto the constructor before showing; the values live in
     * fields only.
     */
    public AchievementDialogFragment init(boolean isInAchievementFragment, Achievements achievement, boolean showFancyEffects, boolean isMe,
                                          boolean showCloseButton, DialogDismissListener dismissListener) {
        this.isInAchievementFragment = isInAchievementFragment;
        this.achievement = achievement;
        this.showFancyEffects = showFancyEffects;
        this.isMe = isMe;
        this.showCloseButton = showCloseButton;
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Plays the get_badge sound once, then adds twelve invisible star views that fill
     * starContainer, aligned left, each scheduled for a 350 ms RotateOut that makes it visible as
     * it starts.
     */
    private void startCircleFromLeftAnimation() {
        try {

            //prepare star views.
            int delay = 200;
            Typeface cartooniFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony));
            RelativeLayout.LayoutParams leftAllign = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            MediaHelper.getInstance().playSoundEffect(R.raw.get_badge, false);
            for (int i = 0; i <= STAR_NUMBER - 1; i++) {
                try {
                    // Every star shares one MATCH_PARENT layout params object, so all twelve sit
                    // on top of each other at the left edge of the container.
                    final TextView txtStar = new TextView(getActivity());
                    txtStar.setLayoutParams(leftAllign);
                    txtStar.setTypeface(cartooniFont);
                    txtStar.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    txtStar.setText(getString(R.string.icon_cartooni_star));
                    txtStar.setTextColor(getResources().getColor(R.color.app_yellow_light));
                    txtStar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, STAR_SMALL_SIZE_DP);
                    txtStar.setVisibility(View.INVISIBLE);
                    starContainer.addView(txtStar);
                    // Copied into a final variable because the listener needs the index and i
                    // changes each loop.
                    final int finalI = i;
                    handler.postDelayed(() -> YoYo.with(Techniques.RotateOut).
                            withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    try {
                                        txtStar.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        // Only the star with index 11 starts the popup stars, 100
                                        // ms after its own animation ends.
                                        if (finalI + 1 == STAR_NUMBER) {
                                            handler.postDelayed(() -> startPopupStars(rootView), 100);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .duration(350)
                            .playOn(txtStar), delay + (55 * (i + 1)));
                    // Because the deductions grow with i, delay turns negative from i = 5. Handler
                    // clamps negative delays to zero, so stars 10 and 11 run at once and the last
                    // star's end, about 350 ms later, starts the popup stars.
                    delay -= (20 * i);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the left ring with right gravity and the same delay schedule, but plays no sound and
     * chains nothing on animation end.
     */
    private void startCircleFromRightAnimation() {
        try {

            //prepare star views.
            int delay = 200;
            Typeface cartooniFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony));
            RelativeLayout.LayoutParams centerAllign = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            for (int i = 0; i <= STAR_NUMBER - 1; i++) {
                try {
                    final TextView txtStar = new TextView(getActivity());
                    // As in the left ring, all stars share one params object and overlap at the
                    // right edge.
                    txtStar.setLayoutParams(centerAllign);
                    txtStar.setTypeface(cartooniFont);
                    txtStar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    txtStar.setText(getString(R.string.icon_cartooni_star));
                    txtStar.setTextColor(getResources().getColor(R.color.app_yellow_light));
                    txtStar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, STAR_SMALL_SIZE_DP);
                    txtStar.setVisibility(View.INVISIBLE);
                    starContainer.addView(txtStar);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                YoYo.with(Techniques.RotateOut)
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                try {
                                                    txtStar.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .duration(350)
                                        .playOn(txtStar);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, delay + (55 * (i + 1)));
                    delay -= (20 * i);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up six star views from the layout and reveals them with 300 ms BounceIn animations in
     * three pairs. The big pair starts together, the middle pair starts when the big left star
     * ends, and the small pair starts when the middle right star ends, so the pairs begin about 0,
     * 300 and 600 ms in.
     */
    private void startPopupStars(final View rootView) {
        try {
            final TextView bigStarRight = (TextView) rootView.findViewById(R.id.bigStarRight);
            final TextView bigStarLeft = (TextView) rootView.findViewById(R.id.bigStarLeft);
            final TextView midStarLeft = (TextView) rootView.findViewById(R.id.midStarLeft);
            final TextView midStarRight = (TextView) rootView.findViewById(R.id.midStarRight);

            final TextView smallStarLeft = (TextView) rootView.findViewById(R.id.smallStarLeft);
            final TextView smallStarRight = (TextView) rootView.findViewById(R.id.smallStarRight);
            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        // Each star is made visible in onAnimationStart, so it appears as its
                        // bounce begins and not before.
                        bigStarRight.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
                    .duration(300)
                    .playOn(bigStarRight);
            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(final Animator animation) {
                    try {
                        bigStarLeft.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(final Animator animation) {
                                try {
                                    midStarLeft.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        })
                                .duration(300)
                                .playOn(midStarLeft);
                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(final Animator animation) {
                                try {
                                    midStarRight.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                try {
                                    YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(final Animator animation) {
                                            try {

                                                smallStarLeft.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }


                                    })
                                            .duration(300)
                                            .playOn(smallStarLeft);
                                    YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(final Animator animation) {
                                            try {
                                                smallStarRight.setVisibility(View.VISIBLE);


                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    })
                                            .duration(300)
                                            .playOn(smallStarRight);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                                .duration(300)
                                .playOn(midStarRight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
                    .duration(300)
                    .playOn(bigStarLeft);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the nickname request with the achievement id and title, then dismisses at once without
     * waiting for the answer.
     */
    private View.OnClickListener setAsNickNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setNickName(achievement.getId(), achievement.getTitle());
            dismiss();
        }
    };

    /**
     * Inside MainActivity the dialog is dismissed and the achievement screen opened directly; from
     * any other activity MainActivity is started with the action "showAchievement". isAdded skips
     * everything if the fragment is no longer attached.
     */
    private View.OnClickListener showAchievementClickListener = v -> {
        try {
            if (isAdded()) {
                if (getActivity() instanceof MainActivity) {
                    dismiss();
                    ((MainActivity) getActivity()).showAchievementFragment(false);
                } else {
                    dismiss();
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    i.setAction("showAchievement");
                    startActivity(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private void setNickName(int id, final String nickName) {
        // The dialog is dismissed as soon as the request is sent, so the answer is told through
        // the activity that showed it.
        final Context context = getActivity();
        // The response is only acted on through the callback, so nothing here blocks the dismiss
        // that follows the call.
        ServiceHelper.getInstance().setNickName(id, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // On success the stored profile gets the new nickname and is saved under its own
                // id before the change is announced.
                Profile profile = DataBaseManager.getInstance().getProfile();
                profile.setNickName(nickName);
                DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                // NickNameChanged goes out on the default EventBus to whatever subscribers are
                // registered.
                EventBus.getDefault().post(new NickNameChanged(nickName));
                try {
                    // Wrapped because the captured activity may already be finishing when the
                    // answer arrives; a toast failure is only printed.
                    Toaster.toast(context, context.getString(R.string.nickName_set, nickName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {

                    // A forbidden response shows the must_complete_first message; any other
                    // failure shows nickName_not_set.
                    if (RetrofitErrorHandler.isForbiddenError(error)) {
                        Toaster.toast(context, context.getString(R.string.must_complete_first));
                    } else {
                        Toaster.toast(context, context.getString(R.string.nickName_not_set));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // The listener is optional; when set, it runs before the dialog is actually dismissed.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }
}
