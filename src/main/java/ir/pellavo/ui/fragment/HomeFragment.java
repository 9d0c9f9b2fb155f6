/*
 * Builds the home screen: a toolbar with the profile picture, name, score, level ring, coin and
 * rank badges and a multiplier button, plus game, league and invite buttons and a banner slider.
 * onViewCreated binds the views, fills them from the stored profile, builds the slider and then
 * defers visibleAllViews, which starts a chain of animations: the picture scales in, the name
 * widens, and then the buttons and slider drop in one after another. The coin and rank badges are
 * redrawn whenever a CoinCountUpdated or RankUpdated event arrives on the default EventBus. Each
 * redraw hides the badge, sizes it from its measured text and animates it back in. The fragment
 * stays subscribed from onCreate or onViewCreated until onDestroyView, which also clears the flag
 * that keeps the single-banner pulse looping.
 */
package ir.pellavo.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

import ir.farzadfarazmand.slider.model.Slide;
import ir.farzadfarazmand.slider.ui.Slider;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.ActiveTabChanged;
import ir.pellavo.event.CoinCountUpdated;
import ir.pellavo.event.RankUpdated;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.MainSliderPost;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Home tab fragment; every click handler casts getActivity() to MainActivity, so the fragment must
 * be hosted by that activity.
 */
public class HomeFragment extends SwitchableFragment {

    private AppCompatImageView btnMultiplier;
    private RelativeLayout startGameButtonContainer;
    private RelativeLayout startLeagueButtonContainer;
    private RelativeLayout ultimatePlayButtonContainer;
    private RelativeLayout sliderContainer;
    private TextView sliderTitle;
    private TextView coinNumber;
    private TextView rankNumber;
    private FrameLayout profileImageContainer;
    private TextView profileName;
    private TextView userScore;
    private FrameLayout toolbar;
    private FrameLayout imgCoin;
    private FrameLayout levelContainer;
    private MagicProgressCircle levelProgress;
    private TextView txtLevel;
    private RelativeLayout coinContainer;
    private RelativeLayout rankingContainer;
    private View toolbarShadow;
    private TextView rankIcon;
    private TextView txtCoinPlus;
    private Slider slider;
    /**
     * Paddings chosen by updateCoinCount and reused by the delayed resize in startCoinAnimation,
     * so the final coin badge width is built from the same values as the width set at update time.
     */
    private int paddingRight, paddingLeft;
    /**
     * Same pair for the rank badge: set in updateRank and read again once its width animation has
     * ended.
     */
    private int paddingRightRate, paddingLeftRate;
    private DialogFragment loadingDialog;
    private PicHolder profileImage;
    private Profile profile;
    /**
     * Alpha given to the multiplier button when no unexpired multiplier item is found, so the
     * button looks greyed out.
     */
    private final float DEACTIVATED = 0.35f;
    /**
     * Handler bound to the looper of the thread that constructs the fragment; it queues the slider
     * build, the store redirect, the button reveal, the opening sound and the final width
     * corrections.
     */
    private Handler handler = new Handler();
    /**
     * Set by updateCoinCount when the count is under 100; startCoinAnimation reads it when the
     * width animation starts, to decide whether to show the plus sign.
     */
    private boolean visiblePlusButton = false;
    /**
     * While true, playBannerAnimation starts a new pulse after each one ends; onDestroyView clears
     * it so the loop stops after the current pulse.
     */
    private boolean playAnimation = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The profile is read once here for the registration-time checks and read again by
        // setProfileValues, so the toolbar is filled from current data.
        profile = DataBaseManager.getInstance().getProfile();
        if (!profile.isGuest()) {
            playAnimation = false;
        }
        // Guarded because onViewCreated registers as well, and EventBus throws when an already
        // registered subscriber registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (FrameLayout) view.findViewById(R.id.home_toolbar);
        toolbarShadow = view.findViewById(R.id.toolbarShadow);
        profileImageContainer = (FrameLayout) view.findViewById(R.id.home_picHolder_container);
        profileImage = (PicHolder) view.findViewById(R.id.home_picHolder);
        profileName = (TextView) view.findViewById(R.id.home_profileName);
        sliderContainer = (RelativeLayout) view.findViewById(R.id.home_slider_container);
        sliderTitle = (TextView) view.findViewById(R.id.home_slider_title);
        slider = (Slider) view.findViewById(R.id.home_slider);


