/*
 * Shows a profile screen for either the local user, read from DataBaseManager, or another user,
 * fetched from the server, and then drives its entrance animations and friend, play and block
 * actions. onCreateView decides isMe, binds views and listeners, and after 500 ms either reloads
 * the local profile or calls loadOtherUserProfile, which leads through getUserInfo to setValues.
 * setValues fills the header and starts a chain of staged YoYo animations (top layout, then name,
 * then buttons or friend-list button, then wheels, then stats, then last friends). It also posts
 * setupScrollListener, which collapses the header as the page scrolls. The fields profile,
 * otherUserInfo and isMe, and the shared handler whose pending steps onPause cancels, are read
 * across all these steps. Friendship calls go to ServiceHelper and, on success, repaint the action
 * buttons through the set*Status methods.
 */
package ir.pellavo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.rey.material.widget.FloatingActionButton;

import ir.pellavo.R;
import ir.pellavo.anim.AnimUtils;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.AvatarChanged;
import ir.pellavo.event.FriendShipChangedEvent;
import ir.pellavo.event.LastSeenClicked;
import ir.pellavo.event.NickNameChanged;
import ir.pellavo.event.RecreateAdapter;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.helper.SendMessageHelper;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.SearchUserSerializer;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.RetrofitErrorModel;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.AchievementAdpater;
import ir.pellavo.ui.adapter.LastFriendsAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.ObservableScrollView;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.CalendarTool;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * opponentUserId and showFriendRequestDialog are read in onCreateView and setValues, so callers
 * set them through the public setters before the view is created.
 */
public class ProfileFragment extends SwitchableFragment {
    private static final int REQUEST_CODE_SELECT_AVATAR = 20;
    private static final int REQUEST_CODE_CROP_SEND_AVATAR = 50;
    /**
     * Length in milliseconds of WheelsAnimation; setWheelAnimation pairs it with a
     * DecelerateInterpolator of factor 40, so most of the visible growth happens early in the 12
     * seconds.
     */
    public static final long WHEEL_ANIM_DURATION = 12000L;
    /**
     * Milliseconds in 24 hours (24 * 60 * 60 * 1000). checkIfVisitedToday adds it to the current
     * time to stamp when the next visit push to the same receiver is allowed.
     */
    public static final long ONE_DAY = 86400000;
    public static final float TRANSPARENT_ALPHA = 0.15f; // 15% of opaque
    /**
     * Default for opponentUserId; onCreateView treats this value, or the local profile's own id,
     * as a request to show the local user's profile.
     */
    public static final int GUEST_ID = 0;
    public static final int ONLINE_PUSH_DELAY = 2 * 60 * 1000;//2Min
    /**
     * The three stat labels that WheelsAnimation rewrites on every animation frame with the count
     * and the growing percentage.
     */
    protected TextView winCountText;
    protected TextView looseCountText;
    protected TextView averageTimeText;

    /**
     * Labels beside the achievement wheel, filled by setAchivementProgress with the percentage and
     * the number completed.
     */
    protected TextView achievementsCountText;
    protected TextView achievementPercentText;
    /**
     * checkAndShowSpecialPackage increments a stored counter until it reaches this value, then
     * resets it to 0 and shows the package dialog.
     */
    private final int SHOW_SPECIAL_PACKAGE_LIMIT = 15;
    private Uri outputFileUri;
    private String picture;
    /**
     * True when the screen shows the local user's profile; assigned only in onCreateView and only
     * ever to true, and checked by nearly every method to pick the own-profile or other-user path.
     */
    private boolean isMe;
    private View shadow1;
    /**
     * Created anew by setWheelAnimation each time setValues runs; one instance drives all three
     * wheels.
     */
    private WheelsAnimation valuesAnimation;
    private MagicProgressCircle wheelLoose, wheelWin, wheelTime;
    private MagicProgressCircle achievementsPercentWheel;
    private PicHolder avatar;
    private TextView profileName;
    private TextView nickName;
    private TextView city;
    private TextView age;
    private TextView settingIcon;
    private TextView otherUserCoin;
    private HorizontalScrollView lastFriendScrollView;
    private HorizontalScrollView achievementsScrollView;
    private RelativeLayout topLayout;
    private RelativeLayout btnPlayContainer;
    private RelativeLayout btnBlockContainer;
    private RelativeLayout btnFriendContainer;
    private RelativeLayout btnFriendListContainer;
    private View.OnClickListener chatButtonClickListener;
    private LinearLayout otherUserCoinContainer;
    private View actionbarShadow;
    private LinearLayout lastFriendLinearLayout;
    private LinearLayout nameContainer;
    private View basicInfoLayout;
    private LinearLayout ageContainer;
    private RelativeLayout wheelContainer;
    private LinearLayout userProcessContiner;
    private LinearLayout lastFriendsContainer;
    private FloatingActionButton btnBlock;
    private FloatingActionButton btnPlay;
    private View animatableBackground;
    private FloatingActionButton btnFriendList;
    private ImageView transparentAvatar;
    private RelativeLayout showAllFriendsBtn;
    private View.OnClickListener playButtonClickListener;
    private View.OnClickListener blockButtonClickListener;
    private View.OnClickListener playDisableClickListener;
    private View.OnClickListener chatDisableClickListener;
    private View.OnClickListener otherUserBlockMeClickListener;
    private RelativeLayout functionalityTitle;
    private RelativeLayout achievementWheelContainer;
    private LinearLayout achievementsLinearLayout;
    private RelativeLayout showAllAchievementBtn;
    private LinearLayout friendTextContainer;
    private LinearLayout playTextContainer;
    private LinearLayout blockTextContainer;
    private TextView blockTopTitle, blockBottomTitle, iconBlockButton;
    private ObservableScrollView containerScrollView;
    private View.OnClickListener blockOtherUserClickListener;
    private FloatingActionButton btnFriend;
    private TextView lastSeen;
    /**
     * Fraction from 0 to 1 of how far the header has collapsed, set by the scroll listener;
     * onPause and the show-all-friends click reset it to 0, and setAvatarAnim reads it to decide
     * whether to play the avatar pop-in.
     */
    private float scrollPercent;
    private TextView lastSeenIcon;
    private RelativeLayout lastSeenContainer;
    private TextView lastSeenText;
    private LinearLayout lastSeenTextContainer;
    private LinearLayout floatingButtonContainer;
    /**
     * Parallel lists: index i of fabButtons is the button container whose title is at index i of
     * fabTitle, and playFabAnimations depends on that pairing. setValues appends the three pairs
     * on each call.
     */
    private List<View> fabButtons = new ArrayList<>();
    private List<View> fabTitle = new ArrayList<>();