        startGameButtonContainer = (RelativeLayout) view.findViewById(R.id.home_start_game_container);
        startLeagueButtonContainer = (RelativeLayout) view.findViewById(R.id.home_start_league_container);
        // Each button passes its action as the callback of AnimationHelper.clickAnimation instead
        // of acting directly, so the press feedback plays first.
        startGameButtonContainer.setOnClickListener(view1 -> AnimationHelper.clickAnimation(view1, () -> ((MainActivity) getActivity()).chooseCategoryForPlay()));
        startLeagueButtonContainer.setOnClickListener(view12 -> AnimationHelper.clickAnimation(view12, () -> {
            // Members enter the league whose category comes first in the list from getOnlyLeagues;
            // for guests nothing happens here beyond the isNotGuest call.
            if (((MainActivity) getActivity()).isNotGuest()) {
                List<Category> onlyLeagues = DataBaseManager.getInstance().getOnlyLeagues();
                ((MainActivity) getActivity()).enterLeague(onlyLeagues.get(0).getId());
            }
        }));


        ultimatePlayButtonContainer = (RelativeLayout) view.findViewById(R.id.home_ultimate_game_container);
        ultimatePlayButtonContainer.setOnClickListener(view13 -> AnimationHelper.clickAnimation(ultimatePlayButtonContainer, () -> ((MainActivity) getActivity()).shareWithFriends()));


        btnMultiplier = (AppCompatImageView) view.findViewById(R.id.home_btn_multiplier);
        setMultiplierButtonState();

        userScore = (TextView) view.findViewById(R.id.home_userScore);
        coinContainer = (RelativeLayout) view.findViewById(R.id.coinNumberContainer);
        coinNumber = (TextView) view.findViewById(R.id.coinNumber);
        imgCoin = (FrameLayout) view.findViewById(R.id.imgCoin);
        txtCoinPlus = (TextView) view.findViewById(R.id.txtCoinPlus);
        coinContainer.setVisibility(View.VISIBLE);
        // Tapping the coin badge posts an ActiveTabChanged event asking the main fragment to
        // switch to the store tab.
        coinContainer.setOnClickListener(view14 -> AnimationHelper.clickAnimation(coinContainer, () -> EventBus.getDefault().post(new ActiveTabChanged(MainFragment.TAB_STORE))));
        // Draws the coin badge once right away from the loaded profile; later changes arrive as
        // CoinCountUpdated events.
        updateCoinCount(new CoinCountUpdated(profile.getCoin()));