    /**
     * The local user's profile. Even when another user is shown it supplies the sender's id, name
     * and avatar for the play check and the visit push, and checkInvisibleVisit reloads it from
     * the database.
     */
    private Profile profile = new Profile();
    /**
     * Server data for the viewed user; an empty object until getUserInfo succeeds, after which the
     * click listeners read it at click time, so they always use the latest response.
     */
    private UserSerializer otherUserInfo = new UserSerializer();
    private TextView txtFriendRequestCount;
    private List<Achievements> achievements;
    private List<Friend> lastFriends;
    /**
     * Id of the profile to show; GUEST_ID or the local id selects the own-profile mode.
     */
    public int opponentUserId = GUEST_ID;
    /**
     * When true and the viewed user is "not_friend", setValues opens the send-invite dialog 1200
     * ms after the data arrives; onPause clears it so the dialog is not offered again on return.
     */
    public boolean showFriendRequestDialog = false;
    /**
     * Tracks the age row's visibility so showAgeContainer and hideAgeContainer change it only on a
     * real transition, although the scroll listener calls them on every threshold crossing.
     */
    private boolean ageContainerVisible = true;
    private DialogFragment dialog;
    private boolean disableSettingContainer = false;
    /**
     * True while the settings icon, age row and last-seen view are shown; the scroll listener
     * flips it only when scrollPercent crosses 0.04, so the show and hide animations run once per
     * crossing instead of every scroll frame.
     */
    private boolean settingContainerVisibility;
    private boolean categoryDialogShowed = false;
    private DialogFragment chooseDialog;
    /**
     * Becomes true when the friend-list button's bounce-in ends; until then the scroll listener
     * leaves that button alone so it does not fight the entrance animation.
     */
    private boolean isFriendListBtnAnimate = false;
    private DialogFragment sendFriendRequestDialog;
    /**
     * Main-thread handler for every delayed step on this screen; onPause calls
     * removeCallbacksAndMessages(null) on it, which drops all pending steps at once.
     */
    private Handler handler = new Handler();
    /**
     * Seconds since the viewed user was last seen, taken from the server response; 0 (the default
     * and the own-profile case) makes lastSeenClicked ignore taps.
     */
    private int lastSeenTime = 0;
    /**
     * Kept as a field so hideLastSeenContainer can post this same instance after 300 ms; it zooms
     * the last-seen icon out and, once that animation ends, makes the text container invisible.
     */
    private Runnable hideTextContainer = new Runnable() {
        @Override
        public void run() {
            try {
                YoYo.with(Techniques.ZoomOut)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                try {
                                    lastSeenTextContainer.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        )
                        .duration(500)
                        .playOn(lastSeenIcon);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getNameRes() {
        return "";
    }

    /**
     * Builds the click listeners once, at construction; they read otherUserInfo and profile only
     * when clicked, so they act on whatever the latest server response stored.
     */
    public ProfileFragment() {
        chatButtonClickListener = v -> {
            try {
                // Stores or refreshes the chat-user row before opening the chat screen, so that
                // screen has the user's current name, avatar and GCM id.
                insertOrUpdateChatUser(opponentUserId);
                startActivity(ChatDetailActivity.createIntent(
                        getActivity(),
                        otherUserInfo.getId(),
                        otherUserInfo.getDisplayName(),
                        otherUserInfo.getAvatarLink(),
                        2,
                        otherUserInfo.getSex(),
                        otherUserInfo.getFriend(),
                        otherUserInfo.getGCMId()));
                // Chat opens with a slide-up from the bottom while this screen fades out.
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        // Checks run in a fixed order and the first match returns: own profile, old app version,
        // blocked by the other user, invites disabled; only when all pass is the category dialog
        // shown.
        playButtonClickListener = v -> {
            try {
                if (profile.getId() == otherUserInfo.getId()) {
                    Toaster.toast(getActivity(), getString(R.string.itIsYou));
                    return;
                }
                // An app-data version below 3 on the other side stops the invite; instead of
                // playing, a push asking that user to update is sent with the local user's name
                // and avatar.
                if (otherUserInfo.getAppData().getVer() < 3) {
                    Toaster.toast(getActivity(), getString(R.string.enemyAppVersionIsOld), Toast.LENGTH_LONG);
                    String description = getString(R.string.friend_app_version_old_description, profile.getDisplayName());
                    String title = "\uD83C\uDF81" + getString(R.string.friend_app_version_old_title, profile.getDisplayName());
                    PushNotificationHelper.sendUpdateNotification(otherUserInfo.getId(), otherUserInfo.getGCMId(), profile.getId(), title, description, profile.getAvatarLink());
                    return;
                }
                if (otherUserInfo.userBlockMe()) {
                    Toaster.toast(getActivity(), getString(R.string.otherUserBlockedMe_play, profile.getDisplayName()));
                    return;
                }
                if (otherUserInfo.getAppData().disablePlayInvite) {
                    Toaster.toast(getActivity(), getString(R.string.enemyDisablePlayInvite), Toast.LENGTH_LONG);
                    return;
                }
                // Once a category is picked, the dialog is dismissed and MainActivity starts the
                // multiplayer match with the viewed user's id, username and GCM id.
                if (!categoryDialogShowed)
                    chooseDialog = DialogHelper.showSelectCategoryDialog(getFragmentManager(), category -> {
                        dismissDialog(chooseDialog);
                        ((MainActivity) getActivity()).startMultiPlayerMatch(
                                category,
                                otherUserInfo.getId(),
                                otherUserInfo.getUsername(),
                                otherUserInfo.getGCMId(),
                                false);
                    });
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while preparing the invite resets this flag so the category dialog
                // can be shown on the next tap.
                categoryDialogShowed = false;
            }
        };
        blockButtonClickListener = v -> {
            try {
                // The same block button either blocks or unblocks, chosen by the current block
                // state in otherUserInfo, and each choice first asks for confirmation in a dialog.
                if (otherUserInfo.userIsBlockedByMe()) {
                    showUnBlockDialog();
                } else {
                    showBlockDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        // Installed by checkIfPlayInviteIsDisable when the other user turned off play invites; it
        // only explains why the button does nothing.
        playDisableClickListener = v -> {
            try {
                Toaster.toast(getActivity(), getString(R.string.disablePlayToast));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        chatDisableClickListener = v -> {
            try {
                Toaster.toast(getActivity(), getString(R.string.disableChatToast));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        // Used for the friend, play and block buttons when the other user has blocked the local
        // user, and for the friend button when the local user blocked them.
        otherUserBlockMeClickListener = v -> {
            try {
                Toaster.toast(getActivity(), getString(R.string.userBlockedMe));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        // Set on the play button by setUserIsBlockStatus: it explains that the local user blocked
        // this person and then offers the unblock dialog.
        blockOtherUserClickListener = v -> {
            try {
                Toaster.toast(getActivity(), getString(R.string.meBlockedUser));
                showUnBlockDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching; the fragment container adds it.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ((MainActivity) getActivity()).setToolbarTransparent(true);
        ((MainActivity) getActivity()).hideToolbarShadow();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();
        ((MainActivity) getActivity()).showToolbarCloseBtn(R.drawable.circle_black_trans);

        // The local profile is loaded before the isMe test, so the comparison uses the current own
        // id; for example opponentUserId 0, or equal to the own id, selects own-profile mode.
        profile = DataBaseManager.getInstance().getProfile();
        if (opponentUserId == GUEST_ID || opponentUserId == profile.getId())
            isMe = true;
        // Reset so the scroll listener does not move the friend-list button until
        // showFriendListButton has finished again.
        isFriendListBtnAnimate = false;
        // Views must be bound before setOnclickListeners and before the delayed load, both of
        // which use them.
        initViews(view);
        setOnclickListeners();
        // Data is loaded 500 ms after the view is created; if the fragment is paused before then,
        // onPause clears the handler and this load does not run.
        handler.postDelayed(() -> {
            try {
                if (isMe) {
                    reloadProfileIfNeeded();
                } else {
                    loadOtherUserProfile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);
        // The isRegistered check keeps a second onCreateView from registering twice, which
        // EventBus rejects with an exception; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // After 1.5 s the toolbar and back button are animated in if the activity reports them as
        // not visible.
        handler.postDelayed(() -> {
            try {
                if (((MainActivity) getActivity()).getToolbarVisibility() != View.VISIBLE)
                    ((MainActivity) getActivity()).showToolbarAndBackWithAnimation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1500);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the one loadOtherUserProfile passes to showLoginActivity; after a
        // successful login the profile is reloaded, although reloadProfileIfNeeded acts only in
        // own-profile mode.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK)
            reloadProfileIfNeeded();
    }

    /**
     * Only acts in own-profile mode: it rereads the stored profile and repaints through setValues,
     * passing an empty friend mode and 0 seconds, which setValues reads only for other users.
     */
    private void reloadProfileIfNeeded() {
        try {
            if (isMe) {
                profile = DataBaseManager.getInstance().getProfile();
                setValues(profile, "", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view from the inflated layout, applies the starting alpha and visibility, and
     * in own-profile mode rearranges the action area; the other methods assume these fields are
     * set.
     */
    private void initViews(View view) {

        topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
        actionbarShadow = view.findViewById(R.id.actionbarShadow);
        transparentAvatar = (ImageView) view.findViewById(R.id.transparentAvatar);
        // The blurred background avatar starts at 15% opacity; the scroll listener then scales
        // this further by the collapse amount.
        transparentAvatar.setAlpha(TRANSPARENT_ALPHA);
        avatar = (PicHolder) view.findViewById(R.id.avatarPicHolder);
        settingIcon = (TextView) view.findViewById(R.id.settingIcon);
        // The settings icon stays invisible until showSettingContainer animates it in after the
        // avatar pop-in.
        settingIcon.setVisibility(View.INVISIBLE);
        nameContainer = (LinearLayout) view.findViewById(R.id.nameContainer);
        profileName = (TextView) view.findViewById(R.id.profileName);
        nickName = (TextView) view.findViewById(R.id.nickName);
        city = (TextView) view.findViewById(R.id.city);
        age = (TextView) view.findViewById(R.id.age);
        ageContainer = (LinearLayout) view.findViewById(R.id.ageContainer);
        otherUserCoinContainer = (LinearLayout) view.findViewById(R.id.otherUserCoinCountContainer);
        otherUserCoin = (TextView) view.findViewById(R.id.otherusercoinCount);
        lastSeenContainer = (RelativeLayout) view.findViewById(R.id.lastSeen_container);
        lastSeenTextContainer = (LinearLayout) view.findViewById(R.id.lastSeen_text_container);
        lastSeen = (TextView) view.findViewById(R.id.last_seen);
        lastSeenText = (TextView) view.findViewById(R.id.lastSeen_text);
        lastSeenIcon = (TextView) view.findViewById(R.id.lastSeen_icon);
        floatingButtonContainer = (LinearLayout) view.findViewById(R.id.action_button_container);
        btnFriend = (FloatingActionButton) view.findViewById(R.id.friend_btn);
        btnPlay = (FloatingActionButton) view.findViewById(R.id.play_btn);
        btnBlock = (FloatingActionButton) view.findViewById(R.id.block_btn);
        btnFriendList = (FloatingActionButton) view.findViewById(R.id.friendListBtn);
        friendTextContainer = (LinearLayout) view.findViewById(R.id.friend_text_container);
        playTextContainer = (LinearLayout) view.findViewById(R.id.play_text_container);
        blockTextContainer = (LinearLayout) view.findViewById(R.id.block_text_container);
        blockTopTitle = (TextView) view.findViewById(R.id.block_top_title);
        blockBottomTitle = (TextView) view.findViewById(R.id.block_bottom_title);
        iconBlockButton = (TextView) view.findViewById(R.id.iconBlockUser);
        txtFriendRequestCount = (TextView) view.findViewById(R.id.txtFriendRequestCount);
        btnFriendContainer = (RelativeLayout) view.findViewById(R.id.friend_btn_container);
        btnPlayContainer = (RelativeLayout) view.findViewById(R.id.play_btn_container);
        btnBlockContainer = (RelativeLayout) view.findViewById(R.id.block_btn_container);
        btnFriendListContainer = (RelativeLayout) view.findViewById(R.id.friendListBtnContainer);
        functionalityTitle = (RelativeLayout) view.findViewById(R.id.function_title);
        // On the own profile the play, friend and block buttons are removed, so the section title
        // gets explicit margins to fill their space, and the friend-list button waits invisibly
        // for showFriendListButton.
        if (isMe) {
            floatingButtonContainer.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = getResources().getDimensionPixelSize(R.dimen.global_padding_xLarge);
            params.setMargins(padding, getResources().getDimensionPixelSize(R.dimen.global_padding_large), padding, 0);
            functionalityTitle.setLayoutParams(params);
            functionalityTitle.requestLayout();
            btnFriendListContainer.setVisibility(View.INVISIBLE);
        }
        wheelContainer = (RelativeLayout) view.findViewById(R.id.wheelsContainer);
        wheelLoose = (MagicProgressCircle) view.findViewById(R.id.wheelLoose);
        wheelWin = (MagicProgressCircle) view.findViewById(R.id.wheelWin);
        wheelTime = (MagicProgressCircle) view.findViewById(R.id.wheelTime);
        winCountText = (TextView) view.findViewById(R.id.winCountText);
        // Each counter label gets the shared score background tinted with the colour of its wheel:
        // green for wins, pink for losses, dark blue for time.
        ViewUtils.setBackground(getResources(), winCountText, R.color.app_green_wheel, R.drawable.result_score_purple_bg);
        looseCountText = (TextView) view.findViewById(R.id.looseCountText);
        ViewUtils.setBackground(getResources(), looseCountText, R.color.app_pink_wheel, R.drawable.result_score_purple_bg);
        averageTimeText = (TextView) view.findViewById(R.id.averageTimeText);
        ViewUtils.setBackground(getResources(), averageTimeText, R.color.app_blue_wheel_dark, R.drawable.result_score_purple_bg);
        userProcessContiner = (LinearLayout) view.findViewById(R.id.userProcessContainer);
        achievementsScrollView = (HorizontalScrollView) view.findViewById(R.id.achievementsScrollView);
        achievementsLinearLayout = (LinearLayout) view.findViewById(R.id.achievementsLinearLayout);
        achievementWheelContainer = (RelativeLayout) view.findViewById(R.id.achievementWheelContainer);
        showAllAchievementBtn = (RelativeLayout) view.findViewById(R.id.showAllAchievementBtn);
        achievementsPercentWheel = (MagicProgressCircle) view.findViewById(R.id.achievementsPercentWheel);
        achievementPercentText = (TextView) view.findViewById(R.id.achievementsPercentText);
        achievementsCountText = (TextView) view.findViewById(R.id.achievementsCountText);
        lastFriendsContainer = (LinearLayout) view.findViewById(R.id.lastFriendsContainer);
        lastFriendScrollView = (HorizontalScrollView) view.findViewById(R.id.lastFriendsScrollView);
        lastFriendLinearLayout = (LinearLayout) view.findViewById(R.id.lastFriendLinearLayout);
        showAllFriendsBtn = (RelativeLayout) view.findViewById(R.id.showAllFriendsBtn);
        basicInfoLayout = view.findViewById(R.id.basicInfo);
        shadow1 = view.findViewById(R.id.shadow1);
        animatableBackground = view.findViewById(R.id.animatableBackground);
        containerScrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);
    }

    /**
     * Computes, once, constants from the laid-out view sizes, then registers a scroll listener
     * that maps the scroll offset onto header translation, avatar shrink and move, and fades. It
     * is run through containerScrollView.post, so sizes such as getHeight are already measured.
     */
    private void setupScrollListener() {
        // The posted runnable may run after the fragment is detached, when getResources would
        // fail, so it returns early then.
        if (!isAdded()) {
            return;
        }
        try {
            // Starts from a known state: scrolled to the top, collapse at 0 and the header extras
            // visible, so the first threshold crossing hides them.
            settingContainerVisibility = true;
            containerScrollView.smoothScrollTo(0, 0);
            scrollPercent = 0f;

            // -- Calculate base scales and translations for transform parameters based on view sizes --

            final float actionbarHeight = getResources().getDimension(R.dimen.actionbar_height);
            final float actionbarHeightPlusActionStatusbarHeight = getResources().getDimension(R.dimen.actionbar_plus_statusbar_height);
            final float globalPadding = getResources().getDimension(R.dimen.global_padding);

            // Scale that fits the avatar inside the action bar minus one padding; for example an
            // action bar of 56 px, padding 8 px and an avatar 120 px tall give 48 / 120 = 0.4.
            final float avatarEndScale = (actionbarHeight - globalPadding) / (avatar.getHeight());
            // Vertical offset that centres the shrunk avatar in the action bar: with the numbers
            // above (56 - 120 * 0.4) / 2 = 4 px.
            final float avatarTranslationYFix = (actionbarHeight - (avatar.getHeight() * avatarEndScale)) / 2f;
            // Distance from the avatar's bottom edge down to the bottom of the header, the base of
            // the avatar's downward move.
            final float avatarTranslationYDefault = topLayout.getHeight() - avatar.getBottom();
            final float avatarTranslationXDefault = avatar.getWidth();
            // How much height the avatar loses at full shrink; with 120 px and scale 0.4 that is
            // 72 px, half of which is added below because scaling happens about the centre.
            final float avatarTranslationXScaleDiff = (1 - avatarEndScale) * avatar.getHeight();
            // The header may slide up only until the action bar plus status bar remain on screen;
            // this height is the scroll range that maps to scrollPercent 0..1.
            final float scrollingHeight = topLayout.getHeight() - actionbarHeightPlusActionStatusbarHeight;

            // Horizontal travel that brings the shrunk avatar's visible left edge to one padding
            // from the header's left: its left position plus the margin that centre scaling
            // creates, minus the padding.
            final float avatarTranslationXCogef = avatar.getLeft()
                    + ((avatarTranslationXDefault * (1 - avatarEndScale)) / 2)
                    - globalPadding;

            // Vertical travel for the avatar at full collapse: down to the header's bottom,
            // corrected for the centre scaling and for centring in the action bar.
            final float avatarTranslationYCogef = avatarTranslationYDefault
                    + (avatarTranslationXScaleDiff / 2)
                    - avatarTranslationYFix;

            // Moves the name container so that, at full collapse, it sits vertically centred in
            // the action-bar band at the bottom of the header.
            final float titlesTranslationYCogef = topLayout.getHeight() - nameContainer.getBottom()
                    - (actionbarHeight - nameContainer.getHeight()) / 2;

            // The transparent avatar moves down by half the header height at full collapse, scaled
            // linearly by scrollPercent.
            final float transparentAvatarTanslationCogef = topLayout.getHeight() / 2f;

            // Scaling about the centre is what the translation formulas above assume.
            avatar.setPivotY(avatar.getHeight() / 2f);
            avatar.setPivotX(avatar.getWidth() / 2f);

            // -- register for scroll changes to update the views based on them --
            containerScrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
                @Override
                public void onScrollChanged(ObservableScrollView source, int l, int y, int oldl, int oldy) {
                    try {
                        // -- Scroll processings --
                        final float scroll = clamp(y, 0, scrollingHeight);
                        topLayout.setTranslationY(-scroll);
                        actionbarShadow.setTranslationY(-scroll);
                        // Collapse fraction: a scroll of 150 over a range of 300 gives 0.5;
                        // overscroll is held at 1.
                        scrollPercent = clamp((y / scrollingHeight), 0, 1);
                        // Crossing 0.04 in either direction toggles the settings icon, age row and
                        // last-seen view once, guarded by settingContainerVisibility.
                        if (scrollPercent > 0.04 && settingContainerVisibility) {
                            AnimationHelper.fadeOutWithScale(settingIcon);
                            hideAgeContainer();
                            settingContainerVisibility = false;
                            hideLastSeenContainer();
                        } else if (scrollPercent <= 0.04 && !settingContainerVisibility) {
                            showAgeContainer();
                            // When scrolling back up, another user's settings icon fades back in
                            // only if their picture count is non-zero; on the own profile it
                            // always returns.
                            if (!isMe && otherUserInfo.getPictureCount() != 0)
                                AnimationHelper.fadeInWithScale(settingIcon);
                            else if (isMe)
                                AnimationHelper.fadeInWithScale(settingIcon);

                            settingContainerVisibility = true;
                            showLastSeenContainer();
                        }
                        // Calculate views properties based on current scroll
                        float fixedPercent = (scrollPercent < 0.35f) ? 0 : extend(scrollPercent, .35f, 1f);
                        // The minus sign on the absolute value makes the avatar move left whatever
                        // the sign of the computed coefficient.
                        avatar.setTranslationX(-Math.abs(avatarTranslationXCogef * fixedPercent));
                        avatar.setTranslationY(avatarTranslationYCogef * fixedPercent);
                        // Linear blend from full size to avatarEndScale: at fixedPercent 0.5 and
                        // end scale 0.4 the scale is 0.5 + 0.2 = 0.7.
                        avatar.setScaleX((1 - fixedPercent) + fixedPercent * avatarEndScale);
                        avatar.setScaleY((1 - fixedPercent) + fixedPercent * avatarEndScale);
                        // The avatar's frame background fades from opaque (255) to transparent
                        // over the same range.
                        avatar.getBackground().setAlpha((int) ((1 - fixedPercent) * 255));
                        // A second phase starts at 70% collapse: scrollPercent 0.85 maps to 0.5,
                        // fading the basic info and shadow out and the solid background in.
                        fixedPercent = (scrollPercent < 0.7f) ? 0 : extend(scrollPercent, 0.7f, 1f);
                        basicInfoLayout.setAlpha(1 - fixedPercent);
                        shadow1.setAlpha(1 - fixedPercent);
                        // Math.min keeps the alpha within 1 even if the remapped value overshoots.
                        animatableBackground.setAlpha(Math.min(fixedPercent, 1));
                        transparentAvatar.setTranslationY(transparentAvatarTanslationCogef * scrollPercent);
                        transparentAvatar.setAlpha(TRANSPARENT_ALPHA * (1 - fixedPercent));
                        nameContainer.getBackground().setAlpha((int) ((1 - fixedPercent) * 255));
                        nameContainer.setTranslationY(titlesTranslationYCogef * fixedPercent);
                        // On the own profile the friend-list button travels with the header and,
                        // after its entrance, fades out past half collapse and back in below it;
                        // the visibility checks stop the same animation from restarting on every
                        // scroll frame.
                        if (isMe) {
                            btnFriendListContainer.setTranslationY(-scroll);
                            if (isFriendListBtnAnimate && scrollPercent > 0.5f && btnFriendListContainer.getVisibility() == View.VISIBLE) {
                                AnimationHelper.fadeOutWithScale(btnFriendListContainer);
                            } else if (isFriendListBtnAnimate && scrollPercent <= 0.5f && btnFriendListContainer.getVisibility() != View.VISIBLE) {
                                AnimationHelper.fadeInWithScale(btnFriendListContainer);
                            }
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

    // Small utility functions:
    public static float extend(float v, float min, float max) {
        return (v - min) * (max / (max - min));
    }

    /**
     * Limits v to [min, max]; the max is applied last, so min wins if the bounds are reversed.
     */
    public static float clamp(float v, float min, float max) {
        return Math.max(Math.min(v, max), min);
    }

    /**
     * Paints the header from the given profile and then starts everything that depends on data:
     * the scroll setup, the action-button state, the wheels, the achievements, the last friends
     * and the entrance chain. friendMode and lastSeenSec matter only for other users.
     */
    private void setValues(final Profile profile, String friendMode, int lastSeenSec) {
        if (!isAdded()) {
            return;
        }
        int resId;
        // Header gradient by sex: blue for male, pink for female, and a neutral one for any other
        // value.
        switch (profile.getSex()) {
            case Profile.SEX_TYPE_MALE:
                resId = R.drawable.gradient_blue;
                break;
            case Profile.SEX_TYPE_FEMALE:
                resId = R.drawable.gradient_pink;
                break;
            default:
                resId = R.drawable.gradiant_unknown;
                break;
        }
        topLayout.setBackgroundResource(resId);
        // The round avatar loads 210 ms later and the blurred background copy 500 ms after that,
        // 710 ms in total; both run through the handler, so a pause before then cancels them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageLoaderHelper.load(getActivity(), avatar, profile.avatarLink, profile.getSex());
                    try {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoaderHelper.load(getActivity(), transparentAvatar, profile.avatarLink);
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 210);
        // Hidden first, then shown only for another user, whose settings icon is removed because
        // it opens profile editing.
        lastSeenContainer.setVisibility(View.GONE);
        if (isMe) {
            lastSeenContainer.setVisibility(View.GONE);
        } else {
            lastSeenContainer.setVisibility(View.VISIBLE);
            // The text comes from getComparedDate, for example "recently" under an hour or the
            // hour count under a day.
            lastSeenText.setText(FontUtils.toPersianNumber(getComparedDate(lastSeenSec)));
            settingIcon.setVisibility(View.GONE);
        }
        profileName.setText(profile.getDisplayName());
        // An age of 0 or less is shown as the "unknown" string instead of a number.
        String ageTitle = profile.getAge() > 0 ? FontUtils.toPersianNumber(String.valueOf(profile.getAge())) + getString(R.string.visit_age) :
                getString(R.string.unknown);
        age.setText(ageTitle);

        decreaseFontSize();
        // An empty nickname falls back to the default; if formatting the label throws, it is
        // retried with the default nickname.
        final String userNickName = !TextUtils.isEmpty(profile.getNickName()) ? profile.getNickName() :
                getString(R.string.defultNickName);
        try {
            nickName.setText(getString(R.string.nickName_label, userNickName));
        } catch (Exception e) {
            e.printStackTrace();
            nickName.setText(getString(R.string.nickName_label, getString(R.string.defultNickName)));
        }
        // The state name decides whether a location is known, but the combined state and town name
        // is what gets shown.
        String cityName = !TextUtils.isEmpty(profile.getStateName()) ? profile.getStateAndTownName() : getString(R.string.unknown);
        city.setText(getString(R.string.city_label, cityName));
        // Posted so the scroll setup runs after layout, when the header and avatar sizes it reads
        // are non-zero.
        containerScrollView.post(this::setupScrollListener);
        fabButtons.add(btnFriendContainer);
        fabButtons.add(btnPlayContainer);
        fabButtons.add(btnBlockContainer);
        fabTitle.add(friendTextContainer);
        fabTitle.add(playTextContainer);
        fabTitle.add(blockTextContainer);

        // For other users only: show their coins, set the friend, play and block buttons from the
        // server's friendship string, and grey out play if they disabled invites.
        if (!isMe) {
            setOtherUserCoin(profile.getCoin());
            setFriendShipStatus(friendMode);
            checkIfChatIsDisable();
            checkIfPlayInviteIsDisable(otherUserInfo.getAppData().disablePlayInvite);
        }
        // setLastFriends must run before the entrance chain reaches showUserProcessContainer,
        // which reads the hasLastFriend flag it sets.
        setWheelAnimation();
        setAchievement();
        setLastFriends();
        showTopLayout();

        // The invite dialog opens automatically only when a caller asked for it and the server
        // reports "not_friend".
        if (showFriendRequestDialog && otherUserInfo.getFriend().equals("not_friend")) {
            handler.postDelayed(() -> {
                try {
                    showSendInviteDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1200);
        }
    }

    /**
     * Opens the invitation dialog with the user's display name in quotes; the message entered
     * there is passed to sendFriendRequest.
     */
    private void showSendInviteDialog() {
        try {
            sendFriendRequestDialog = DialogHelper.showInvitationMessageDialog(
                    getFragmentManager(),
                    "\"" + otherUserInfo.getDisplayName() + "\"",
                    otherUserInfo.isAdvanceSearchStatus(),
                    ProfileFragment.this::sendFriendRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals the coin row, which only other users' profiles show, with the count converted by
     * FontUtils.
     */
    private void setOtherUserCoin(int coin) {
        try {
            otherUserCoinContainer.setVisibility(View.VISIBLE);
            otherUserCoin.setText(getString(R.string.coin_count2, FontUtils.toPersianNumber(String.valueOf(coin))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the server's friendship string to a button layout. Every status except "friend",
     * including unknown strings (treated as "not_friend"), also deletes the user from the local
     * friend table so it matches the server.
     */
    private void setFriendShipStatus(String friendMode) {
        switch (friendMode) {
            case "friend":
                setFriendStatus();
                break;
            case "not_friend":
                setNotFriendStatus();
                DataBaseManager.getInstance().deleteFriend(opponentUserId);
                break;
            case "sent_rq":
                setFriendRequestSendStatus();
                DataBaseManager.getInstance().deleteFriend(opponentUserId);
                break;
            case "received_rq":
                setFriendRequestReceivedStatus();
                DataBaseManager.getInstance().deleteFriend(opponentUserId);
                break;
            case "block_me":
                setOtherUserBlockMeStatus();
                DataBaseManager.getInstance().deleteFriend(opponentUserId);
                break;
            case "block":
                setUserIsBlockStatus();
                DataBaseManager.getInstance().deleteFriend(opponentUserId);
                break;
            default:
                setNotFriendStatus();
                DataBaseManager.getInstance().deleteFriend(opponentUserId);
                break;

        }
    }

    /**
     * Only disables play: when the flag is false the button keeps whatever the friendship status
     * set.
     */
    private void checkIfPlayInviteIsDisable(boolean disablePlayInvite) {
        if (disablePlayInvite) {
            btnPlay.setBackgroundColor(getResources().getColor(R.color.gray135));
            btnPlay.setOnClickListener(playDisableClickListener);
        }
    }

    private void checkIfChatIsDisable() {
    }

    /**
     * Asks for confirmation; the left button calls blockUser, and the other buttons only close the
     * dialog.
     */
    private void showBlockDialog() {
        try {
            DialogHelper.showDialog(
                    getFragmentManager(),
                    R.string.dialog_block,
                    R.string.dialog_block_description,
                    getString(R.string.icon_cartooni_lock),
                    R.string.yes,
                    R.string.no, false, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            blockUser();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the user in the question; confirming with the left button calls unBlockUser.
     */
    private void showUnBlockDialog() {
        try {
            DialogHelper.showDialog(
                    getFragmentManager(),
                    R.string.dialog_unblock,
                    getString(R.string.doyouwant_unblock, otherUserInfo.getDisplayName()),
                    getString(R.string.icon_cartooni_unlock),
                    R.string.yes,
                    R.string.no, false, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            unBlockUser();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown from the block button while the two are friends; confirming with the left button calls
     * deleteFriendship.
     */
    private void showUnFriendDialog() {
        try {
            DialogHelper.showDialog(
                    getFragmentManager(),
                    R.string.delete_friend,
                    getString(R.string.delete_friend_dialog_description, otherUserInfo.getDisplayName()),
                    getString(R.string.icon_cartooni_remove_friend),
                    R.string.yes,
                    R.string.no, false, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            deleteFriendship();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The avatar and settings icon share one listener that opens profile editing only on the own
     * profile. The play and block listeners set here are defaults that the set*Status methods may
     * replace once data arrives.
     */
    private void setOnclickListeners() {
        View.OnClickListener settings = view -> {
            if (isMe)
                ((MainActivity) getActivity()).showEditProfileFragment(false);
        };
        avatar.setOnClickListener(settings);
        settingIcon.setOnClickListener(settings);
        showAllAchievementBtn.setOnClickListener(view -> {
            if (isMe)
                ((MainActivity) getActivity()).showAchievementFragment(false);
            else
                ((MainActivity) getActivity()).showAchievementFragment(otherUserInfo.getId());
        });
        // The friend list opens only for the own profile, but in both modes the page scrolls back
        // to the top and the collapse state resets.
        showAllFriendsBtn.setOnClickListener(view -> {
            if (isMe)
                ((MainActivity) getActivity()).showFriendListFragment();
            containerScrollView.smoothScrollTo(0, 0);
            scrollPercent = 0;
        });
        btnPlay.setOnClickListener(playButtonClickListener);
        btnBlock.setOnClickListener(blockButtonClickListener);
        // The friend-list button is visible only in own-profile mode, after showFriendListButton.
        btnFriendList.setOnClickListener(v -> ((MainActivity) getActivity()).showFriendsFragment());
    }

    /**
     * Takes an Integer, so passing null fails with a NullPointerException on unboxing; call before
     * the view is created.
     */
    public void setOpponentUserId(Integer opponentUserId) {
        this.opponentUserId = opponentUserId;
    }

    /**
     * Stores whether setValues should offer the friend-request dialog once the viewed user's data
     * loads.
     */
    public void showFriendRequestDialog(boolean showDialog) {
        this.showFriendRequestDialog = showDialog;
    }

    /**
     * EventBus handler: on the own profile, a non-empty new nickname replaces the label without
     * reloading the profile.
     */
    @Subscribe
    public void changeNickName(NickNameChanged changed) {
        try {
            if (isMe && !TextUtils.isEmpty(changed.getNickName()))
                nickName.setText(getString(R.string.nickName_label, changed.getNickName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus handler: on the own profile, a non-empty new avatar URL is loaded into the round
     * avatar with the stored sex.
     */
    @Subscribe
    public void avatarChanged(AvatarChanged avatarChanged) {
        try {
            if (isMe && !TextUtils.isEmpty(avatarChanged.getAvatarUrl()))
                ImageLoaderHelper.load(getActivity(), avatar, avatarChanged.getAvatarUrl(), profile.getSex());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the stored status string in otherUserInfo changes; the buttons keep their look until a
     * set*Status call repaints them.
     */
    @Subscribe
    public void changeBlockState(FriendShipChangedEvent changedEvent) {
        try {
            otherUserInfo.setFriend(changedEvent.getStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a click animation on the last-seen view and then a long toast with the full last-seen
     * text; ignored while lastSeenTime is 0.
     */
    @Subscribe
    public void lastSeenClicked(LastSeenClicked lastSeenClicked) {
        try {
            if (lastSeenTime > 0)
                AnimationHelper.clickAnimation(lastSeenContainer, () -> {
                    try {
                        Toaster.toast(getActivity(), getString(R.string.last_seen_toast, FontUtils.toPersianNumber(getComparedDate(lastSeenTime))), Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the toolbar shadow again on return, guarded because the host may not be MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).hideToolbarShadow();
    }

    @Override
    public void onPause() {
        // Resetting the scroll and scrollPercent here means setAvatarAnim plays the pop-in again
        // on the next load.
        containerScrollView.smoothScrollTo(0, 0);
        scrollPercent = 0f;
        super.onPause();
        // Drops every pending handler step: data load, image loads, entrance stages and dialogs
        // scheduled for later.
        handler.removeCallbacksAndMessages(null);
        showFriendRequestDialog = false;
    }

    /**
     * Undoes onCreateView: unregisters from EventBus, empties the achievement list and restores
     * the opaque toolbar without the close button.
     */
    @Override
    public void onDestroyView() {
        try {
            EventBus.getDefault().unregister(this);
            if (achievements != null)
                achievements.clear();
            ((MainActivity) getActivity()).setToolbarTransparent(false);
            ((MainActivity) getActivity()).hideToolbarCloseBtn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * First stage of the entrance chain: as the header bounces in, the avatar pop-in starts and,
     * 600 ms later, the name and last seen; when the bounce ends, the action-bar shadow and basic
     * info appear.
     */
    private void showTopLayout() {
        try {
            YoYo.with(Techniques.BounceInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                topLayout.setVisibility(View.VISIBLE);
                                setAvatarAnim();
                                handler.postDelayed(() -> {
                                    try {
                                        showNameContainer();
                                        showLastSeenContainer();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, 600);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                showActionBarShadow();
                                showBasicInfoLayout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(1000)
                    .playOn(topLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the avatar's scale-in 500 ms later only when the header is less than 40% collapsed;
     * otherwise the avatar is just made visible so it keeps the scroll transforms.
     */
    private void setAvatarAnim() {
        try {
            if (scrollPercent < .4f) {
                // Posted on the avatar view rather than the shared handler, so onPause's handler
                // clearing does not cancel it.
                avatar.postDelayed(() -> {
                    try {
                        ((MainActivity) getActivity()).hideToolbarShadow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AnimatorSet animatorSet = AnimUtils.getScaleFromCenterAnimation(avatar);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    avatar.setAlpha(1f);
                                    avatar.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // On the own profile the settings icon pops in after the avatar
                                // finishes.
                                if (isMe && !disableSettingContainer)
                                    showSettingContainer();
                            }
                        });
                        animatorSet.setDuration(400).start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);
            } else {
                try {
                    avatar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the settings icon in from its centre over 400 ms, making it visible as the animation
     * starts.
     */
    private void showSettingContainer() {
        try {
            AnimatorSet animatorSet = AnimUtils.getScaleFromCenterAnimation(settingIcon);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        settingIcon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            animatorSet.setDuration(400).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounces the own-profile friend-list button in; at the end it allows scroll-driven hiding and
     * shows the pending friend-request count badge when that count is above zero.
     */
    private void showFriendListButton() {
        try {
            YoYo.with(Techniques.BounceIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                btnFriendListContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isFriendListBtnAnimate = true;
                            try {
                                if (isMe && profile.getFriendRequestCount() > 0) {
                                    // The badge font is loaded from assets by name each time the
                                    // button finishes its entrance.
                                    txtFriendRequestCount.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_iransans)));
                                    txtFriendRequestCount.setText(FontUtils.toPersianNumber(String.valueOf(profile.getFriendRequestCount())));
                                    AnimationHelper.fadeInWithScale(txtFriendRequestCount);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(btnFriendListContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For other users: cancels any pending hide, bounces the icon in, then shows the text parts
     * with full alpha again to undo the FadeOut left by hideLastSeenContainer. On the own profile
     * the view stays gone.
     */
    private void showLastSeenContainer() {
        try {
            if (!isMe) {
                handler.removeCallbacksAndMessages(hideTextContainer);
                YoYo.with(Techniques.BounceIn)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    lastSeenContainer.setVisibility(View.VISIBLE);
                                    lastSeenIcon.setVisibility(View.VISIBLE);
                                    lastSeenIcon.setAlpha(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                try {
                                    lastSeenTextContainer.setAlpha(1);
                                    lastSeenTextContainer.setVisibility(View.VISIBLE);
                                    lastSeen.setVisibility(View.VISIBLE);
                                    lastSeenText.setVisibility(View.VISIBLE);
                                    lastSeenIcon.setVisibility(View.VISIBLE);
                                    lastSeenIcon.setAlpha(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .duration(500)
                        .playOn(lastSeenIcon);
            } else {
                lastSeenContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reverse of showLastSeenContainer: the texts are removed at once, the container fades
     * over 500 ms, and after 300 ms hideTextContainer zooms the icon out.
     */
    private void hideLastSeenContainer() {
        try {
            if (!isMe) {
                lastSeen.setVisibility(View.GONE);
                lastSeenText.setVisibility(View.GONE);
                handler.postDelayed(hideTextContainer, 300);
                YoYo.with(Techniques.FadeOut)
                        .duration(500)
                        .playOn(lastSeenTextContainer);

            } else {
                lastSeenContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second stage: once the name container has faded up, other users get the staggered action
     * buttons and the own profile gets the friend-list button; then the section title, and 200 ms
     * later the wheels.
     */
    private void showNameContainer() {
        try {
            YoYo.with(Techniques.FadeInUp)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                nameContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                if (!isMe) {
                                    playFabAnimations();
                                } else {
                                    showFriendListButton();
                                }
                                showFunctionalityTitle();
                                handler.postDelayed(() -> showWheelContainer(), 200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(nameContainer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the age, nickname and city block up, making it visible at the start so the animation
     * can be seen.
     */
    private void showBasicInfoLayout() {
        try {
            YoYo.with(Techniques.FadeInUp)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                basicInfoLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(basicInfoLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the shadow under the transparent action bar in from above once the header bounce has
     * ended.
     */
    private void showActionBarShadow() {
        try {
            YoYo.with(Techniques.FadeInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                actionbarShadow.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(actionbarShadow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts each button's bounce 150 ms after the previous one (100, 250 and 400 ms for three
     * buttons), passing true only for the last index.
     */
    private void playFabAnimations() {
        for (int i = 0; i < fabButtons.size(); i++) {
            final boolean shouldBlockButtonEnd = (i == fabButtons.size() - 1);
            final int index = i;
            handler.postDelayed(() -> {
                animateFABButtons(fabButtons.get(index), fabTitle.get(index), shouldBlockButtonEnd);
            }, 100 + 150 * i);
        }
    }

    /**
     * Bounces the button in over 500 ms and, when it lands, drops its title in over 200 ms; each
     * view turns visible only as its own animation starts.
     */
    private void animateFABButtons(View floatingActionButton, View textContainer, boolean isAnimationEnd) {
        try {
            YoYo.with(Techniques.BounceIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                floatingActionButton.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                YoYo.with(Techniques.FadeInDown)
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                try {
                                                    textContainer.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .duration(200)
                                        .playOn(textContainer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(floatingActionButton);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fades the section title above the wheels up; it has no follow-up step when it ends.
     */
    private void showFunctionalityTitle() {
        try {
            YoYo.with(Techniques.FadeInUp)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                functionalityTitle.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }
                    })
                    .duration(500)
                    .playOn(functionalityTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Third stage: the wheels bounce in, and when they finish the user-process block fades up.
     */
    private void showWheelContainer() {
        try {
            YoYo.with(Techniques.BounceIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                wheelContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                showUserProcessContainer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(wheelContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last stage: after the stats block fades in, the last-friends row follows only if
     * setLastFriends found any.
     */
    private void showUserProcessContainer() {
        try {
            YoYo.with(Techniques.FadeInUp)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                userProcessContiner.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (hasLastFriend)
                                showLastFriendContainer();
                        }
                    })
                    .duration(500)
                    .playOn(userProcessContiner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts true; setLastFriends sets it to false when there are no friends to show, which ends
     * the entrance chain one step early.
     */
    private boolean hasLastFriend = true;

    /**
     * Fades the last-friends row up; setLastFriends has already filled it.
     */
    private void showLastFriendContainer() {
        try {
            YoYo.with(Techniques.FadeInUp)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                lastFriendsContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(lastFriendsContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One animation instance drives all three wheels, starting 600 ms after the call. Its
     * constructor reads the stats immediately, so in other-user mode it must run after
     * otherUserInfo holds server data, as it does inside setValues.
     */
    private void setWheelAnimation() {
        try {
            valuesAnimation = new WheelsAnimation();
            valuesAnimation.setDuration(WHEEL_ANIM_DURATION);
            valuesAnimation.setInterpolator(new DecelerateInterpolator(40));
            valuesAnimation.setStartOffset(600);
            wheelLoose.startAnimation(valuesAnimation);
            wheelWin.startAnimation(valuesAnimation);
            wheelTime.startAnimation(valuesAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts null and swallows errors from dismissing a dialog that is already gone.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog != null)
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * Inner animation that owns no view; on each frame it sets the three wheel percentages and
     * label texts on the fragment's fields. The constructor resets them to zero and computes
     * target fractions, and applyTransformation grows toward those targets with the interpolated
     * time.
     */
    public class WheelsAnimation extends Animation {

        private float mainTime, looseCount, winCount, averageTimePercent, winPercent, losePercent;

        public WheelsAnimation() {
            try {
                // Each wheel starts at 0.001 and each label at zero so a re-run starts from empty.
                wheelLoose.setPercent(0.001f);
                wheelWin.setPercent(0.001f);
                wheelTime.setPercent(0.001f);
                looseCountText.setText(FontUtils.toPersianNumber("0 | 0%"));
                winCountText.setText(FontUtils.toPersianNumber("0 | 0%"));
                averageTimeText.setText(FontUtils.toPersianNumber("0") + " s");
                if (isMe) {
                    mainTime = profile.mainTime;
                    // Win and loss counts are stored encoded and decoded through EncodeUtils
                    // before any arithmetic.
                    looseCount = EncodeUtils.decodeNumber(profile.geteLoseCount());
                    winCount = EncodeUtils.decodeNumber(profile.geteWinCount());
                } else {
                    Profile otherProfile = otherUserInfo.getProfile();
                    // The other user's app data is copied into their profile object before its
                    // stats are read.
                    otherProfile.setAppData(otherUserInfo.getAppData());
                    mainTime = otherProfile.mainTime;
                    looseCount = EncodeUtils.decodeNumber(otherProfile.geteLoseCount());
                    winCount = EncodeUtils.decodeNumber(otherProfile.geteWinCount());
                }

                // Average time is capped at 10 seconds, and the wheel fraction is the time over
                // 10; for example 6.5 s gives 0.65.
                if (mainTime > 10)
                    mainTime = 10;

                averageTimePercent = mainTime / 10;
                winPercent = 0;
                losePercent = 0;

                // With no games played both fractions stay 0, and the win and loss wheels are
                // skipped each frame because they fall below 0.01.
                float divideFact = looseCount + winCount;
                if (divideFact != 0) {
                    // The fractions are shares of all games: 3 losses and 9 wins give 0.25 and
                    // 0.75.
                    losePercent = looseCount / divideFact;
                    winPercent = winCount / divideFact;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Updates happen only while the interpolated time is below 1; the final frame changes
            // nothing, so the last values drawn are those from the frame before.
            if (interpolatedTime < 1) {
                try {
                    // Adds 0.01 so the displayed value reaches 1.0 at interpolated time 0.99.
                    float value = interpolatedTime + 0.01f;
                    super.applyTransformation(value, t);
                    if (losePercent >= 0.01f) {
                        // An exact loss share of 1 draws the full wheel and "100%" at once instead
                        // of growing.
                        if (losePercent == 1) {
                            wheelLoose.setPercent(losePercent);
                            looseCountText.setText(FontUtils.toPersianNumber(FontUtils.toPersianNumber((int) looseCount + " | 100") + "%"));
                        } else {
                            // The wheel's drawn fraction is capped at 0.95, while the label still
                            // grows toward the true percentage.
                            if (losePercent <= 0.95f) {
                                wheelLoose.setPercent(losePercent * value);
                            } else {
                                wheelLoose.setPercent(0.95f * value);
                            }
                            // The label is cut to two characters when the text is longer than
                            // three: 0.25 * 0.5 * 100 gives "12.5", shown as "12"; "5.0" is three
                            // characters and stays as is.
                            String preNumber = String.valueOf((losePercent * value) * 100);
                            String number = preNumber.length() > 3 ? preNumber.substring(0, 2) : preNumber;
                            looseCountText.setText(FontUtils.toPersianNumber(FontUtils.toPersianNumber((int) looseCount + " | " + number) + "%"));
                        }
                    }
                    if (winPercent >= 0.01f) {
                        if (winPercent == 1) {
                            wheelWin.setPercent(winPercent);
                            winCountText.setText(FontUtils.toPersianNumber(FontUtils.toPersianNumber((int) winCount + " | 100") + "%"));
                        } else {
                            // Same scheme as the loss wheel, with the drawn fraction capped at
                            // 0.93.
                            if (winPercent <= 0.93f) {
                                wheelWin.setPercent(winPercent * value);
                            } else {
                                wheelWin.setPercent(0.93f * value);
                            }
                            String preNumber = String.valueOf((winPercent * value) * 100);
                            String number = preNumber.length() > 3 ? preNumber.substring(0, 2) : preNumber;
                            winCountText.setText(FontUtils.toPersianNumber(FontUtils.toPersianNumber((int) winCount + " | " + number) + "%"));
                        }
                    }
                    if (averageTimePercent >= 0.01f) {
                        // Because mainTime is capped at 10 and averageTimePercent is mainTime /
                        // 10, this product reaches 10 only when mainTime is 10, which fills the
                        // wheel and shows "10 s" at once.
                        if (averageTimePercent * mainTime >= 10) {
                            wheelTime.setPercent(1);
                            averageTimeText.setText(FontUtils.toPersianNumber(String.valueOf(10)) + " s");
                        } else {
                            // The time wheel's drawn fraction is capped at 0.9.
                            if (averageTimePercent <= 0.9f) {
                                wheelTime.setPercent(averageTimePercent * value);
                            } else {
                                wheelTime.setPercent(0.9f * value);
                            }
                            // Whole seconds shown grow with the animation: a mainTime of 6.5 at
                            // value 0.5 shows "3 s".
                            averageTimeText.setText(FontUtils.toPersianNumber((int) (mainTime * value) + "") + " s");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * For other users on small phones, the age, nickname and city are set to 12 dip to fit beside
     * the coin row.
     */
    private void decreaseFontSize() {
        if (isMe)
            return;
        if (ViewUtils.isSmallPhone(getActivity())) {
            age.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            nickName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            city.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    /**
     * Buckets seconds-ago into text: under 3600 is "recently"; under 86400 gives whole hours (7300
     * s gives 2); under 172800 is "yesterday"; strictly between 259200 and 604800 gives whole days
     * (400000 s gives 4). Every other value, including 172800 to 259200, becomes a calendar date.
     */
    private String getComparedDate(long seconds) {
        if (seconds < 3600) {
            return getString(R.string.recently);
        } else if (seconds < 86400) {
            return getString(R.string.some_hours_ago, FontUtils.toPersianNumber(String.valueOf((seconds / 3600))));
        } else if (seconds < 172800) { // 2 * 86400, 2 days
            return getString(R.string.yesterday);
        } else if (seconds < 604800 && seconds > 259200) { // 7 * 86400, 7 days 3*86400
            return getString(R.string.some_days_ago, FontUtils.toPersianNumber(String.valueOf((seconds / 86400))));
        } else {
            // Converts "seconds ago" into an absolute time in milliseconds before formatting it as
            // a date.
            return FontUtils.toPersianNumber(getDateString(System.currentTimeMillis() - (seconds * 1000)));
        }
    }

    /**
     * Formats the instant in the fixed GMT+3:30 zone, cuts the year, month and day out by fixed
     * positions of the "yyyy-MM-dd" prefix, and converts them with CalendarTool; the hour part of
     * the pattern is never read.
     */
    private String getDateString(long millisSecond) {
        Date netDate = (new Date(millisSecond));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        TimeZone tz = TimeZone.getTimeZone("GMT+3:30");
        sdf.setTimeZone(tz);
        String fullStringDate = sdf.format(netDate);
        String year = fullStringDate.substring(0, 4);
        String month = fullStringDate.substring(5, 7);
        String day = fullStringDate.substring(8, 10);
        final CalendarTool calendarTool = new CalendarTool(Integer.valueOf(year),
                Integer.valueOf(month),
                Integer.valueOf(day));
        return calendarTool.getIranianDate();
    }

    /**
     * Removes the achievement views added by the previous call, one per item of the old list (any
     * error there is ignored), then rebuilds the row from the own profile or the server data.
     */
    private void setAchievement() {
        if (achievements != null) {
            try {
                achievementsLinearLayout.removeViews(0, achievements.size());
            } catch (Exception e) {
            }
            achievements.clear();
        }
        int achievementsCount;
        if (isMe) {
            achievements = profile.getUserAchievements();
            achievementsCount = profile.getAchievementsCount();

        } else {
            achievements = otherUserInfo.getAchievement();
            achievementsCount = otherUserInfo.getAchievementsCount();
        }
        AchievementAdpater adapter = new AchievementAdpater(getActivity(), getFragmentManager(), achievements, isMe);
        adapter.setSampleAchivementFlag(true);
        // The gap between items is one padding, plus a small padding on small phones.
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.global_padding);
        if (ViewUtils.isSmallPhone(getActivity())) {
            int globalPaddingRe = getResources().getDimensionPixelSize(R.dimen.global_padding_small);
            paddingRight = paddingRight + globalPaddingRe;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(paddingRight, 0, getResources().getDimensionPixelSize(R.dimen.global_padding), 0);
        int size = achievements.size();
        // The completed count is the list size only if the first item is finished, otherwise 0:
        // five items with the first finished give 5.
        float currentCount = (size > 0 && achievements.get(0).isFinished() ? size : 0);
        float totalCount = achievementsCount;
        setAchivementProgress(currentCount, totalCount);
        // Adapter items are inflated straight into the horizontal LinearLayout, all sharing one
        // layout-params object.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, null);
            listItem.setLayoutParams(params);
            achievementsLinearLayout.addView(listItem);
        }

        // Posted so the row's width is known; it then scrolls to the right end.
        achievementsScrollView.post(() -> {
            try {
                achievementsScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                achievementsScrollView.scrollTo(achievementsScrollView.getWidth(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows current over total as a wheel, a whole percentage and a count: 5 of 20 gives 0.25 and
     * "25 %". A zero result, or 0 / 0, which is NaN and fails the test, hides the wheel. The tap
     * toast always shows both numbers.
     */
    private void setAchivementProgress(float current, float total) {
        float percent = current / total;
        if (percent > 0) {
            achievementsPercentWheel.setPercent(percent);
            achievementPercentText.setText(FontUtils.toPersianNumber(((int) (percent * 100)) + " %"));
            achievementsCountText.setText(FontUtils.toPersianNumber(String.valueOf((int) current)));
        } else {
            achievementWheelContainer.setVisibility(View.GONE);
        }
        achievementWheelContainer.setOnClickListener(v ->
                Toaster.toast(getActivity(), getString(R.string.completedCount, FontUtils.toPersianNumber(String.valueOf((int) current)),
                        FontUtils.toPersianNumber(String.valueOf((int) total)))));
    }

    /**
     * Rebuilds the last-friends row: the own profile reads from the local database, passing 12,
     * and shows the show-all button; another user's list comes from the server without that
     * button. An empty or null list hides the row and stops the entrance chain before it.
     */
    private void setLastFriends() {
        if (lastFriends != null) {
            try {
                // Removes as many children as the previous list had; errors from a mismatch are
                // ignored.
                lastFriendLinearLayout.removeViews(0, lastFriends.size());
            } catch (Exception e) {
            }
            lastFriends.clear();
        }
        if (isMe) {
            lastFriends = DataBaseManager.getInstance().getLastFriend(12);
            showAllFriendsBtn.setVisibility(View.VISIBLE);
        } else {
            lastFriends = getOtherUserFriendList();
            showAllFriendsBtn.setVisibility(View.GONE);
        }

        if (lastFriends == null || lastFriends.size() == 0) {
            lastFriendsContainer.setVisibility(View.GONE);
            hasLastFriend = false;
            return;
        }
        LastFriendsAdapter adapter = new LastFriendsAdapter(getActivity(), getFragmentManager(), lastFriends);
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.global_padding);
        if (ViewUtils.isSmallPhone(getActivity())) {
            int paddingSmall = getResources().getDimensionPixelSize(R.dimen.global_padding_small);
            paddingRight = paddingRight + paddingSmall;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(paddingRight, 0, getResources().getDimensionPixelSize(R.dimen.global_padding), 0);
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, null);
            listItem.setLayoutParams(params);
            lastFriendLinearLayout.addView(listItem);
        }
        // Posted so the scroll width is measured, then jumps to the right end as the achievement
        // row does.
        lastFriendScrollView.post(() -> {
            try {
                lastFriendScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                lastFriendScrollView.scrollTo(lastFriendScrollView.getWidth(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Converts the server's last-friend entries into Friend rows for LastFriendsAdapter; it needs
     * a non-null list, because a for-each over null throws a NullPointerException.
     */
    private List<Friend> getOtherUserFriendList() {
        List<Friend> list = new ArrayList<>();
        List<SearchUserSerializer> serializers = otherUserInfo.getLastFriends();
        for (SearchUserSerializer res : serializers) {
            list.add(new Friend(res.getUserId(), res.getFullName(), res.getAvatarLink(),
                    res.getLocation(), res.getAge(), res.getSex()));
        }
        return list;
    }

    /**
     * When online, a guest account is sent back and to login with request code 10, which
     * onActivityResult handles, and any other account fetches the profile. When offline, a dialog
     * offers retry (left, which calls this method again) or exit (right, which goes back).
     */
    public void loadOtherUserProfile() {
        if (GeneralHelper.isOnline(getActivity())) {
            //start loading profile data
            if (DataBaseManager.getInstance().getProfile().isGuest()) {
                getActivity().onBackPressed();
                ((MainActivity) getActivity()).showLoginActivity(10);
            } else {
                getUserInfo(opponentUserId);
            }
        } else {
            DialogHelper.showDialog(
                    getFragmentManager(),
                    null,
                    getString(R.string.notOnline),
                    getString(R.string.checkInternetConnectionAndRetry),
                    "",
                    getString(R.string.retry),
                    getString(R.string.exit), false, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            loadOtherUserProfile();
                        }

                        @Override
                        public void onRightButtonClick() {
                            ((MainActivity) getActivity()).back();
                        }

                        @Override
                        public void onCloseButtonClick() {
                        }
                    });
        }
    }

    /**
     * Creates a chat-user row if none exists, otherwise refreshes the stored one, and always
     * writes the latest name, sex, avatar and GCM id from otherUserInfo through insertChatUser.
     */
    private void insertOrUpdateChatUser(int userId) {
        try {
            ChatUser user;
            if (DataBaseManager.getInstance().getChatUser(userId) == null) {
                user = new ChatUser(userId, otherUserInfo.getDisplayName(), null, false, 0);
            } else {
                user = DataBaseManager.getInstance().getChatUser(userId);
            }
            user.userId = userId;
            user.setName(otherUserInfo.getDisplayName());
            user.setSex(otherUserInfo.getSex());
            user.setAvaterLink(otherUserInfo.getAvatarLink());
            user.setGCMId(otherUserInfo.getGCMId());
            DataBaseManager.getInstance().insertChatUser(user);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a loading dialog and fetches the user. On success it stores the data, sends a visit
     * notice unless either side blocked the other, paints the screen and marks this user's visit
     * notifications as seen. On a not-found error it deletes the local chat, friend and visit
     * records and leaves; any other error offers retry or exit.
     */
    private void getUserInfo(final int opponent_user_id) {
        dialog = DialogHelper.showLoadingDialog(getActivity().getSupportFragmentManager());
        ServiceHelper.getInstance().getUserInfo(opponent_user_id, new Callback<UserSerializer>() {
            @Override
            public void success(final UserSerializer memberInfo, Response response) {
                dismissDialog(dialog);
                // An empty response only closes the loading dialog and leaves the screen
                // unpainted.
                if (memberInfo == null)
                    return;
                otherUserInfo = memberInfo;
                if (!otherUserInfo.userIsBlockedByMe() && !otherUserInfo.userBlockMe())
                    checkInvisibleVisit(memberInfo.getId(), memberInfo.getGCMId());
                try {
                    lastSeenTime = memberInfo.getLastSeen();
                    setValues(memberInfo.getProfile(), memberInfo.getFriend(), lastSeenTime);
                    DataBaseManager.getInstance().updateNotificationState(otherUserInfo.getId(), NotificationModel.VISIT_TYPE, NotificationModel.STATE_SEEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog(dialog);
                try {
                    if (RetrofitErrorHandler.isNotFoundError(error)) {
                        DataBaseManager.getInstance().deleteChatUser(opponent_user_id);
                        DataBaseManager.getInstance().deleteFriend(opponent_user_id);
                        DataBaseManager.getInstance().deleteVisitProfileModelByUser(opponent_user_id);
                        Toaster.toast(getActivity(), getString(R.string.userDeleted), Toast.LENGTH_LONG);
                        ((MainActivity) getActivity()).setToolbarTransparent(false);
                        getActivity().onBackPressed();
                    } else {
                        DialogHelper.showDialog(
                                getFragmentManager(),
                                null,
                                getString(R.string.notConnectToServer),
                                getString(R.string.cantConnectToServer),
                                "",
                                getString(R.string.retry),
                                getString(R.string.exit), false, false,
                                new DialogButtonsClickListenerAdapter() {
                                    @Override
                                    public void onLeftButtonClick() {
                                        loadOtherUserProfile();
                                    }

                                    @Override
                                    public void onRightButtonClick() {
                                        if (getActivity() != null)
                                            ((MainActivity) getActivity()).back();
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Counts profile views in preferences: while the stored count is below 15 it is increased; on
     * the call that finds 15 it resets to 0 and shows the special-package dialog, so from a stored
     * 0 the dialog comes on the 16th call. The context must be an AppCompatActivity.
     */
    private void checkAndShowSpecialPackage(Context context) {
        try {
            int order = PreferenceHandler.getProfileShowedCount(context);
            if (order < SHOW_SPECIAL_PACKAGE_LIMIT) {
                order++;
                PreferenceHandler.setProfileShowedCount(context, order);
            } else {
                PreferenceHandler.setProfileShowedCount(context, 0);
                DialogHelper.showSpecialPackageDialog(
                        ((AppCompatActivity) context).getSupportFragmentManager(),
                        4);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The visit push and the package counter run only when both users' sexes are known and differ,
     * and the golden package's time-left value is not later than now.
     */
    private void checkInvisibleVisit(int otherUserId, String otherUserGCMID) {
        try {
            profile = DataBaseManager.getInstance().getProfile();
            if (profile.getSex() != Profile.SEX_TYPE_UNKNOWN && otherUserInfo.getSex() != Profile.SEX_TYPE_UNKNOWN
                    && profile.getSex() != otherUserInfo.getSex()
                    && profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() <= 0) {
                {
                    sendVisitPush(otherUserId, otherUserGCMID);
                    checkAndShowSpecialPackage(getActivity());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the sender fields from the freshly read local profile and the receiver's username
     * from otherUserInfo for the once-a-day check.
     */
    private void sendVisitPush(int otherUserId, String otherUserGCMID) {
        Profile profile = DataBaseManager.getInstance().getProfile();
        try {
            checkIfVisitedToday(
                    profile.getId(),
                    profile.getEmail(),
                    otherUserId,
                    otherUserInfo.getUsername(),
                    profile.getDisplayName(),
                    otherUserGCMID,
                    profile.getAvatarLink(),
                    profile.getAge(),
                    profile.getSex());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps a cached map from receiver id to the earliest time the next visit push may go. A push
     * is sent when the map is empty, when the receiver is missing, or when the stored time has
     * passed, and each send stamps now + ONE_DAY. If anything throws, the push is sent anyway.
     */
    private void checkIfVisitedToday(
            final int senderId,
            final String senderEmail,
            final int receiverId,
            final String receiverEmail,
            final String name,
            final String gcid,
            final String avatar,
            final int age,
            final int sex) {
        try {

            HashMap<Integer, Long> map = CacheHelper.getInstance().getAllVisitedProfile(getActivity());
            if (map != null && map.size() > 0) {
                if (map.containsKey(receiverId)) {
                    // For example a stamp of T + 86400000 set at time T lets the next push go only
                    // after T + 86400000.
                    if (System.currentTimeMillis() > map.get(receiverId)) {
                        map.remove(receiverId);
                        map.put(receiverId, System.currentTimeMillis() + ONE_DAY);
                        CacheHelper.getInstance().cacheVisitProfileContext(getActivity(), map);
                        new SendVisitNotification(
                                senderId,
                                senderEmail,
                                receiverId,
                                receiverEmail,
                                name,
                                gcid,
                                avatar,
                                age,
                                sex).execute();
                    } else {
                        // Still inside the 24-hour window for this receiver, so only a log line is
                        // written.
                        Logger.d("visit profile has sent today");
                    }
                } else {
                    map.put(receiverId, System.currentTimeMillis() + ONE_DAY);
                    CacheHelper.getInstance().cacheVisitProfileContext(getActivity(), map);
                    new SendVisitNotification(
                            senderId,
                            senderEmail,
                            receiverId,
                            receiverEmail,
                            name,
                            gcid,
                            avatar,
                            age,
                            sex).execute();
                }
            } else {
                HashMap<Integer, Long> newMap = new HashMap<>();
                newMap.put(receiverId, System.currentTimeMillis() + ONE_DAY);
                CacheHelper.getInstance().cacheVisitProfileContext(getActivity(), newMap);
                new SendVisitNotification(
                        senderId,
                        senderEmail,
                        receiverId,
                        receiverEmail,
                        name,
                        gcid,
                        avatar,
                        age,
                        sex).execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new SendVisitNotification(
                    senderId,
                    senderEmail,
                    receiverId,
                    receiverEmail,
                    name,
                    gcid,
                    avatar,
                    age,
                    sex).execute();
        }
    }

    /**
     * Shows the age row only on a transition from hidden.
     */
    private void showAgeContainer() {
        if (!ageContainerVisible) {
            ageContainerVisible = true;
            ageContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideAgeContainer() {
        if (ageContainerVisible) {
            ageContainerVisible = false;
            ageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * For friends the add button is greyed and only says they are already friends, and the block
     * button becomes a red remove-friend action that opens showUnFriendDialog; the play button is
     * left as it was.
     */
    private void setFriendStatus() {
        btnFriend.setBackgroundColor(getResources().getColor(R.color.gray135));
        btnFriend.setOnClickListener(v -> Toaster.toast(getActivity(), getString(R.string.already_friend)));
        iconBlockButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony)));
        iconBlockButton.setText(getString(R.string.icon_cartooni_remove_friend));
        blockTopTitle.setText(getString(R.string.delete_friend_top_title));
        blockBottomTitle.setText(getString(R.string.delete_friend_bottom_title));
        btnBlock.setBackgroundColor(getResources().getColor(R.color.badge_red));
        btnBlock.setOnClickListener(v -> showUnFriendDialog());
    }

    /**
     * The baseline layout: the three buttons get their normal colours and actions. The block-me
     * and blocked states call it first and then override parts, and deleteFriendship and
     * unBlockUser use it to return to this state.
     */
    private void setNotFriendStatus() {
        btnFriend.setBackgroundColor(getResources().getColor(R.color.app_blue_medium));
        btnFriend.setOnClickListener(v -> showSendInviteDialog());

        btnPlay.setBackgroundColor(getResources().getColor(R.color.app_green4));
        btnPlay.setOnClickListener(playButtonClickListener);
        blockTopTitle.setText(getString(R.string.blockUser));
        blockBottomTitle.setText(getString(R.string.this_user));
        iconBlockButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony)));
        iconBlockButton.setText(getString(R.string.icon_cartooni_lock));
        btnBlock.setBackgroundColor(getResources().getColor(R.color.badge_red));
        btnBlock.setOnClickListener(blockButtonClickListener);
    }

    /**
     * Starts from the baseline, then greys all three buttons and points them at one toast saying
     * this user blocked the local user.
     */
    private void setOtherUserBlockMeStatus() {
        setNotFriendStatus();
        btnFriend.setBackgroundColor(getResources().getColor(R.color.gray135));
        btnFriend.setOnClickListener(otherUserBlockMeClickListener);

        btnPlay.setBackgroundColor(getResources().getColor(R.color.gray135));
        btnPlay.setOnClickListener(otherUserBlockMeClickListener);

        blockTopTitle.setText(getString(R.string.blockUser));
        blockBottomTitle.setText(getString(R.string.this_user));
        iconBlockButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony)));
        iconBlockButton.setText(getString(R.string.icon_cartooni_lock));
        btnBlock.setBackgroundColor(getResources().getColor(R.color.gray135));
        btnBlock.setOnClickListener(otherUserBlockMeClickListener);

    }

    /**
     * Starts from the baseline, so the icon font is already set; play then explains the block and
     * offers unblock, and the block button turns purple and toggles to the unblock dialog.
     */
    private void setUserIsBlockStatus() {
        setNotFriendStatus();
        btnPlay.setBackgroundColor(getResources().getColor(R.color.gray135));
        btnPlay.setOnClickListener(blockOtherUserClickListener);
        btnFriend.setBackgroundColor(getResources().getColor(R.color.gray135));
        btnFriend.setOnClickListener(otherUserBlockMeClickListener);
        blockTopTitle.setText(getString(R.string.unBlockUser));
        blockBottomTitle.setText(getString(R.string.this_user));
        iconBlockButton.setText(getString(R.string.icon_cartooni_unlock));
        btnBlock.setBackgroundColor(getResources().getColor(R.color.palette_light_purple));
        btnBlock.setOnClickListener(blockButtonClickListener);
    }

    /**
     * After a request is sent the add button is greyed and only tells the user to wait for a
     * reply.
     */
    private void setFriendRequestSendStatus() {
        btnFriend.setBackgroundColor(getResources().getColor(R.color.gray190));
        btnFriend.setOnClickListener(v -> Toaster.toast(getActivity(), getString(R.string.wait_for_response), Toast.LENGTH_LONG));
    }

    /**
     * A pending incoming request turns the add button green; tapping it accepts through
     * approveFriendRequest.
     */
    private void setFriendRequestReceivedStatus() {
        btnFriend.setBackgroundColor(getResources().getColor(R.color.app_green2));
        btnFriend.setOnClickListener(v -> approveFriendRequest());
    }

    /**
     * Sends the typed message with a friend request. On success both dialogs close; a limited
     * response shows the limit dialog 1 s later, otherwise the status becomes "sent_rq" and the
     * button changes. A forbidden error is read for a known code; anything else shows a connection
     * toast.
     */
    private void sendFriendRequest(String message) {
        final DialogFragment dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().sendFriendRequest(otherUserInfo.getId(), message, new Callback<FriendRequestResponse>() {
            @Override
            public void success(final FriendRequestResponse response, Response response2) {
                try {
                    dismissDialog(dialog);
                    dismissDialog(sendFriendRequestDialog);
                    if (response.isLimited()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The remaining wait is shown in whole hours with a minimum of
                                    // 1: 5400 s gives 1, and 1800 s also gives 1 after the floor.
                                    int hours = (response.getTimeLeft() / 3600);
                                    if (hours < 1)
                                        hours = 1;
                                    String description = getString(R.string.friend_request_limit_desc, FontUtils.toPersianNumber(String.valueOf(response.getRequestCount()))
                                            , FontUtils.toPersianNumber(String.valueOf(hours)));
                                    DialogHelper.showFriendRequestLimitDialog(
                                            getFragmentManager(),
                                            getString(R.string.dialog_friend_request_limit_title)
                                            , description,
                                            getString(R.string.ok),
                                            R.drawable.popup_btn_gray_selector,
                                            response.getTimeLeft(), true, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);
                    } else {
                        otherUserInfo.setFriend("sent_rq");
                        Toaster.toast(getActivity(), getString(R.string.friend_request_sent));
                        setFriendRequestSendStatus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(dialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (RetrofitErrorHandler.isForbiddenError(error)) {
                    try {
                        // The error body is read from the Retrofit error's cause as a
                        // RetrofitErrorModel; "request_limit" shows nothing, and codes not listed
                        // show nothing either.
                        switch (((RetrofitErrorModel) error.getCause()).getError()) {
                            case "request_limit":
                                break;
                            case "pending":
                                Toaster.toast(getActivity(), getString(R.string.friend_request_pending_desc));
                                break;
                            case "already_friend":
                                Toaster.toast(getActivity(), getString(R.string.friend_request_already_friend));
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Accepts the incoming request, then updates state in three independent try blocks, so a
     * failure in one still lets the others run: status and broadcast, local friend and profile
     * counters, and repainting the buttons.
     */
    private void approveFriendRequest() {
        dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().approveFriendRequest(otherUserInfo.getId(), new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse response, Response response2) {
                try {
                    dismissDialog(dialog);
                    otherUserInfo.setFriend("friend");
                    Intent updateIntent = new Intent();
                    // Local broadcast with the "updateMainNotif" action so other screens can
                    // refresh their notification badges.
                    updateIntent.setAction("updateMainNotif");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    DataBaseManager.getInstance().insertFriend(
                            new Friend(
                                    otherUserInfo.getId(),
                                    otherUserInfo.getFullName(),
                                    otherUserInfo.getAvatarLink(),
                                    otherUserInfo.getStateAndTownName(),
                                    otherUserInfo.getAge(),
                                    otherUserInfo.getSex()));
                    // Keeps the cached counters in step with the server: friends increase by one
                    // and pending requests decrease by one.
                    Profile myProfile = DataBaseManager.getInstance().getProfile();
                    myProfile.setFriendCount(myProfile.getFriendCount() + 1);
                    myProfile.setFriendRequestCount(myProfile.getFriendRequestCount() - 1);
                    DataBaseManager.getInstance().updateProfile(myProfile, myProfile.getId());
                    DataBaseManager.getInstance().deleteLastFriendRequestMessage(otherUserInfo.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    setFriendStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(dialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes the friendship on the server; on success it deletes the local friend, lowers the
     * cached friend count by one, asks the friend-list adapter to rebuild through EventBus, and
     * returns the buttons to the not-friend layout.
     */
    private void deleteFriendship() {
        dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().deleteFriend(otherUserInfo.getId(), new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse response, Response response2) {
                try {
                    DataBaseManager.getInstance().deleteFriend(otherUserInfo.getId());
                    Profile myProfile = DataBaseManager.getInstance().getProfile();
                    myProfile.setFriendCount(myProfile.getFriendCount() - 1);
                    DataBaseManager.getInstance().updateProfile(myProfile, myProfile.getId());
                    EventBus.getDefault().post(new RecreateAdapter(RecreateAdapter.FRIEND_LIST_ADAPTER));
                    otherUserInfo.setFriend("not_friend");
                    dismissDialog(dialog);
                    try {
                        setNotFriendStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(dialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Blocks on the server; on success the status becomes "block", the local record is flagged
     * blocked, a toast confirms it, and the buttons switch to the unblock layout.
     */
    private void blockUser() {
        dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().blockFriend(otherUserInfo.getId(), new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse response, Response response2) {
                otherUserInfo.setFriend("block");
                DataBaseManager.getInstance().blockUser(otherUserInfo.getId(), true);
                dismissDialog(dialog);
                try {
                    Toaster.toast(getActivity(), getString(R.string.userBlockedToast));
                    setUserIsBlockStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(dialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unblocks on the server; on success it clears the local block flag and returns the buttons to
     * the not-friend layout.
     */
    private void unBlockUser() {
        dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().unBlockFriend(otherUserInfo.getId(), new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse response, Response response2) {
                DataBaseManager.getInstance().blockUser(otherUserInfo.getId(), false);
                dismissDialog(dialog);
                try {
                    setNotFriendStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(dialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Background task that sends one visit-profile push; the constructor copies the values so the
     * task does not read fragment fields later.
     */
    private class SendVisitNotification extends AsyncTask<Void, Void, Void> {
        private int senderId, receiverId, age, sex;
        private String name, gcid, senderEmail, receiverEmail, avatar;

        private SendVisitNotification(int senderId,
                                      String senderEmail,
                                      int receiverId,
                                      String receiverEmail,
                                      String name,
                                      String gcid,
                                      String avatar,
                                      int age,
                                      int sex) {
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.name = name;
            this.gcid = gcid;
            this.avatar = avatar;
            this.age = age;
            this.sex = sex;
            this.senderEmail = senderEmail;
            this.receiverEmail = receiverEmail;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The payload carries the "action_visit_profile" action and the visitor's id, name,
            // avatar, age and sex, and is addressed to the receiver's GCM id.
            PushNotificationData params2 = new PushNotificationData();
            params2.action = "action_visit_profile";
            params2.senderId = senderId;
            params2.receiverId = receiverId;
            params2.senderName = name;
            params2.senderAvatar = avatar;
            params2.age = age;
            params2.sex = sex;
            SendMessageHelper.sendMessage(params2, gcid, null);
            return null;
        }

    }
}