        rankingContainer = (RelativeLayout) view.findViewById(R.id.rankContainer);
        rankNumber = (TextView) view.findViewById(R.id.txtRanking);
        rankIcon = (TextView) view.findViewById(R.id.ranking_icon);
        rankingContainer.setVisibility(View.VISIBLE);
        // The rank text is set here, before updateRank, because updateRank returns early for
        // guests without touching the text, so guests still see the stored rank.
        rankNumber.setText(getString(R.string.rank_text, FontUtils.toPersianNumber(String.valueOf(profile.getRank()))));
        rankingContainer.setOnClickListener(view15 -> AnimationHelper.clickAnimation(view15, new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).showRankFragment(true);
            }
        }));
        updateRank(new RankUpdated(profile.getRank()));


        levelContainer = (FrameLayout) view.findViewById(R.id.levelContainer);
        levelProgress = (MagicProgressCircle) view.findViewById(R.id.levelProgressView);
        txtLevel = (TextView) view.findViewById(R.id.txtLevel);

        setProfileValues();
        initSlider();

        // On phones that ViewUtils flags as small, the three buttons and the slider get the
        // smaller heights from the *_small dimension resources.
        if (ViewUtils.isSmallPhone(getActivity())) {
            int height_buttons = getResources().getDimensionPixelSize(R.dimen.home_button_height_small);
            startGameButtonContainer.getLayoutParams().height = height_buttons;
            startGameButtonContainer.requestLayout();

            startLeagueButtonContainer.getLayoutParams().height = height_buttons;
            startLeagueButtonContainer.requestLayout();

            int height_buttons1 = getResources().getDimensionPixelSize(R.dimen.home_button_invite_height_small);
            ultimatePlayButtonContainer.getLayoutParams().height = height_buttons1;
            ultimatePlayButtonContainer.requestLayout();

            sliderContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_slider_height_small);
            sliderContainer.requestLayout();

        }
        // Runs after all views are bound and filled, since the reveal it starts reads their widths
        // and visibility.
        animateToolbar();
        // Needed when the view is recreated from the back stack: onDestroyView unregisters, but
        // onCreate is not called again in that case.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Fills the profile part of the toolbar. Guests get a placeholder picture, the guest name, the
     * score kept in preferences and a GONE level ring. Members get their avatar, name, rate, level
     * and progress; their level container is left INVISIBLE so the reveal can bring it in. Calling
     * it again refreshes all these values.
     */
    private void setProfileValues() {
        profile = DataBaseManager.getInstance().getProfile();
        if (profile.isGuest()) {
            profileImage.monsterPlaceHolder();
            profileName.setText(getString(R.string.guestUser));
            userScore.setText(getString(R.string.userScore, FontUtils.toPersianNumber(PreferenceHandler.getGuestRate(getActivity()))));
            levelContainer.setVisibility(View.GONE);

        } else {
            profileImage.clearPhoto();
            ImageLoaderHelper.load(getActivity(), profileImage, profile.avatarLink, profile.getSex());
            profileName.setText(profile.getDisplayName());
            // A marquee TextView only scrolls while selected, so this lets a long name scroll if
            // the layout sets marquee ellipsizing.
            profileName.setSelected(true);
            userScore.setText(getString(R.string.userScore, FontUtils.toPersianNumber(profile.getRate())));

            levelContainer.setVisibility(View.INVISIBLE);
            levelProgress.setPercent(profile.getProgress());

            // The level number is derived from the rate through Profile.getLevel, not stored
            // separately.
            txtLevel.setText(FontUtils.toPersianNumber(String.valueOf(Profile.getLevel(profile.getRate()))));
            levelContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast reads the level and next-level XP at tap time from the profile
                    // held in the field.
                    Toaster.toast(getActivity(), getString(R.string.level_toast, FontUtils.toPersianNumber(Profile.getLevel(profile.getRate())), FontUtils.toPersianNumber(profile.getNextLevelXp())));
                }
            });
            // Members also get the rank text and both badge redraws here, so a second call brings
            // coins and rank up to date too.
            rankNumber.setText(getString(R.string.rank_text, FontUtils.toPersianNumber(String.valueOf(profile.getRank()))));
            updateCoinCount(new CoinCountUpdated(profile.getCoin()));
            updateRank(new RankUpdated(profile.getRank()));

        }

        // Only members open their profile page on a picture tap; guests get just the isNotGuest
        // call.
        profileImage.setOnClickListener(view -> {
            if (((MainActivity) getActivity()).isNotGuest()) {
                ((MainActivity) getActivity()).showProfileFragment(false);
            }
        });

    }

    /**
     * Decides whether the multiplier button is active. The loop keeps the last item in the list
     * whose type is 4 and whose expiry time is still in the future, so with several matches the
     * later one wins.
     */
    private void setMultiplierButtonState() {

        BoughtItem boughtItem = null;
        List<BoughtItem> boughtItems = DataBaseManager.getInstance().getBoughtItems();
        // look for a still-active bought item of type 4 (score multiplier)
        for (BoughtItem item : boughtItems) {
            if (item.getType() == 4L && item.getExpireTime() - System.currentTimeMillis() > 0) {
                boughtItem = item;
            }
        }
        // Expiry is checked again against a fresh clock reading; it holds whenever the loop found
        // an item, unless that item expires in between.
        if (boughtItem != null && boughtItem.getExpireTime() - System.currentTimeMillis() > 0) {
            btnMultiplier.setAlpha(1f);
            final BoughtItem finalBoughtItem = boughtItem;
            btnMultiplier.setOnClickListener(view -> AnimationHelper.clickAnimation(view, () -> {
                // Remaining time is worked out on each tap, not when the listener was set. For
                // example, 5430 seconds left gives 5430 / 3600 = 1 hour and (5430 − 3600) / 60 =
                // 30 minutes; leftover seconds are dropped.
                int seconds = (int) ((finalBoughtItem.getExpireTime() - System.currentTimeMillis()) / 1000);
                int hours = seconds / 3600;
                int minutes = (seconds - (hours * 3600)) / 60;
                Toaster.toast(getActivity(), getString(R.string.multiplier_enabled, FontUtils.toPersianNumber(hours), FontUtils.toPersianNumber(minutes)));
            }));
        } else {
            // Inactive state: the button is dimmed and a tap tells the user to buy a multiplier,
            // then leads to the store.
            btnMultiplier.setAlpha(DEACTIVATED);
            btnMultiplier.setOnClickListener(view -> AnimationHelper.clickAnimation(view, new Runnable() {
                @Override
                public void run() {
                    try {
                        Toaster.toast(getActivity(), getString(R.string.buy_multiplier_from_store), Toast.LENGTH_LONG);
                        // The toast comes first and the store tab is requested one second later,
                        // so the message shows before the tab switches.
                        handler.postDelayed(() -> EventBus.getDefault().post(new ActiveTabChanged(MainFragment.TAB_STORE, 0, 0)), 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
        // For guests, whichever listener was set above is replaced: a tap only calls isNotGuest,
        // with no click animation and no toast.
        if (profile.isGuest()) {
            btnMultiplier.setOnClickListener(view -> ((MainActivity) getActivity()).isNotGuest());
        }
    }

    /**
     * Builds the slider in a later message on the handler's queue rather than inside
     * onViewCreated. Exceptions during the build are caught and printed, which leaves the slider
     * in whatever state it reached.
     */
    private void initSlider() {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        final List<MainSliderPost> sliderPosts = createSliderItems();
                        // The shuffle only reorders the posts already chosen by createSliderItems,
                        // which has applied its three-post cut before this.
                        Collections.shuffle(sliderPosts);
                        List<Slide> slides = new ArrayList<>();
                        if (sliderPosts.size() > 0) {
                            for (int i = 0; i < sliderPosts.size(); i++) {
                                // Posts without an image path get no slide; slide ids are the post
                                // indexes, so skipped posts leave gaps in the ids.
                                if (!TextUtils.isEmpty(sliderPosts.get(i).getImagePath())) {
                                    slides.add(new Slide(i, sliderPosts.get(i).getImagePath(), getResources().getDimensionPixelSize(R.dimen.slider_image_corner)));
                                }
                            }
                            slider.addSlides(slides);
                            // Looks up the post at the clicked position and turns its fields into
                            // an Intent that MainActivity.processIntent handles; the action is
                            // always copied, the extras only when they carry a value.
                            slider.setItemClickListener((parent, view, position, id) -> {
                                try {
                                    MainSliderPost post = sliderPosts.get(position);
                                    Intent intent = new Intent();
                                    Logger.d("position : " + position + " | action : " + post.getAction() + " | pageName : " + post.getPageName());
                                    intent.setAction(post.getAction());
                                    if (!TextUtils.isEmpty(post.getPageName())) {

                                        intent.putExtra("pageName", post.getPageName());
                                    }
                                    // A url extra is added only when the URL is non-null and
                                    // non-empty.
                                    if (post.getUrl() != null && !TextUtils.isEmpty(post.getUrl())) {
                                        intent.putExtra("url", post.getUrl());
                                    }
                                    // userId needs to be positive to be passed on.
                                    if (post.getUserId() > 0) {
                                        intent.putExtra("userId", post.getUserId());
                                    }
                                    // Unlike userId, a categoryId of 0 counts as set here; only
                                    // negative ids are left out.
                                    if (post.getCategoryId() >= 0) {
                                        intent.putExtra("categoryId", post.getCategoryId());
                                    }

                                    ((MainActivity) getActivity()).processIntent(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            // Exactly one slide starts the endless pulse; with two or more slides
                            // the pulse flag is cleared.
                            if (slides.size() == 1) {
                                playAnimation = true;
                                playBannerAnimation();
                            } else {
                                playAnimation = false;
                            }
                        } else {
                            // With no posts at all, the slider area is hidden.
                            sliderContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the banner posts. Members logging in for the first time get one "action_first_login"
     * banner built from the second static banner URL; other members get the cached main slider
     * posts; guests get one "action_google_login" banner from the first static URL. A failure
     * while reading the static URLs leaves the list empty, and any other failure returns an empty
     * list.
     */
    private List<MainSliderPost> createSliderItems() {
        try {
            List<MainSliderPost> sliderPosts = new ArrayList<>();
            if (!DataBaseManager.getInstance().getProfile().isGuest()) {
                if (PreferenceHandler.isFirsTimeLogin(getActivity())) {
                    try {
                        String[] staticBannerUrls = CacheHelper.getInstance().getStaticBannerUrls(getActivity());
                        sliderPosts.add(new MainSliderPost("action_first_login", staticBannerUrls[1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    sliderPosts = CacheHelper.getInstance().getMainSliderPosts(getActivity());
                }
            } else {
                try {
                    String[] staticBannerUrls = CacheHelper.getInstance().getStaticBannerUrls(getActivity());
                    sliderPosts.add(new MainSliderPost("action_google_login", staticBannerUrls[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // keep at most three posts: the first three or the last three, depending on the load flag
            List<MainSliderPost> result = new ArrayList<>();
            // Lists longer than three are cut to three. With five posts and the load flag true,
            // indexes 0, 1 and 2 are kept; with the flag false, indexes 4, 3 and 2 are kept, in
            // that order.
            if (sliderPosts.size() > 3) {
                if (PreferenceHandler.getSliderLoadFlag(getActivity())) {
                    for (int i = 0; i < 3; i++) {
                        result.add(sliderPosts.get(i));
                    }
                } else {
                    for (int i = sliderPosts.size() - 1; i > sliderPosts.size() - 4; i--) {
                        result.add(sliderPosts.get(i));

                    }
                }
                sliderPosts = result;
            }
            return sliderPosts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Pulses the slider container for 2000 ms and calls itself from the end callback, so pulses
     * repeat for as long as playAnimation stays true.
     */
    private void playBannerAnimation() {
        try {
            if (playAnimation) {
                AnimationHelper.reversePulse(sliderContainer, 2000, () -> playBannerAnimation());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Coin badge redraw, also called directly with the profile's coins. It skips all work when the
     * badge text already equals the coin count in the database; if the text cannot be parsed as an
     * int, the exception is caught and the redraw goes on.
     */
    @Subscribe
    public void updateCoinCount(CoinCountUpdated event) {
        try {
            if (coinNumber != null && Integer.parseInt(coinNumber.getText().toString()) == DataBaseManager.getInstance().getCoinNum()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For guests the event's count is replaced by the guest coin count kept in preferences,
        // whatever the event carried.
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            event.setCoinCount(PreferenceHandler.getGuestCoin(getActivity()));
        }

        // All three coin views are hidden first so startCoinAnimation can bring them back one
        // after another.
        imgCoin.setVisibility(View.INVISIBLE);
        coinNumber.setVisibility(View.INVISIBLE);
        txtCoinPlus.setVisibility(View.INVISIBLE);
        // Under 100 coins the plus sign is kept and the number gets the larger right padding to
        // leave room for it. For example, 99 keeps the plus and 100 sets it GONE.
        if (event.getCoinCount() < 100) {
            visiblePlusButton = true;
            paddingRight = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
            paddingLeft = getResources().getDimensionPixelSize(R.dimen.coin_padding_left);
            coinNumber.setPadding(paddingLeft, 0, paddingRight, 0);
            txtCoinPlus.setPadding(0, GeneralHelper.dipToPx(getResources(), 3), 0, 0);
        } else {
            visiblePlusButton = false;
            txtCoinPlus.setVisibility(View.GONE);
            paddingRight = getResources().getDimensionPixelSize(R.dimen.coin_padding_left);
            paddingLeft = getResources().getDimensionPixelSize(R.dimen.coin_padding_left);
            coinNumber.setPadding(paddingLeft, 0, paddingRight, 0);
        }


        // At 10000 coins or more the text size is fixed at 15 dp before the text is set, so the
        // measurement below uses the smaller size.
        if (event.getCoinCount() < 10000) {
            coinNumber.setText(FontUtils.toPersianNumber(String.valueOf(event.getCoinCount())));
        } else {
            coinNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            coinNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

            coinNumber.setText(FontUtils.toPersianNumber(String.valueOf(event.getCoinCount())));
        }
        // Text longer than three characters fixes the TextView width at 200 px before the layout
        // width is computed.
        if (coinNumber.getText().toString().length() > 3) {
            coinNumber.setWidth(200);
            coinNumber.requestLayout();
        }
        TextPaint textPaint = coinNumber.getPaint();
        Rect bounds = new Rect();
        // The layout width is the measured text width plus both paddings plus radius_tiny. For
        // example, 60 px of text with paddings of 16 and 24 px and a radius of 4 px gives 104 px.
        textPaint.getTextBounds(coinNumber.getText().toString(), 0, FontUtils.toPersianNumber(String.valueOf(event.getCoinCount())).length(), bounds);
        coinNumber.getLayoutParams().width = (bounds.width() + paddingLeft + paddingRight) + getResources().getDimensionPixelSize(R.dimen.radius_tiny);
        coinNumber.requestLayout();
        coinContainer.requestLayout();

        // The 200 ms delay lets the layout request take effect before startCoinAnimation reads the
        // number's width.
        coinNumber.postDelayed(this::startCoinAnimation, 200);
    }


    /**
     * Coin reveal in three steps. The icon fades and scales in over 250 ms. The number's width
     * then grows from 0 to its laid-out width over 400 ms after a 200 ms delay. Finally, 100 ms
     * later, the width is reset from the measured text and the stored paddings.
     */
    public void startCoinAnimation() {
        // One-element array so the animation lambdas can record the latest animated width in a
        // captured local.
        final int[] maxValue = {0};
        AnimatorSet set = AnimationHelper.fadeInWithScaleAnimator(imgCoin);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                imgCoin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ValueAnimator animator1 = ValueAnimator.ofInt(0, coinNumber.getWidth());
                animator1.addUpdateListener(valueAnimator -> {
                    // With the overshoot interpolator, values briefly pass the end width; each
                    // frame applies the value directly to the layout width.
                    maxValue[0] = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                    coinNumber.getLayoutParams().width = maxValue[0];
                    coinNumber.requestLayout();
                });
                animator1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        coinNumber.setVisibility(View.VISIBLE);
                        // The plus sign appears with the number, but only if the last
                        // updateCoinCount found fewer than 100 coins.
                        if (visiblePlusButton) {
                            txtCoinPlus.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            coinNumber.setVisibility(View.VISIBLE);
                            imgCoin.setVisibility(View.VISIBLE);
                            // Pins the width to the last animated value before the delayed
                            // correction below replaces it.
                            coinNumber.getLayoutParams().width = maxValue[0];
                            coinNumber.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (handler == null) {
                            handler = new Handler();
                        }
                        // The 100 ms delay lets the overshoot settle into layout before the width
                        // is rebuilt from the text bounds, using the same formula as
                        // updateCoinCount.
                        handler.postDelayed(() -> {
                            try {
                                TextPaint textPaint = coinNumber.getPaint();
                                Rect bounds = new Rect();
                                textPaint.getTextBounds(coinNumber.getText().toString(), 0, coinNumber.getText().toString().length(), bounds);
                                coinNumber.getLayoutParams().width = (bounds.width() + paddingLeft + paddingRight) + getResources().getDimensionPixelSize(R.dimen.radius_tiny);
                                coinNumber.requestLayout();
                                coinContainer.requestLayout();
                                coinContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }, 100);
                    }
                });
                animator1.setInterpolator(new OvershootInterpolator());
                animator1.setStartDelay(200);
                animator1.setDuration(400).start();
            }
        });
        set.setDuration(250).start();
    }

    /**
     * Rank badge redraw. A rank of 0 or less hides the number and icon and stops. Guests return
     * early and keep the text set in onViewCreated. Otherwise the number is sized from its text
     * and revealed one second later.
     */
    @Subscribe
    public void updateRank(RankUpdated event) {
        if (event.getRank() <= 0) {
            rankNumber.setVisibility(View.INVISIBLE);
            rankIcon.setVisibility(View.INVISIBLE);
            return;
        }
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            return;
        }
        rankNumber.setVisibility(View.INVISIBLE);
        rankIcon.setVisibility(View.INVISIBLE);

        paddingRightRate = getResources().getDimensionPixelSize(R.dimen.global_padding_small);
        paddingLeftRate = getResources().getDimensionPixelSize(R.dimen.coin_padding_left);
        rankNumber.setText(getString(R.string.rank_text, FontUtils.toPersianNumber(String.valueOf(event.getRank()))));
        TextPaint textPaint = rankNumber.getPaint();
        Rect bounds = new Rect();
        textPaint.getTextBounds(rankNumber.getText().toString(), 0, FontUtils.toPersianNumber(String.valueOf(event.getRank())).length(), bounds);
        // The width used during the animation adds global_padding_xxxLarge and global_padding on
        // top of text and paddings; the final width set after the animation leaves out xxxLarge,
        // so the badge settles narrower than it grew.
        rankNumber.getLayoutParams().width = (bounds.width() + paddingLeftRate + paddingRightRate) + getResources().getDimensionPixelSize(R.dimen.global_padding_xxxLarge) + getResources().getDimensionPixelSize(R.dimen.global_padding);
        Logger.d("rank width 1 : " + ((bounds.width() + paddingLeftRate + paddingRightRate) + getResources().getDimensionPixelSize(R.dimen.global_padding_xxxLarge) + getResources().getDimensionPixelSize(R.dimen.global_padding)));
        rankNumber.requestLayout();
        rankingContainer.requestLayout();

        // A 1000 ms delay, against 200 ms for coins, so the rank badge animates after the coin
        // badge.
        rankNumber.postDelayed(this::startRankAnimation, 1000);
    }

    /**
     * Mirrors startCoinAnimation for the rank badge: the icon scales in, the number's width grows
     * with overshoot, and then the width is corrected. It ends by revealing the multiplier button.
     */
    public void startRankAnimation() {
        final int[] maxValue = {0};
        AnimatorSet set = AnimationHelper.fadeInWithScaleAnimator(rankIcon);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                rankIcon.setVisibility(View.VISIBLE);
                rankingContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ValueAnimator animator1 = ValueAnimator.ofInt(0, rankNumber.getWidth());
                Logger.d("rank width 2 : " + rankNumber.getWidth());
                animator1.addUpdateListener(valueAnimator -> {
                    maxValue[0] = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                    rankNumber.getLayoutParams().width = maxValue[0];
                    rankNumber.requestLayout();
                });
                animator1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        rankNumber.setVisibility(View.VISIBLE);
                        rankingContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            rankNumber.setVisibility(View.VISIBLE);
                            rankIcon.setVisibility(View.VISIBLE);
                            rankNumber.getLayoutParams().width = maxValue[0];
                            rankNumber.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            handler.postDelayed(() -> {
                                try {
                                    TextPaint textPaint1 = rankNumber.getPaint();
                                    Rect bounds1 = new Rect();
                                    textPaint1.getTextBounds(rankNumber.getText().toString(), 0, rankNumber.getText().toString().length(), bounds1);
                                    // The final width is text bounds plus both rank paddings plus
                                    // global_padding, without the xxxLarge term used during the
                                    // animation.
                                    rankNumber.getLayoutParams().width = (bounds1.width() + paddingLeftRate + paddingRightRate) + getResources().getDimensionPixelSize(R.dimen.global_padding);
                                    Logger.d("rank width 3 : " + ((bounds1.width() + paddingLeftRate + paddingRightRate) + getResources().getDimensionPixelSize(R.dimen.global_padding)));
                                    rankNumber.requestLayout();
                                    rankingContainer.requestLayout();
                                    rankingContainer.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs as soon as the width animation ends, without waiting for the 100 ms
                        // correction above.
                        showMultiplierButton();
                    }
                });
                animator1.setInterpolator(new OvershootInterpolator());
                animator1.setStartDelay(200);
                animator1.setDuration(400).start();
            }
        });
        set.setDuration(250).start();
    }

    private void dismissLoadingDialog() {
        try {
            this.loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting through the toolbar defers visibleAllViews to a later message on the UI thread,
     * after the views bound in onViewCreated are attached, so the widths read by the animations
     * come from a layout pass.
     */
    private void animateToolbar() {
        toolbar.post(() -> {
            try {
                visibleAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Profile reveal. The picture container fades and scales in over 250 ms. The name's width then
     * grows from 0 over 400 ms, and the score and level are shown as it starts. When it ends, the
     * buttons are revealed 500 ms later, and 100 ms later the name width is set from its text.
     * Only Resources.NotFoundException is caught around the setup.
     */
    private void animateProfileValues() {
        try {
            final int[] maxValue = {0};
            final int padding = getResources().getDimensionPixelSize(R.dimen.global_padding);
            // Converts 40 dp to pixels; it is added to the name's final width together with two
            // global paddings.
            final int itemMarginLeft = GeneralHelper.dipToPx(getResources(), 40);
            AnimatorSet set = AnimationHelper.fadeInWithScaleAnimator(profileImageContainer);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    profileImageContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ValueAnimator animator1 = ValueAnimator.ofInt(0, profileName.getWidth());
                    animator1.addUpdateListener(valueAnimator -> {
                        maxValue[0] = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                        profileName.getLayoutParams().width = maxValue[0];
                        profileName.requestLayout();
                    });
                    animator1.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            profileName.setVisibility(View.VISIBLE);
                            showUserScore();
                            showLevelContainer();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            try {
                                profileName.setVisibility(View.VISIBLE);
                                profileName.getLayoutParams().width = maxValue[0];
                                profileName.requestLayout();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showButtons();
                                    }
                                }, 500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            handler.postDelayed(() -> {
                                try {
                                    TextPaint textPaint1 = profileName.getPaint();
                                    Rect bounds1 = new Rect();
                                    textPaint1.getTextBounds(profileName.getText().toString(), 0, profileName.getText().toString().length(), bounds1);
                                    // Final name width: text bounds plus global_padding, the 40 dp
                                    // margin and global_padding again.
                                    profileName.getLayoutParams().width = (bounds1.width() + padding + itemMarginLeft) + getResources().getDimensionPixelSize(R.dimen.global_padding);
                                    profileName.requestLayout();
                                    profileName.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 100);

                        }
                    });
                    animator1.setInterpolator(new OvershootInterpolator());
                    animator1.setDuration(400).start();
                }
            });
            set.setDuration(250).start();

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveal chain: the start-game button drops in over 500 ms, then the invite button bounces in,
     * then the slider container drops in, then the slider title fades in. Each step starts from
     * the previous one's end callback. The league button drops in at the same time as the
     * start-game button, outside the chain.
     */
    private void showButtons() {
        YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                startGameButtonContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ultimatePlayButtonContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                sliderContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        sliderTitle.setVisibility(View.VISIBLE);
                                    }
                                }).duration(500).playOn(sliderTitle);
                            }
                        }).duration(500).playOn(sliderContainer);

                    }
                }).duration(500).playOn(ultimatePlayButtonContainer);

            }
        }).duration(500).playOn(startGameButtonContainer);

        YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                startLeagueButtonContainer.setVisibility(View.VISIBLE);
            }
        }).duration(500).playOn(startLeagueButtonContainer);
    }

    /**
     * Fades the score in over 400 ms, making it visible as the fade starts.
     */
    private void showUserScore() {
        YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                userScore.setVisibility(View.VISIBLE);
            }
        }).duration(400).playOn(userScore);
    }

    /**
     * Bounces the level ring in only when it is INVISIBLE, so a guest's GONE ring stays hidden.
     */
    private void showLevelContainer() {
        try {
            if (levelContainer.getVisibility() == View.INVISIBLE) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            levelContainer.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(levelContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the multiplier button in only when it is not already VISIBLE.
     */
    private void showMultiplierButton() {
        try {
            if (btnMultiplier.getVisibility() != View.VISIBLE) {
                YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            btnMultiplier.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(btnMultiplier);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the toolbar, its shadow, the score, the level ring (unless GONE) and the multiplier
     * button at once, then starts the profile reveal. The opening sound plays only while the
     * preference says it has not played yet; the flag is set right away, before the delayed
     * playback, so later visits skip it.
     */
    private void visibleAllViews() {
        try {
            toolbar.setVisibility(View.VISIBLE);
            toolbarShadow.setVisibility(View.VISIBLE);
            userScore.setVisibility(View.VISIBLE);
            if (levelContainer.getVisibility() == View.INVISIBLE) {
                levelContainer.setVisibility(View.VISIBLE);
            }
            btnMultiplier.setVisibility(View.VISIBLE);
            animateProfileValues();
            if (!PreferenceHandler.isMainSoundPlayed(getActivity())) {
                handler.postDelayed(() -> MediaHelper.getInstance().playMusic(R.raw.opening_game, false), 200);
                PreferenceHandler.setAllowMainSoundPlayed(getActivity(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering stops events from reaching the destroyed view's widgets, and clearing
     * playAnimation ends the banner pulse loop after its current cycle.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        playAnimation = false;
    }


}
