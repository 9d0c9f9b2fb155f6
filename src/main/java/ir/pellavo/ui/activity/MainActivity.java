/*
 * Hosts the app's main screen: one content frame where feature fragments are swapped in through
 * showFragment, plus a shared toolbar whose title, buttons, shadow, selection bar and pop-up
 * option menu the fragments drive through public methods. Launch and notification intents flow
 * through processIntent, which maps an action string and its extras to a screen, a match start, a
 * league result or an admin page. Starting a match runs a chain: local energy flag, then a server
 * energy check, then tiered coin or unlimited-play dialogs, then SearchUserActivity or
 * SearchFriendActivity. Remote calls go through ServiceHelper (Retrofit callbacks) and the Vas3G
 * API, and most of them put their spinner in the shared loadingDialog field. currentFragment
 * changes only through setCurrentFragment, and showFragment, back and processIntent all read it.
 * onCreate requires an application that implements Vas3gApplication.
 */
package ir.pellavo.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.plattysoft.leonids.ParticleSystem;
import com.zalsavik.vas3gapi.Vas3G;
import com.zalsavik.vas3gapi.Vas3gApplication;
import com.zalsavik.vas3gapi.callback.InvitationLinkCallback;
import com.zalsavik.vas3gapi.callback.MessageCallback;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.callback.SetUserNameCallback;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.Reward;
import com.zalsavik.vas3gapi.entity.RewardList;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;

import ir.pellavo.R;
import ir.pellavo.chat.ChatHelper;
import ir.pellavo.chat.ChatService;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.ActiveTabChanged;
import ir.pellavo.event.CoinCountUpdated;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.event.LastSeenClicked;
import ir.pellavo.event.MoreOptionItemClicked;
import ir.pellavo.event.SelectedToolbarEvent;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.IntentHelper;
import ir.pellavo.helper.InviteToPlayHelper;
import ir.pellavo.model.AdminMessageExtra;
import ir.pellavo.model.MoreOptionItem;
import ir.pellavo.model.RankingUserDetail;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.gcm.OneSignalOpenTrackerModel;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.rest.EnergyResponse;
import ir.pellavo.model.rest.LeagueResponse;
import ir.pellavo.model.rest.PulledMessage;
import ir.pellavo.model.rest.UltimateResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.receiver.NewMessageReceiver;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.service.firebase.MyFirebaseInstanceIDService;
import ir.pellavo.ui.Listener.BackPressedListener;
import ir.pellavo.ui.Listener.LuckyWheelResultListener;
import ir.pellavo.ui.adapter.MoreOptionListAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.DialogHorizontalButtonClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.fragment.AboutFragment;
import ir.pellavo.ui.fragment.AchievementsFragment;
import ir.pellavo.ui.fragment.AllNotificationListFragment;
import ir.pellavo.ui.fragment.AvatarFragment;
import ir.pellavo.ui.fragment.BlockedUserFragment;
import ir.pellavo.ui.fragment.ChatListFragment;
import ir.pellavo.ui.fragment.ChoosePlayModeFragment;
import ir.pellavo.ui.fragment.CommonQuestionFragment;
import ir.pellavo.ui.fragment.EditProfileFragment;
import ir.pellavo.ui.fragment.FreeCoinFragment;
import ir.pellavo.ui.fragment.FriendFragment;
import ir.pellavo.ui.fragment.FriendListFragment;
import ir.pellavo.ui.fragment.FriendRequestFragment;
import ir.pellavo.ui.fragment.HomeFragment;
import ir.pellavo.ui.fragment.LeagueFinalRankingFragment;
import ir.pellavo.ui.fragment.LeagueFragment;
import ir.pellavo.ui.fragment.MainFragment;
import ir.pellavo.ui.fragment.MessagesFragment;
import ir.pellavo.ui.fragment.NotificationDetailFragment;
import ir.pellavo.ui.fragment.ProfileFragment;
import ir.pellavo.ui.fragment.QuestionRankingFragment;
import ir.pellavo.ui.fragment.RankPagesFragment;
import ir.pellavo.ui.fragment.RecentPlayersFragment;
import ir.pellavo.ui.fragment.RuleItemFragment;
import ir.pellavo.ui.fragment.SearchingForFriendsFragment;
import ir.pellavo.ui.fragment.SendFeedBackFragment;
import ir.pellavo.ui.fragment.SendQuestionFragment;
import ir.pellavo.ui.fragment.SettingsFragment;
import ir.pellavo.ui.fragment.StoreFragment;
import ir.pellavo.ui.fragment.SwitchableFragment;
import ir.pellavo.ui.fragment.WealthyRankingFragment;
import ir.pellavo.util.AnimationType;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.PurchaseHandler;
import ir.pellavo.util.ViewUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every fragment passed to showFragment is cast to SwitchableFragment for its back-stack name and
 * tag, so passing any other Fragment throws ClassCastException before the transaction is
 * committed.
 */
public class MainActivity extends BaseAppCompatActivity {
    private final int GPS_TIME_OUT = 120 * 1000;

    /**
     * processIntent's switch matches these action strings exactly, so changing a value here
     * changes which intents reach each branch.
     */
    public static final String ACTION_DETAIL_NOTIFICATION = "action_detail_notification";
    public static final String ACTION_FIRST_LOGIN = "action_first_login";
    public static final String ACTION_GOOGLE_LOGIN = "action_google_login";
    public static final String ACTION_SHOW_PROFILE = "showProfile";
    public static final String ACTION_SHOW_MY_PROFILE = "showMYProfile";
    public static final String ACTION_SHOW_STORE = "showStore";
    public static final String ACTION_SHOW_RANKING = "showRanking";
    public static final String ACTION_SHOW_ACHIEVEMENT = "showAchievement";
    public static final String ACTION_SHOW_CHATS = "showChats";
    public static final String ACTION_HOME = "showHome";
    public static final String ACTION_PLAY_GAME = "playGame";
    public static final String ACTION_PLAY_LEAGUE = "playLeague";
    public static final String ACTION_LEAGUE_RESULT = "leagueResult";
    /**
     * Bundle keys that processIntent reads from the intent extras; CAT_ID and USER_ID are read
     * with getInt, so senders must store them as ints.
     */
    public static final String CAT_ID = "catId";
    public static final String USER_ID = "userId";
    public static final String SEND_FRIEND_REQUEST = "sendFriendRequset";
    public static final String EXTRA = "extra";
    public static final String ONE_SIGNAL_ID = "oneSignalId";
    public static final String USER_EMAIL = "otherUserEmail";
    public static final String PULLED_MESSAGES = "pulledMessages";
    public static final String RECEIVED_TIME = "receivedTime";
    public static final String ACTION_LOG_OUT = "logOut";
    public static final String ACTION_PLAY_AGAIN = "playAgain";
    public static final String ACTION_SHOW_LOGIN_PAGE_STORE = "showLoginPageStore";
    public static final String ACTION_SHOW_PROFILE_FROM_CHAT = "actionShowProfileFromChat";
    public static final String ACTION_OPEN_TELEGRAM = "openTelegram";
    public static final String ACTION_SHOW_ALL_NOTIFICATION = "showAllNotification";
    public static final String TAG_NOTIFICATION = "TAG_NOTIFICATION";
    public static final String TAG_ADMIN_MESSAGE = "TAG_ADMIN_MESSAGE";
    /**
     * Key under which ACTION_DETAIL_NOTIFICATION expects a Serializable NotificationModel.
     */
    public static final String NOTIFICATION_MODEL = "notificationModel";
    /**
     * "league" starts a match in the first league category, which is a different case from the
     * literal "action_league", which opens league results from an EXTRA JSON payload.
     */
    public static final String ACTION_LEAGUE = "league";
    public static final String ACTION_LUCKY_WHEEL = "lucky_wheel";
    public static final String ACTION_SHARE = "share";
    // encoded coin prices for buying energy, decoded with EncodeUtils.decodeNumber
    private final String ADD_ENERGY_COIN = "wFyP#jFgA";
    /**
     * checkDismissPlayCount picks the second price when the dismiss count is 2 and the third when
     * it is 3; ADD_ENERGY_COIN is used for counts of 1 or less.
     */
    private final String ADD_ENERGY_COIN_SECOND = "cPDM#Gwle";
    private final String ADD_ENERGY_COIN_THIRD = "Aerh#jFgA";
    /**
     * increaseEnergyLevel compares its type argument against these two values to decide whether to
     * store new coin totals or set the energy flag.
     */
    private final String ENERGY_TYPE_VIDEO = "pay_with_video";
    private final String ENERGY_TYPE_COIN = "pay_with_coin";

    private View toolbarShadow;
    private RelativeLayout selectedToolbar, moreOptionContainer, coinContainer;
    private TextView title;
    private TextView btnBack, btnQuestion;
    private TextView selectedCount, blockAll, coinNumber, moreOptionBtn;
    private Toolbar toolbar;
    private FrameLayout contentFrame;
    /**
     * dialog holds the exit dialog, which onPause dismisses; loadingDialog is one shared slot that
     * each spinner-showing request overwrites, and every callback dismisses whatever the field
     * holds at that moment.
     */
    private DialogFragment dialog, loadingDialog;
    /**
     * Starting as a plain Fragment keeps currentFragment non-null, so the getClass comparison in
     * showFragment and the instanceof checks in back and processIntent can run before any fragment
     * has reported itself.
     */
    private Fragment currentFragment = new Fragment();
    private Vas3G vas3G;
    private Vas3G.Page page;
    /**
     * Created when the activity is constructed on the main thread, so every delayed post in this
     * class runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Tab index that back reopens through showMainFragment when a pop leaves the main fragment; it
     * starts at 2 and changes only through setMainFragmentLastPosition.
     */
    private int mainFragmentLastPosition = 2;
    /**
     * Replaced by a new receiver in each onResume and unregistered in onPause, so registration is
     * always paired with the current instance.
     */
    private NewMessageReceiver newMessageReceiver = new NewMessageReceiver(this);
    /**
     * Latest DialogLostEvent received after this activity started; showLostDialogIfAny shows it
     * and then clears it.
     */
    private DialogLostEvent dialogLostEvent;
    /**
     * back consults this flag before opening the exit dialog, and each exit-dialog callback except
     * the confirm button resets it to false.
     */
    private boolean isExitDialogVisible = false;
    /**
     * Set in onCreate; onDialogLost drops any event stamped earlier than this, so dialogs lost by
     * an earlier activity instance are not replayed.
     */
    private long activityStartTimeStamp;

    /**
     * Order matters here: the Vas3G instance must exist before getVasAdminMessages and
     * setVasUserName use it, and the layout must be set before initToolbar looks up views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        // Fails fast with a RuntimeException before any UI is built when the application class
        // does not provide a Vas3G instance.
        if (application instanceof Vas3gApplication) {
            vas3G = ((Vas3gApplication) application).vas3G();
        } else {
            throw new RuntimeException("Your app must implement Vas3gApplication");
        }
        page = Vas3G.Page.ActivationPage;
        setContentView(R.layout.activity_main);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        initToolbar();
        // The admin-message popups run from the Vas3G callback whatever its outcome, so they
        // appear only after that call returns.
        getVasAdminMessages();
        // Because this is posted with a 400 ms delay, it runs after showMainFragment below has
        // shown the home tab, so any screen the launch intent asks for replaces the home tab
        // instead of being replaced by it.
        handler.postDelayed(() -> processIntent(getIntent()), 400);
        showMainFragment(MainFragment.TAB_HOME);
        // Resets the stored in-game flag each time the main screen is created.
        PreferenceHandler.setInGame(this, false);
        activityStartTimeStamp = System.currentTimeMillis();
        // EventBus throws if an object registers twice, so the check keeps a repeated onCreate
        // path from failing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Resets the stored sender user id to -1 on entry.
        PreferenceHandler.setSenderUserId(this, -1);
        MyFirebaseInstanceIDService.checkAndUpdateProfile();
        // The try only guards the post itself; checkDailyPrizeTime runs 3 seconds later on the
        // main thread, outside this block.
        try {
            handler.postDelayed(this::checkDailyPrizeTime, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Config config = new Config("YOUR_TAPSTREAM_ACCOUNT", "YOUR_TAPSTREAM_SECRET");
        // Initializes the Tapstream SDK on the application context with the config built above.
        Tapstream.create(this.getApplication(), config);
        // Subscribes this device to the Pushe topic "e1".
        Pushe.subscribe(this, "e1");
        setVasUserName();
        // Only logged-in (non-guest) users get the chat service started.
        if (!DataBaseManager.getInstance().getProfile().isGuest())
            startService(new Intent(this, ChatService.class));
    }

    public void setMainFragmentLastPosition(int lastPosition) {
        mainFragmentLastPosition = lastPosition;
    }

    public Vas3G getVas3G() {
        return vas3G;
    }

    /**
     * Registers the logged-in user's username and display name with Vas3G, keyed by the phone's
     * unique key; guests are skipped, and every callback is empty, so a failure is neither
     * reported nor retried.
     */
    private void setVasUserName() {
        Profile profile = DataBaseManager.getInstance().getProfile();
        if (!profile.isGuest()) {
            vas3G.api().setUserName(GeneralHelper.createPhoneUniqueKey(), profile.getUsername(), profile.getDisplayName(), null,
                    new SetUserNameCallback() {
                        @Override
                        public void success(String message, Result result) {

                        }

                        @Override
                        public void permissionDenied(Result result) {

                        }

                        @Override
                        public void unknownService(Result result) {

                        }

                        @Override
                        public void nullResponse() {

                        }

                        @Override
                        public void connectionFailed() {

                        }

                        @Override
                        public void unExpectedError(String s, Result result) {

                        }
                    });
        }
    }

    /**
     * Binds the toolbar and more-option views and wires their clicks; it must run after
     * setContentView, and initSelectedToolbar depends on toolbar being assigned first.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        // Removes the toolbar's default content insets so the custom layout inside it spans the
        // full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbarShadow = findViewById(R.id.actionbarShadow);
        title = (TextView) toolbar.findViewById(R.id.activityTitle);
        btnBack = (TextView) toolbar.findViewById(R.id.backBtn);
        btnQuestion = (TextView) toolbar.findViewById(R.id.questionBtn);
        coinContainer = (RelativeLayout) toolbar.findViewById(R.id.coinNumberContainer);
        coinNumber = (TextView) toolbar.findViewById(R.id.coinNumber);
        moreOptionBtn = (TextView) toolbar.findViewById(R.id.moreOptionBtn);
        // The more-option list, container and shadow are looked up in the activity layout, not
        // inside the toolbar.
        moreOptionListView = (ListView) findViewById(R.id.morOptionListView);
        moreOptionContainer = (RelativeLayout) findViewById(R.id.moreOptionContainer);
        moreOptionShadow = findViewById(R.id.moreOptionShadow);
        // The last-seen area does nothing itself; it only posts LastSeenClicked for whichever
        // subscriber is listening.
        toolbar.findViewById(R.id.last_seen_click_view).setOnClickListener(view -> {
            EventBus.getDefault().post(new LastSeenClicked());
        });
        // The default navigation icon is removed; btnBack stands in for it and routes through
        // onBackPressed so a registered BackPressedListener still gets the press.
        toolbar.setNavigationIcon(null);
        btnBack.setOnClickListener(view -> {
            // Hides the soft keyboard before going back so it does not stay open over the screen
            // that back reveals.
            ViewUtils.setKeyboardVisibility(this, false);
            onBackPressed();
        });
        initSelectedToolbar();
        moreOptionBtn.setOnClickListener(v -> {
            initAndViewMoreOption();
        });
        // Tapping the dim shadow behind the open menu closes it with the animated hide.
        moreOptionShadow.setOnClickListener(v -> {
            hideMoreOptionContainer();
        });
    }

    /**
     * Set by fragments through setMoreOptionType; its default of 0 matches none of the
     * MORE_OPTION_TYPE constants and falls through to the chat-list items.
     */
    private int moreOptionType;
    private ListView moreOptionListView;
    private View moreOptionShadow;

    /**
     * Works as a toggle: when the panel is not VISIBLE it rebuilds the item list for the current
     * moreOptionType and shows it, otherwise it hides it. MORE_OPTION_TYPE_ALL gets six items and
     * every other type gets the three chat-list items.
     */
    private void initAndViewMoreOption() {
        if (moreOptionContainer.getVisibility() != View.VISIBLE) {
            List<MoreOptionItem> moreOptionItemList = new ArrayList<>();
            if (moreOptionType == MORE_OPTION_TYPE_ALL) {
                moreOptionItemList = createOptionItemsForAllNotificationList();
            } else if (moreOptionType == MORE_OPTION_TYPE_CHAT) {
                moreOptionItemList = createOptionItemsForChatUserList();
            } else if (moreOptionType == MORE_OPTION_TYPE_FRIEND) {
                moreOptionItemList = createOptionItemsForChatUserList();
            } else
                moreOptionItemList = createOptionItemsForChatUserList();
            // A null or empty list leaves the panel closed.
            if (moreOptionItemList == null || moreOptionItemList.size() == 0) return;
            MoreOptionListAdapter moreOptionListAdapter = new MoreOptionListAdapter(this, moreOptionItemList);
            moreOptionListView.setAdapter(moreOptionListAdapter);
            // The lambda below needs an effectively final reference, and moreOptionItemList was
            // reassigned above, so a final copy is captured.
            List<MoreOptionItem> finalMoreOptionItemList = moreOptionItemList;
            moreOptionListView.setOnItemClickListener((parent, view, position, id) -> {
                // The panel is hidden instantly before the event is posted, so subscribers react
                // with the menu already gone; the event carries the item's action string, which
                // subscribers compare against the literals in the builders.
                hideMoreOptionContainerWithoutAnimation();
                EventBus.getDefault().post(new MoreOptionItemClicked(
                        finalMoreOptionItemList.get(position).getAction()));
            });
            showMoreOptionContainer();
        } else
            hideMoreOptionContainer();
    }

    /**
     * Must be set before the more-option button is tapped; the list is rebuilt from this value on
     * every open.
     */
    public void setMoreOptionType(int type) {
        moreOptionType = type;
    }

    /**
     * Menu kinds for setMoreOptionType; CHAT and FRIEND currently produce the same items.
     */
    public static final int MORE_OPTION_TYPE_ALL = 1;
    public static final int MORE_OPTION_TYPE_CHAT = 2;
    public static final int MORE_OPTION_TYPE_FRIEND = 3;

    /**
     * Builds the six-item menu for the notification list in a fixed order; the click listener
     * indexes this list by adapter position, so the adapter must keep this order. The action
     * strings are local literals that MoreOptionItemClicked subscribers compare against.
     */
    private List<MoreOptionItem> createOptionItemsForAllNotificationList() {
        String ACTION_SHOW_PLAY_INVITE = "showPlayInvite";
        String ACTION_SHOW_VISIT = "showVisit";
        String ACTION_DELETE_SEEN = "deleteSeen";
        String ACTION_DELETE_ALL = "deleteAll";
        String ACTION_SHOW_BLOCK_USER = "showBlockUser";
        String ACTION_SELECT_ALL = "selectAll";
        List<MoreOptionItem> moreOptionItems = new ArrayList<>();
        MoreOptionItem showPlayInviteItem = new MoreOptionItem(ACTION_SHOW_PLAY_INVITE, getString(R.string.icon_material_play),
                getString(R.string.more_option_show_play_invite));
        moreOptionItems.add(showPlayInviteItem);
        MoreOptionItem showVisitItem = new MoreOptionItem(ACTION_SHOW_VISIT, getString(R.string.icon_material_eye),
                getString(R.string.more_option_show_visits));
        moreOptionItems.add(showVisitItem);
        MoreOptionItem selectAllItem = new MoreOptionItem(ACTION_SELECT_ALL, getString(R.string.icon_material_check_all), getString(R.string.more_option_select_all));
        moreOptionItems.add(selectAllItem);
        MoreOptionItem deleteSeenItem = new MoreOptionItem(ACTION_DELETE_SEEN, getString(R.string.icon_material_eye_off), getString(R.string.more_option_delete_seen));
        moreOptionItems.add(deleteSeenItem);
        MoreOptionItem deleteAllItem = new MoreOptionItem(ACTION_DELETE_ALL, getString(R.string.icon_material_delete), getString(R.string.more_option_delete_all));
        moreOptionItems.add(deleteAllItem);
        MoreOptionItem showBlockUserItem = new MoreOptionItem(ACTION_SHOW_BLOCK_USER, getString(R.string.icon_material_block), getString(R.string.more_option_show_block_user));
        moreOptionItems.add(showBlockUserItem);
        return moreOptionItems;
    }

    /**
     * Builds the three-item menu; "selectAll", "deleteAll" and "showBlockUser" are the same
     * literals as in the notification menu, so a subscriber handles them the same way for both.
     */
    private List<MoreOptionItem> createOptionItemsForChatUserList() {
        String ACTION_SELECT_ALL = "selectAll";
        String ACTION_DELETE_ALL = "deleteAll";
        String ACTION_SHOW_BLOCK_USER = "showBlockUser";
        List<MoreOptionItem> moreOptionItems = new ArrayList<>();
        MoreOptionItem selectAllItem = new MoreOptionItem(ACTION_SELECT_ALL, getString(R.string.icon_material_check_all), getString(R.string.more_option_select_all));
        moreOptionItems.add(selectAllItem);
        MoreOptionItem deleteAllItem = new MoreOptionItem(ACTION_DELETE_ALL, getString(R.string.icon_material_delete), getString(R.string.more_option_delete_all));
        moreOptionItems.add(deleteAllItem);
        MoreOptionItem showBlockUserItem = new MoreOptionItem(ACTION_SHOW_BLOCK_USER, getString(R.string.icon_material_block), getString(R.string.more_option_show_block_user));
        moreOptionItems.add(showBlockUserItem);
        return moreOptionItems;
    }

    /**
     * Wires the multi-select bar inside the toolbar: each button first hides the bar, then posts a
     * SelectedToolbarEvent carrying that button's code, and the listening fragment performs the
     * actual delete, block or exit.
     */
    private void initSelectedToolbar() {
        selectedToolbar = (RelativeLayout) toolbar.findViewById(R.id.selectedToolbar);
        TextView selectedToolbarBackBtn = (TextView) toolbar.findViewById(R.id.selectedToolbar_backBtn);
        selectedCount = (TextView) toolbar.findViewById(R.id.selectedToolbar_selectedCount);
        TextView selectedToolbarDeleteSelected = (TextView) toolbar.findViewById(R.id.selectedToolbar_deleteSelected);
        blockAll = (TextView) toolbar.findViewById(R.id.selectedToolbar_blockSelected);
        selectedToolbarDeleteSelected.setOnClickListener(view -> {
            hideSelectedToolbar();
            EventBus.getDefault().post(new SelectedToolbarEvent(SelectedToolbarEvent.DELETE_ALL_BTN));
        });
        selectedToolbarBackBtn.setOnClickListener(view -> {
            hideSelectedToolbar();
            EventBus.getDefault().post(new SelectedToolbarEvent(SelectedToolbarEvent.BACK_PRESSED));
        });
        blockAll.setOnClickListener(view -> {
            hideSelectedToolbar();
            EventBus.getDefault().post(new SelectedToolbarEvent(SelectedToolbarEvent.BLOCK_ALL_BTN));
        });
    }

    /**
     * Skips when the bar is missing or already visible, so repeated calls during a selection do
     * not restart the 500 ms fade; visibility is switched on at animation start so the view is on
     * screen while it fades in.
     */
    public void showSelectedToolbar() {
        if (selectedToolbar != null && selectedToolbar.getVisibility() != View.VISIBLE) {
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                selectedToolbar.setVisibility(View.VISIBLE);
                                selectedToolbar.setAlpha(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(selectedToolbar);
        }
    }

    /**
     * The block button only changes look and visibility here; whether blocking or unblocking
     * happens is decided by the BLOCK_ALL_BTN subscriber.
     */
    public void hideBlockSelectedButton() {
        blockAll.setVisibility(View.GONE);
    }

    public void showBlockSelectedButton() {
        blockAll.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the button's icon glyph to the unblock icon; the click still posts BLOCK_ALL_BTN.
     */
    public void setUnblockSelectedButton() {
        blockAll.setText(getString(R.string.icon_material_unBlock));
    }

    public void setBlockSelectedButton() {
        blockAll.setText(getString(R.string.icon_material_block));
    }

    /**
     * Also hides the toolbar shadow; the try absorbs a NullPointerException if this is called
     * before initSelectedToolbar has assigned the bar.
     */
    public void hideSelectedToolbar() {
        try {
            selectedToolbar.setVisibility(View.GONE);
            hideToolbarShadow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The count is shown in Persian digits through FontUtils.
     */
    public void setSelectedCount(int count) {
        this.selectedCount.setText(FontUtils.toPersianNumber(String.valueOf(count)));
    }

    /**
     * The more-option button takes the back button's place; hideMoreOption does not bring the back
     * button back.
     */
    public void showMoreOption() {
        btnBack.setVisibility(View.GONE);
        moreOptionBtn.setVisibility(View.VISIBLE);
    }

    /**
     * An open panel is closed instantly before its button disappears, so the panel never stays
     * open without its toggle.
     */
    public void hideMoreOption() {
        if (moreOptionContainer.getVisibility() == View.VISIBLE) {
            hideMoreOptionContainerWithoutAnimation();
        }
        moreOptionBtn.setVisibility(View.GONE);
    }

    /**
     * Fades in the shadow and slides up the panel together over 300 ms; each view becomes VISIBLE
     * when its animation starts.
     */
    private void showMoreOptionContainer() {
        try {
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                moreOptionShadow.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(300).playOn(moreOptionShadow);
            YoYo.with(Techniques.FadeInUp)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                moreOptionContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(300)
                    .playOn(moreOptionContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views are set INVISIBLE only when each 300 ms animation ends, so during the hide
     * initAndViewMoreOption still sees VISIBLE and a tap then starts another hide rather than an
     * open.
     */
    public void hideMoreOptionContainer() {
        try {
            YoYo.with(Techniques.FadeOutDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                moreOptionContainer.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(300)
                    .playOn(moreOptionContainer);
            YoYo.with(Techniques.FadeOut)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                moreOptionShadow.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(300)
                    .playOn(moreOptionShadow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instant variant used when an item is chosen or the more-option button is hidden, so no
     * animation is left running against a panel that is already gone.
     */
    public void hideMoreOptionContainerWithoutAnimation() {
        try {
            moreOptionContainer.setVisibility(View.INVISIBLE);
            moreOptionShadow.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always builds a new MainFragment and shows it without adding it to the back stack.
     */
    public void showMainFragment(int pos) {
        showFragment(new MainFragment().setCurrentPosition(pos), false);
    }

    /**
     * Passes a tab position plus a category id and item id through setValues, which is how the
     * store is opened at a given package type and item.
     */
    public void showMainFragment(int pos, int catId, int itemId) {
        showFragment(new MainFragment().setValues(pos, catId, itemId), false);
    }

    /**
     * The flag tells the search screen whether it was opened from the friend list.
     */
    public void showSearchForOtherUserFragment(boolean fromFriendList) {
        SearchingForFriendsFragment searchingForFriendsFragment =
                new SearchingForFriendsFragment();
        searchingForFriendsFragment.setFromFriendList(fromFriendList);
        showFragment(searchingForFriendsFragment, true);
    }

    public void showAchievementFragment(boolean addToBackStack) {
        showFragment(new AchievementsFragment(), true);
    }

    /**
     * isNotGuest launches the login screen for guests, so for them this opens nothing.
     */
    public void showAchievementFragment(int otherUserId) {
        if (isNotGuest()) {
            AchievementsFragment achievementsFragment = new AchievementsFragment();
            achievementsFragment.setOtherUserId(otherUserId);
            showFragment(achievementsFragment, true);
        }
    }

    /**
     * Passes the free-coin item id to preselect; showInformDialog uses 1.
     */
    public void showFreeCoinFragment(int freeCoinItemId) {
        FreeCoinFragment freeCoinFragment = new FreeCoinFragment();
        freeCoinFragment.setFreeCoinItemId(freeCoinItemId);
        showFragment(freeCoinFragment, true);
    }

    public void showFreeCoinFragment() {
        showFragment(new FreeCoinFragment(), true);
    }

    public void showStoreFragment() {
        // Tab 4 is the store. The two-argument form also passes a package type and an item id.
        showMainFragment(MainFragment.TAB_STORE);
    }

    /**
     * Opens the store tab with a package type and item id; handleNotificationExtra passes type 0
     * for store and 1 for zarrabkhune.
     */
    public void showStoreFragment(int packageType, int itemId) {
        showMainFragment(MainFragment.TAB_STORE, packageType, itemId);
    }

    /**
     * Guests get true without a screen being shown. The fragment is always added to the back
     * stack, and the parameter reaches showFragment as its deleteBackStack argument.
     */
    public boolean showMessagesFragment(boolean addToBackStack) {
        if (isNotGuest())
            return showFragment(new AllNotificationListFragment(), true, addToBackStack);
        else return true;
    }

    public boolean showMessagesFragment(boolean addToBackStack, boolean haveLoadingDialog) {
        if (isNotGuest())
            return showFragment(new AllNotificationListFragment(), true, addToBackStack);
        else return true;
    }

    public void showBlockedFragment() {
        BlockedUserFragment blockedUserFragment = new BlockedUserFragment();
        showFragment(blockedUserFragment, true);
    }

    public void showCommonQuestionFragment() {
        showFragment(new CommonQuestionFragment(), true);
    }

    /**
     * Rule screens slide in from the left and are kept on the back stack.
     */
    public void showRuleItemFragment(String title, String description) {
        RuleItemFragment ruleItemFragment = new RuleItemFragment();
        ruleItemFragment.setTitle(title);
        ruleItemFragment.setDescription(description);
        showFragment(ruleItemFragment, AnimationType.LEFT, true, false);
    }

    /**
     * Stores the spinner in the shared loadingDialog slot; the try absorbs failures from showing
     * it.
     */
    private void showLoadingDialog() {
        try {
            loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void chooseCategoryForPlay() {
        showChoosePlayModeFragment();
    }

    /**
     * Clears any spinner still in the shared slot before opening the play-mode picker.
     */
    private void showChoosePlayModeFragment() {
        try {
            dismissDialog(loadingDialog);
            showFragment(new ChoosePlayModeFragment(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * League entry skips the server membership check and opens the league screen with no remaining
     * time.
     */
    public void enterLeague(int catId) {
        if (isNotGuest())
            showLeagueFragment(catId, 0);
    }

    /**
     * The flag asks the ranking pages to scroll to the current user.
     */
    public void showRankFragment(boolean scrollToMe) {
        showFragment(new RankPagesFragment().setScrollToMe(scrollToMe), true);
    }

    public void showQuestionRankFragment() {
        showFragment(new QuestionRankingFragment(), true);
    }

    public void showWealtyRankFragment() {
        showFragment(new WealthyRankingFragment(), true);
    }

    /**
     * Opens the league screen for one category; callers in this class always pass 0 remaining
     * seconds.
     */
    public void showLeagueFragment(int catId, int remainingTime) {
        LeagueFragment leagueFragment = new LeagueFragment();
        leagueFragment.setCategoryId(catId);
        leagueFragment.setRemainingSeconds(remainingTime);
        showFragment(leagueFragment, true);
    }

    /**
     * Parses the league-result JSON and opens the final ranking. Ids from "top" come first, then
     * "near", and the map is keyed by id. For example, top [7,9] and near [9,12] give userIds
     * [7,9,9,12] and map keys {7,9,12}, with 9's record taken from near. With no top entries only
     * an error toast is shown, and a null json makes Gson return null so the next line throws.
     */
    public void showLeagueResultsFragment(String json) {
        List<Integer> userIds = new ArrayList<>();
        HashMap<Integer, RankingUserDetail> rankingUserDetails = new HashMap<>();
        Gson gson = new Gson();
        AdminMessageExtra adminMessageExtra = gson.fromJson(json, AdminMessageExtra.class);
        if (adminMessageExtra.getTop() != null && adminMessageExtra.getTop().size() != 0) {
            for (RankingUserDetail rankingUserDetail : adminMessageExtra.getTop()) {
                userIds.add(rankingUserDetail.getId());
                rankingUserDetails.put(rankingUserDetail.getId(), rankingUserDetail);
            }
            if (adminMessageExtra.getNear() != null && adminMessageExtra.getNear().size() > 0) {
                for (RankingUserDetail rankingUserDetail : adminMessageExtra.getNear()) {
                    userIds.add(rankingUserDetail.getId());
                    rankingUserDetails.put(rankingUserDetail.getId(), rankingUserDetail);
                }
            }
            LeagueFinalRankingFragment leagueFinalRankingActivity = new LeagueFinalRankingFragment();
            leagueFinalRankingActivity.setCategoryId(adminMessageExtra.getId());
            leagueFinalRankingActivity.setUserIds(userIds);
            leagueFinalRankingActivity.setAchievements(adminMessageExtra.getAchievement());
            leagueFinalRankingActivity.setRankingUserDetails(rankingUserDetails);
            showFragment(leagueFinalRankingActivity, true);
        } else
            Toaster.toast(this, getString(R.string.error_notification));
    }

    /**
     * The parameter reaches showFragment as deleteBackStack; the edit screen itself is always
     * added to the back stack.
     */
    public void showEditProfileFragment(boolean addToBackStack) {
        showFragment(new EditProfileFragment(), true, addToBackStack);
    }

    /**
     * The flag is passed to setShowStateDropDown, and the same parameter-to-deleteBackStack
     * mapping applies.
     */
    public void showEditProfileFragment(boolean addToBackStack, boolean isUpdateEmailTab) {
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setShowStateDropDown(isUpdateEmailTab);
        showFragment(fragment, true, addToBackStack);
    }

    /**
     * Same mapping: always on the back stack, and the flag clears the stack first when true.
     */
    public void showAvatarFragment(boolean addToBackStack) {
        showFragment(new AvatarFragment(), true, addToBackStack);
    }

    /**
     * Guests are redirected to login; standAlone marks the request list as opened on its own
     * screen.
     */
    public void showFriendRequestFragment(boolean addToBackStack) {
        if (isNotGuest()) {
            FriendRequestFragment friendRequestFragment = new FriendRequestFragment();
            friendRequestFragment.setStandAlone(true);
            showFragment(friendRequestFragment, true, addToBackStack);
        }
    }

    /**
     * Guests are redirected to login; otherwise the list opens as a stand-alone screen on the back
     * stack.
     */
    public void showFriendListFragment() {
        if (isNotGuest()) {
            FriendListFragment friendListFragment = new FriendListFragment();
            friendListFragment.setStandAlone(true);
            showFragment(friendListFragment, true);
        }
    }

    public void showFriendsFragment() {
        showFragment(new FriendFragment(), true);
    }

    /**
     * Sets the initial page directly on the public field before the fragment is shown.
     */
    public void showFriendsFragment(int currentPage) {
        FriendFragment friendFragment = new FriendFragment();
        friendFragment.currentPage = currentPage;
        showFragment(friendFragment, true);
    }

    /**
     * Opens the logged-in user's own profile by passing their id; guests get the login screen
     * instead.
     */
    public void showProfileFragment(boolean addToBackStack) {
        Profile profile = DataBaseManager.getInstance().getProfile();
        if (isNotGuest()) {
            showProfileFragment(addToBackStack, profile.getId());
        }
    }

    /**
     * An id of 0 or less leaves the opponent unset. Because showFragment compares opponentUserId
     * between profiles, reopening the same user's profile does nothing, while a different user's
     * profile replaces it.
     */
    public void showProfileFragment(boolean addToBackStack, int opponentUserId) {
        ProfileFragment profileFragment = new ProfileFragment();
        if (opponentUserId > 0)
            profileFragment.setOpponentUserId(opponentUserId);
        showFragment(profileFragment, true, addToBackStack);
    }

    /**
     * Same as the other profile overload, but can ask the profile to show its friend-request
     * dialog; always added to the back stack.
     */
    public void showProfileFragment(int opponentUserId, boolean showFriendRequestDialog) {
        ProfileFragment profileFragment = new ProfileFragment();
        if (opponentUserId > 0)
            profileFragment.setOpponentUserId(opponentUserId);
        profileFragment.showFriendRequestDialog(showFriendRequestDialog);
        showFragment(profileFragment, true);
    }

    /**
     * Guests are redirected to login instead of opening the question form.
     */
    public void showSendQuestionFragment() {
        if (isNotGuest())
            showFragment(new SendQuestionFragment(), true);
    }

    public void showSettingsFragment() {
        if (isNotGuest())
            showFragment(new SettingsFragment(), true);
    }

    /**
     * Unlike the no-argument overload, this one has no guest check.
     */
    public void showSettingsFragment(boolean animateDisableChat) {
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setAnimateDisableChat(animateDisableChat);
        showFragment(settingsFragment, true);
    }

    public void showRecentPlayers() {
        showFragment(new RecentPlayersFragment(), true);
    }

    public void showAboutFragment() {
        showFragment(new AboutFragment(), true);
    }

    public void showFeedBackFragment(boolean addToBackStack) {
        showFragment(new SendFeedBackFragment(), true, addToBackStack);
    }

    /**
     * Nothing in this class calls this setter, so currentFragment reflects the last fragment
     * reported here, not the last one passed to showFragment.
     */
    public void setCurrentFragment(Fragment fragment) {
        this.currentFragment = fragment;
    }

    /**
     * Defaults to the bottom slide animation and keeps the back stack.
     */
    public boolean showFragment(Fragment fragment, boolean addToBackStack) {
        return showFragment(fragment, AnimationType.BOTTOM, addToBackStack, false);
    }

    /**
     * Third argument is deleteBackStack: when true, every existing back-stack entry is popped
     * before the new fragment is shown.
     */
    public boolean showFragment(Fragment fragment, boolean addToBackStack, boolean deleteBackStack) {
        return showFragment(fragment, AnimationType.BOTTOM, addToBackStack, deleteBackStack);
    }

    public boolean showFragment(Fragment fragment, AnimationType animationType, boolean addToBackStack) {
        return showFragment(fragment, animationType, addToBackStack, false);
    }

    /**
     * Returns false and shows nothing when the request is judged a duplicate; otherwise replaces
     * the content frame and updates the title and shadow. Example: current ProfileFragment for
     * user 5, new one for user 5 gives false; for user 8 it is shown; any fragment after a profile
     * is shown, even another of the same class as the one below it.
     */
    public boolean showFragment(Fragment fragment, AnimationType animationType, boolean addToBackStack, boolean deleteBackStack) {
        // the same fragment is not shown twice, except profiles of different users
        if (currentFragment instanceof ProfileFragment && fragment instanceof ProfileFragment) {
            if (((ProfileFragment) currentFragment).opponentUserId != ((ProfileFragment) fragment).opponentUserId) {

            } else return false;
        } else if (currentFragment instanceof ProfileFragment) {

        } else if (currentFragment.getClass() == fragment.getClass()) {
            return false;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            // The back-stack entry is named after the fragment's getNameRes string, the same
            // string used as its tag below.
            transaction.addToBackStack(((SwitchableFragment) fragment).getNameRes());
        }
        if (deleteBackStack) {
            // popBackStack only queues the pop, so getBackStackEntryCount does not shrink during
            // the loop and one pop is queued per entry that existed at the start (3 entries, 3
            // pops). The pops are queued before this transaction commits, so they run before the
            // replace.
            try {
                FragmentManager manager = getSupportFragmentManager();
                for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                    manager.popBackStack();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The main fragment enters with a fade and uses bottom slides for its exit and pop
            // animations; other fragments use the left-slide set when asked, or else enter from
            // the bottom with no exit or pop-enter animation and leave back downward on pop.
            if (fragment instanceof MainFragment) {
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_back_to_bottom,
                        R.anim.slide_in_from_bottom, R.anim.fade_out);
            } else {
                if (animationType == AnimationType.LEFT)
                    transaction.setCustomAnimations(R.anim.slide_in_from_left,
                            R.anim.slide_out_to_right,
                            R.anim.slide_in_back_from_right,
                            R.anim.slide_out_back_to_left);
                else {
                    transaction.setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0,
                            R.anim.slide_out_back_to_bottom);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replace removes whatever fragment is in the content frame, and the name string becomes
        // the fragment's tag.
        transaction.replace(R.id.content_frame, fragment,
                ((SwitchableFragment) fragment).getNameRes());
        try {
            // commitAllowingStateLoss lets this run after onSaveInstanceState, for example from a
            // network callback, without an IllegalStateException, at the cost of losing the change
            // if the activity is recreated.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty name leaves the previous title in place.
        if (!TextUtils.isEmpty(((SwitchableFragment) fragment).getNameRes()))
            setToolBarTitle(((SwitchableFragment) fragment).getNameRes());
        if (checkToolbarShadow(fragment))
            showToolbarShadow();
        else
            hideToolbarShadow();
        return true;
    }

    /**
     * Returns false for the ten listed fragment classes and their subclasses, which show no
     * toolbar shadow; any other fragment gets the shadow.
     */
    private boolean checkToolbarShadow(Fragment fragment) {
        return !(fragment instanceof MessagesFragment) && !(fragment
                instanceof StoreFragment) && !(fragment instanceof RankPagesFragment)
                && !(fragment instanceof SearchingForFriendsFragment) && !(fragment instanceof
                LeagueFragment) && !(fragment instanceof LeagueFinalRankingFragment) && !(fragment instanceof
                ProfileFragment) && !(fragment instanceof FriendFragment) && !(fragment instanceof
                MainFragment) && !(fragment instanceof HomeFragment);
    }

    /**
     * Content is padded by the action bar plus status bar height so it starts below the toolbar.
     */
    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        contentFrame.setPadding(0, getResources()
                .getDimensionPixelSize(R.dimen.actionbar_plus_statusbar_height), 0, 0);
    }

    /**
     * Despite the name the toolbar is only made INVISIBLE; zero padding lets content fill the
     * space the toolbar covered.
     */
    public void goneToolbar() {
        toolbar.setVisibility(View.INVISIBLE);
        hideToolbarShadow();
        contentFrame.setPadding(0, 0, 0, 0);
    }

    /**
     * The toolbar is hidden but the top padding stays, so content does not shift upward.
     */
    public void hideToolbar() {
        toolbar.setVisibility(View.INVISIBLE);
        contentFrame.setPadding(0, getResources()
                .getDimensionPixelSize(R.dimen.actionbar_plus_statusbar_height), 0, 0);
    }

    /**
     * The toolbar is made invisible first and the slide is posted, so the animation starts after
     * the toolbar has been laid out; it becomes visible when the 500 ms slide begins.
     */
    public void showToolbarWithAnimation() {
        try {
            toolbar.setVisibility(View.INVISIBLE);
            toolbar.post(() -> {
                try {
                    YoYo.with(Techniques.SlideInDown)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    try {
                                        toolbar.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .duration(500)
                            .playOn(toolbar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same slide-in, but the back button is kept invisible during the slide and faded in through
     * showBackButton when it ends.
     */
    public void showToolbarAndBackWithAnimation() {
        try {
            toolbar.setVisibility(View.INVISIBLE);
            toolbar.post(() -> {
                try {
                    YoYo.with(Techniques.SlideInDown)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    try {
                                        toolbar.setVisibility(View.VISIBLE);
                                        btnBack.setVisibility(View.INVISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    showBackButton();
                                }
                            })
                            .duration(500)
                            .playOn(toolbar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Transparent mode zeroes the background alpha and the content padding so content draws under
     * the toolbar; opaque mode restores alpha 255 and the padding, and pads the toolbar by the
     * status bar height.
     */
    public void setToolbarTransparent(boolean transparent) {
        if (transparent) {
            contentFrame.setPadding(0, 0, 0, 0);
            toolbar.getBackground().setAlpha(0);
        } else {
            contentFrame.setPadding(0, getResources()
                    .getDimensionPixelSize(R.dimen.actionbar_plus_statusbar_height), 0, 0);
            toolbar.getBackground().setAlpha(255);
            toolbar.setPadding(0, getResources()
                    .getDimensionPixelSize(R.dimen.statusbar_height), 0, 0);
        }
    }

    public void hideToolbarShadow() {
        toolbarShadow.setVisibility(View.INVISIBLE);
    }

    /**
     * The shadow fades in over 200 ms after a 250 ms delay; the null check recreates the handler
     * if it has been cleared.
     */
    public void showToolbarShadow() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(() -> {
            YoYo.with(Techniques.FadeInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                toolbarShadow.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(200)
                    .playOn(toolbarShadow);
        }, 250);
    }

    /**
     * Sets the close glyph and a background but leaves the button INVISIBLE, so it appears only
     * when something such as showBackButton fades it in; rotation is reset because the back-button
     * state rotates it 180 degrees.
     */
    public void showToolbarCloseBtn(int bg) {
        btnBack.setBackgroundResource(bg);
        btnBack.setRotation(0);
        btnBack.setText(getString(R.string.icon_custom_close));
        btnBack.setVisibility(View.INVISIBLE);
    }

    /**
     * Fades the back button in over 500 ms, making it visible at animation start.
     */
    public void showBackButton() {
        try {
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                btnBack.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(btnBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the close glyph at once, with no background and no rotation.
     */
    public void showToolbarCloseBtn() {
        btnBack.setRotation(0);
        btnBack.setBackgroundResource(0);
        btnBack.setText(getString(R.string.icon_custom_close));
        btnBack.setVisibility(View.VISIBLE);
    }

    public void hideToolbarCloseBtn() {
        btnBack.setBackgroundResource(0);
        btnBack.setVisibility(View.INVISIBLE);
    }

    /**
     * The back glyph is shown rotated 180 degrees; the close variants reset rotation to 0.
     */
    public void showToolbarBackBtn() {
        btnBack.setRotation(180);
        btnBack.setText(getString(R.string.icon_cartooni_back));
        btnBack.setVisibility(View.VISIBLE);
    }

    public void hideToolbarBackBtn() {
        btnBack.setVisibility(View.INVISIBLE);
    }

    /**
     * Each call replaces the question button's click listener.
     */
    public void showToolbarQuestionBtn(View.OnClickListener onClickListener) {
        btnQuestion.setVisibility(View.VISIBLE);
        btnQuestion.setOnClickListener(onClickListener);
    }

    /**
     * Guests see the coin count stored in preferences, other users the count from the database;
     * the number is shown in Persian digits.
     */
    public void showCoinContainer() {
        int coinCount = DataBaseManager.getInstance().getCoinNum();
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            coinCount = PreferenceHandler.getGuestCoin(this);
        }
        coinNumber.setText(FontUtils.toPersianNumber(coinCount));
        coinContainer.setVisibility(View.VISIBLE);
    }

    public void hideCoinContainer() {
        coinContainer.setVisibility(View.INVISIBLE);
    }

    public void hideToolbarQuestionBtn() {
        btnQuestion.setVisibility(View.INVISIBLE);
    }

    public void setToolBarTitle(String name) {
        title.setText(name);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getToolbarVisibility() {
        return toolbar.getVisibility();
    }

    /**
     * Entry point for a match with a known or random opponent. When the local energy flag is set
     * the match starts at once and the dismiss counters reset (count 1, video flag false);
     * otherwise the server is asked through checkUserEnergy.
     */
    public void startMultiPlayerMatch(int catId, int otherUserId, String otherUserEmail, String otherUserOneSignalId, boolean isPlayInviteAnswer) {
        if (DataBaseManager.getInstance().getEnergyState()) {
            startMatch(catId, otherUserId, otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer);
            PreferenceHandler.setDismissPlayCount(this, 1);
            PreferenceHandler.setDismissPlayVideo(this, false);
        } else {
            checkUserEnergy(catId, otherUserId, otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer);
        }
    }

    /**
     * League categories need a logged-in user and a membership check before any match; other
     * categories start a random match with opponent id 0. A missing category makes the dereference
     * throw, and the catch absorbs it.
     */
    public void startMultiPlayerMatch(int catId) {
        try {
            Category category = DataBaseManager.getInstance().getCategory(catId);
            if (category.isLeague()) {
                if (isNotGuest())
                    checkUserJoinedLeague(catId);
            } else {
                startMultiPlayerMatch(catId, 0, "", "", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether the user has energy. With energy the match starts and the local flag
     * and dismiss count are reset; without it the returned energy count drives the dialog choice.
     * A failed request only toasts: no decline message is sent to the opponent on this path.
     */
    private void checkUserEnergy(int catId, int otherUserId, String otherUserEmail, String otherUserOneSignalId, boolean isPlayInviteAnswer) {
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().getUserEnergy(new Callback<EnergyResponse>() {
            @Override
            public void success(EnergyResponse energyResponse, Response response) {
                try {
                    dismissDialog(loadingDialog);
                    if (energyResponse.isHasEnergy()) {
                        startMatch(catId, otherUserId, otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer);
                        DataBaseManager.getInstance().setEnergyState(true);
                        PreferenceHandler.setDismissPlayCount(MainActivity.this, 1);
                    } else {
                        int energyCount = energyResponse.getCount();
                        checkDismissPlayCount(energyCount, catId, otherUserId, otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog(loadingDialog);
                try {
                    Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Chooses the out-of-energy dialog from the stored dismiss count: 1 or less uses the first
     * coin price, 2 the second, 3 the third, and above 3 offers only unlimited play. Each coin
     * purchase raises the count by one, so a first purchase at count 1 leads to 2, and after three
     * purchases in a row the count is 4 and coin refills are no longer offered.
     */
    private void checkDismissPlayCount(int energyCount, int catId, int otherUserId,
                                       String otherUserEmail, String otherUserOneSignalId,
                                       boolean isPlayInviteAnswer) {
        int count = PreferenceHandler.getDismissPlayCount(this);
        if (count > 1) {
            String type = "";
            if (count == 2) {
                type = ADD_ENERGY_COIN_SECOND;
            } else if (count == 3) {
                type = ADD_ENERGY_COIN_THIRD;
            }
            if (TextUtils.isEmpty(type)) {
                showOutOfEnergyWithoutCoinDialog(energyCount, catId, otherUserId,
                        otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer);
            } else {
                showOutOfEnergyWithoutVideoDialog(energyCount, catId, otherUserId, otherUserEmail,
                        otherUserOneSignalId, isPlayInviteAnswer, type);
            }
        } else {
            showOutOfEnergyWithoutVideoDialog(energyCount, catId, otherUserId, otherUserEmail,
                    otherUserOneSignalId, isPlayInviteAnswer, ADD_ENERGY_COIN);
        }
    }

    /**
     * Offers only the unlimited-play option. The flag is reset before showing; if the dialog
     * closes without the down button being pressed, the opponent is sent
     * "action_do_not_want_to_play".
     */
    private void showOutOfEnergyWithoutCoinDialog(int energyCount, int catId, int otherUserId,
                                                  String otherUserEmail, String otherUserOneSignalId,
                                                  boolean isPlayInviteAnswer) {
        Typeface cartoony = Typeface.createFromAsset(getAssets(),
                getString(R.string.font_icon_cartoony));
        ultimateDialogButtonClicked = false;
        DialogHelper.showBigIconWithThreeButtonDialog(getSupportFragmentManager(),
                getString(R.string.energy_dialog_title),
                getString(R.string.energy_dialog_description,
                        FontUtils.toPersianNumber(FontUtils.toPersianNumber(energyCount))),
                "",
                "",
                getString(R.string.energy_dialog_down_button,
                        FontUtils.toPersianNumber(PreferenceHandler.getUltimateCoin(this))),
                getString(R.string.icon_cartooni_infinity),
                cartoony,
                R.drawable.boy_oval,
                true,
                false,
                new DialogHorizontalButtonClickListenerAdapter() {
                    @Override
                    public void onTopButtonClick() {
                    }

                    @Override
                    public void onDownButtonClick() {
                        showBuyUltimatePlayDialog(catId, otherUserId, otherUserEmail,
                                otherUserOneSignalId, isPlayInviteAnswer);
                        // The flag is read by onDismissed, so it marks that the user picked an
                        // option rather than backing out.
                        ultimateDialogButtonClicked = true;
                    }

                    @Override
                    public void onMidButtonClick() {

                    }

                    @Override
                    public void onDismissed() {
                        // Runs for every close without a choice, including when otherUserId is 0
                        // for a random match.
                        if (!ultimateDialogButtonClicked) {
                            InviteToPlayHelper.sendUserDontWantToPlayMessage(otherUserId,
                                    "action_do_not_want_to_play",
                                    otherUserOneSignalId);
                        }
                    }
                });
    }

    /**
     * The down button buys one energy with coins at the decoded price, and the mid button opens
     * the unlimited-play offer; closing without either sends the decline message to the opponent.
     */
    private void showOutOfEnergyWithoutVideoDialog(int energyCount, int catId, int otherUserId,
                                                   String otherUserEmail, String otherUserOneSignalId,
                                                   boolean isPlayInviteAnswer, String price) {
        Typeface cartoony = Typeface.createFromAsset(getAssets(),
                getString(R.string.font_icon_cartoony));
        ultimateDialogButtonClicked = false;
        DialogHelper.showBigIconWithThreeButtonDialog(getSupportFragmentManager(),
                getString(R.string.energy_dialog_title),
                getString(R.string.energy_dialog_description,
                        FontUtils.toPersianNumber(FontUtils.toPersianNumber(energyCount))),
                "",
                getString(R.string.energy_dialog_down_button,
                        FontUtils.toPersianNumber(PreferenceHandler.getUltimateCoin(this))),
                getString(R.string.energy_dialog_mid_button,
                        FontUtils.toPersianNumber(EncodeUtils.decodeNumber(price))),
                getString(R.string.icon_cartooni_infinity),
                cartoony,
                R.drawable.boy_oval,
                true,
                false,
                new DialogHorizontalButtonClickListenerAdapter() {
                    @Override
                    public void onTopButtonClick() {
                    }

                    @Override
                    public void onDownButtonClick() {
                        increaseEnergyLevel(ENERGY_TYPE_COIN, catId, otherUserId, otherUserEmail,
                                otherUserOneSignalId, isPlayInviteAnswer, price);
                        ultimateDialogButtonClicked = true;
                    }

                    @Override
                    public void onMidButtonClick() {
                        showBuyUltimatePlayDialog(catId, otherUserId, otherUserEmail,
                                otherUserOneSignalId, isPlayInviteAnswer);
                        ultimateDialogButtonClicked = true;
                    }

                    @Override
                    public void onDismissed() {
                        if (!ultimateDialogButtonClicked) {
                            InviteToPlayHelper.sendUserDontWantToPlayMessage(otherUserId,
                                    "action_do_not_want_to_play",
                                    otherUserOneSignalId);
                        }
                    }
                });
    }

    /**
     * Shared by both out-of-energy dialogs; each dialog resets it before showing and its
     * onDismissed reads it.
     */
    private boolean ultimateDialogButtonClicked = false;

    /**
     * Shows the unlimited-play offer; the stored duration is in seconds and is split into hours
     * and minutes, for example 9000 s gives 2 h and (9000-7200)/60 = 30 min. Closing without
     * buying sends the decline message.
     */
    private void showBuyUltimatePlayDialog(int catId, int otherUserId, String otherUserEmail,
                                           String otherUserOneSignalId, boolean isPlayInviteAnswer) {
        try {
            int ultimatePrice = PreferenceHandler.getUltimateCoin(this);
            int hours = PreferenceHandler.getUltimateTime(this) / (60 * 60);
            int minutes = (PreferenceHandler.getUltimateTime(this) - (hours * 60 * 60)) / 60;
            Typeface cartoony = Typeface.createFromAsset(getAssets(), getString(R.string.font_icon_cartoony));
            buyUltimatePlayClicked = false;
            DialogHelper.showBigIconDialog(getSupportFragmentManager(),
                    getString(R.string.ultimate_dialog_title),
                    getString(R.string.ultimate_dialog_description,
                            FontUtils.toPersianNumber(ultimatePrice),
                            FontUtils.toPersianNumber(hours),
                            FontUtils.toPersianNumber(minutes)),
                    getString(R.string.ultimate_dialog_button),
                    ultimatePrice,
                    getString(R.string.icon_cartooni_infinity),
                    cartoony,
                    R.drawable.boy_oval,
                    true,
                    false,
                    new DialogHorizontalButtonClickListenerAdapter() {
                        @Override
                        public void onDownButtonClick() {
                            buyUltimatePlay(catId, otherUserId, otherUserEmail,
                                    otherUserOneSignalId, isPlayInviteAnswer);
                            buyUltimatePlayClicked = true;
                        }

                        @Override
                        public void onDismissed() {
                            if (!buyUltimatePlayClicked) {
                                InviteToPlayHelper.sendUserDontWantToPlayMessage(otherUserId,
                                        "action_do_not_want_to_play",
                                        otherUserOneSignalId);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks whether the buy button was pressed in the current unlimited-play dialog, so its
     * onDismissed can tell a purchase from a dismissal.
     */
    private boolean buyUltimatePlayClicked = false;

    /**
     * Buys unlimited play. A positive timeLeft stores the new coins, timed coins and time left in
     * the profile, shows the confirmation (whose closing starts the match) and resets the dismiss
     * counters. A timeLeft of 0 or less only removes the spinner: no match and no decline message.
     */
    private void buyUltimatePlay(int catId, int otherUserId, String otherUserEmail, String
            otherUserOneSignalId, boolean isPlayInviteAnswer) {
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().buyUltimatePlay(new Callback<UltimateResponse>() {
            @Override
            public void success(UltimateResponse ultimateResponse, Response response) {
                try {
                    dismissDialog(loadingDialog);
                    if (ultimateResponse.getTimeLeft() > 0) {
                        Profile profile = DataBaseManager.getInstance().getProfile();
                        profile.setCoin(ultimateResponse.getCoin());
                        profile.setTimedCoin(ultimateResponse.getTimedCoin());
                        profile.setUltimatePlayTimeLeft(ultimateResponse.getTimeLeft());
                        DataBaseManager.getInstance().updateProfile(profile);
                        showUltimatePlayEnabledDialog(ultimateResponse.getCost(),
                                PreferenceHandler.getUltimateTime(MainActivity.this),
                                catId,
                                otherUserId,
                                otherUserEmail,
                                otherUserOneSignalId,
                                isPlayInviteAnswer);
                        PreferenceHandler.setDismissPlayCount(MainActivity.this, 1);
                        PreferenceHandler.setDismissPlayVideo(MainActivity.this, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    // A payment-required error opens the coin shop instead of a generic toast; in
                    // both cases the opponent gets the decline message.
                    if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                        showZarrabkhune();
                    } else {
                        Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                    }
                    InviteToPlayHelper.sendUserDontWantToPlayMessage(otherUserId, "action_do_not_want_to_play", otherUserOneSignalId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Converts the seconds of unlimited play to hours and minutes, for example 5400 gives 1 h 30
     * min. The match starts in onDismissed, so any way of closing the dialog proceeds to the
     * match.
     */
    private void showUltimatePlayEnabledDialog(int cost, int secondWithFinished, int catId,
                                               int otherUserId, String otherUserEmail,
                                               String otherUserOneSignalId, boolean isPlayInviteAnswer) {
        try {
            int hours = secondWithFinished / (60 * 60);
            int minutes = (secondWithFinished - (hours * 60 * 60)) / 60;
            DialogHelper.showDialog(getSupportFragmentManager(),
                    R.string.ultimate_dialog_title,
                    getString(R.string.ultimate_dialog_enabled_description, FontUtils.toPersianNumber(hours), FontUtils.toPersianNumber(minutes), FontUtils.toPersianNumber(cost)),
                    R.string.thanks,
                    null,
                    false,
                    false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onDismissed() {
                            super.onDismissed();
                            startMatch(catId, otherUserId, otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buys one energy. This method shows no spinner of its own; it dismisses whatever the shared
     * slot holds. The coin type stores the returned coin totals and raises the dismiss count by
     * one, the video type sets the energy flag and the video-dismiss flag, and both then toast and
     * start the match.
     */
    private void increaseEnergyLevel(final String type, int catId, int otherUserId,
                                     String otherUserEmail, String otherUserOneSignalId,
                                     boolean isPlayInviteAnswer, String price) {
        ServiceHelper.getInstance().addOneEnergy(type, EncodeUtils.decodeNumber(price), new Callback<EnergyResponse>() {
            @Override
            public void success(EnergyResponse energyResponse, Response response) {
                try {
                    dismissDialog(loadingDialog);
                    if (type.equals(ENERGY_TYPE_COIN)) {
                        DataBaseManager.getInstance().setCoinNum(energyResponse.getCoin(), energyResponse.getTimedCoin());
                        int count = PreferenceHandler.getDismissPlayCount(MainActivity.this);
                        PreferenceHandler.setDismissPlayCount(MainActivity.this, count + 1);
                    } else if (type.equals(ENERGY_TYPE_VIDEO)) {
                        DataBaseManager.getInstance().setEnergyState(true);
                        PreferenceHandler.setDismissPlayVideo(MainActivity.this, true);
                    }
                    // The application context is used for the toast, so it does not depend on this
                    // activity's window.
                    Toaster.toast(NinjaApp.getAppContext(), getString(R.string.energy_increased_toast));
                    startMatch(catId, otherUserId, otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    // A payment-required failure shows the not-enough-coins toast; every failure
                    // also sends the decline message to the opponent.
                    if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                        Toaster.toast(NinjaApp.getAppContext(), getString(R.string.notEnoughCoinOnly));
                    } else
                        Toaster.toast(NinjaApp.getAppContext(), getString(R.string.server_connecting_failed));
                    InviteToPlayHelper.sendUserDontWantToPlayMessage(otherUserId, "action_do_not_want_to_play", otherUserOneSignalId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Releases media playback, then opens either the random-opponent search (id 0 or less) or the
     * friend match screen. Answering an invite skips the per-user invite limit, and a null cache
     * also lets the invite through.
     */
    private void startMatch(int catId, int otherUserId, String otherUserEmail,
                            String otherUserOneSignalId, boolean isPlayInviteAnswer) {
        MediaHelper.getInstance().release();
        if (otherUserId <= 0)
            this.startActivity(SearchUserActivity.createIntent(this, catId));
        else {
            try {
                HashMap<Integer, Long> allPlayInviteRequest = CacheHelper.getInstance().getAllPlayInviteRequest(this);
                // an invite to the same user is allowed again only after its cached time has passed
                if (!isPlayInviteAnswer && allPlayInviteRequest != null && allPlayInviteRequest.containsKey(otherUserId) && allPlayInviteRequest.get(otherUserId) > System.currentTimeMillis()) {
                    Toaster.toast(this, getString(R.string.playRequestLimit), 1);
                } else {
                    startActivity(SearchFriendActivity.createIntent(this, catId, otherUserId, otherUserEmail, otherUserOneSignalId, isPlayInviteAnswer));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showNotEnoughCoinToPlayDialog() {
        String title = getString(R.string.noCoin);
        String description = getString(R.string.notEnoughCoinToPlay);
        DialogHelper.showDialog(getSupportFragmentManager(), title, description,
                getString(R.string.icon_cartooni_coins), getString(R.string.buyCoin), getString(R.string.freeCoin),
                true, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onRightButtonClick() {
                        showFreeCoinFragment();
                    }

                    @Override
                    public void onLeftButtonClick() {
                        showStoreFragment();
                    }
                });
    }

    /**
     * Null-safe dismiss; the catch absorbs exceptions from dismiss, such as the
     * IllegalStateException a DialogFragment throws when dismissed after state is saved.
     */
    private void dismissDialog(DialogFragment loadingDialog) {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the intent action, after recording a notification open when that id is
     * present. Null intents and empty actions are ignored. After a handled case the activity's own
     * intent action is cleared, even when the intent came from onNewIntent, so the launch action
     * is not handled again. Early returns and exceptions skip that clear.
     */
    public void processIntent(Intent intent) {
        if (intent == null) return;
        try {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (TextUtils.isEmpty(action)) return;
            if (bundle != null && bundle.containsKey("oneSignalNotifId")) {
                sendNotificationOpened(bundle.getString("oneSignalNotifId"));
            }
            switch (action) {
                case ACTION_GOOGLE_LOGIN:
                    // Request code 10 brings the result back to onActivityResult, which refreshes
                    // the login state and opens the profile.
                    showGoogleLoginActivity(10);
                    break;
                case ACTION_SHOW_CHATS:
                    // The bundle is not null-checked here; a missing bundle throws and the outer
                    // catch ends processing. With a user id the chat is opened through
                    // getUserData; otherwise the message list opens unless the chat list is
                    // already current.
                    if (bundle.containsKey(USER_ID)) {
                        int userId = bundle.getInt(USER_ID);
                        getUserData(userId);
                    } else {
                        if (!(currentFragment instanceof ChatListFragment)) {
                            showMessagesFragment(false);
                        }
                    }
                    break;
                case ACTION_SHOW_ALL_NOTIFICATION:
                    if (!(currentFragment instanceof AllNotificationListFragment)) {
                        showMessagesFragment(false, true);
                    }
                    break;
                case ACTION_SHOW_RANKING:
                    // League categories open the league screen, and any other category opens the
                    // general ranking; without a category id nothing opens.
                    if (bundle != null && bundle.containsKey(CAT_ID)) {
                        int categoryId = bundle.getInt(CAT_ID);
                        Category category = DataBaseManager.getInstance().getCategory(categoryId);
                        if (category.isLeague()) {
                            showLeagueFragment(categoryId, 0);
                        } else {
                            showRankFragment(false);
                        }
                    }
                    break;
                case ACTION_SHOW_PROFILE:
                    if (bundle != null && bundle.containsKey(USER_ID)) {
                        int userId = bundle.getInt(USER_ID);
                        // The friend-request variant is used only when the flag is present and
                        // true.
                        if (bundle.containsKey(SEND_FRIEND_REQUEST) && bundle.getBoolean(SEND_FRIEND_REQUEST)) {
                            showProfileFragment(userId, true);
                        } else
                            showProfileFragment(false, userId);
                    } else
                        return;
                    break;
                case ACTION_SHOW_PROFILE_FROM_CHAT:
                    if (bundle != null && bundle.containsKey(USER_ID)) {
                        showProfileFragment(false, bundle.getInt(USER_ID));
                    } else return;
                    break;
                case ACTION_SHOW_MY_PROFILE:
                    showProfileFragment(false);
                    break;
                case ACTION_HOME:
                    showMainFragment(MainFragment.TAB_HOME);
                    break;
                case ACTION_SHOW_LOGIN_PAGE_STORE:
                    // Request code 85 makes onActivityResult open the store after a successful
                    // login.
                    showLoginActivity(85);
                    break;
                case ACTION_SHOW_STORE:
                    showStoreFragment();
                    break;
                case ACTION_SHOW_ACHIEVEMENT:
                    showAchievementFragment(false);
                    break;
                case ACTION_PLAY_GAME:
                    if (bundle != null && bundle.containsKey(CAT_ID)) {
                        int catId = bundle.getInt(CAT_ID);
                        // Only positive category ids start a match; ACTION_PLAY_LEAGUE below has
                        // no such check.
                        if (catId > 0)
                            startMultiPlayerMatch(catId);
                    }
                    break;
                case ACTION_PLAY_AGAIN:
                    chooseCategoryForPlay();
                    break;
                case ACTION_PLAY_LEAGUE:
                    if (bundle != null && bundle.containsKey(CAT_ID)) {
                        int catId = bundle.getInt(CAT_ID);
                        startMultiPlayerMatch(catId);
                    }
                    break;
                // "action_league" and ACTION_LEAGUE_RESULT behave the same: both open the final
                // ranking from the EXTRA JSON.
                case "action_league":
                    if (bundle != null && bundle.containsKey(EXTRA)) {
                        showLeagueResultsFragment(bundle.getString(EXTRA));
                    }
                    break;
                case ACTION_LEAGUE_RESULT:
                    if (bundle != null && bundle.containsKey(EXTRA)) {
                        showLeagueResultsFragment(bundle.getString(EXTRA));
                    }
                    break;
                case "openPage":
                    // The bundle is passed unchecked; a null bundle throws inside
                    // processAdminMessages and is absorbed by the catch here.
                    processAdminMessages(bundle);
                    break;
                case "openLink":
                    if (bundle == null || !bundle.containsKey("url")) break;
                    String link = bundle.getString("url");
                    if (!TextUtils.isEmpty(link) && !link.startsWith("http")) {
                        link = "http://" + link;
                    }
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets the system browser or viewer open in its own task.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.parse(link);
                    intent1.setData(uri);
                    startActivity(intent1);
                    break;
                case "webViewLink":
                    if (bundle == null || !bundle.containsKey("url")) break;
                    String url2 = bundle.getString("url");
                    if (!TextUtils.isEmpty(url2) && !url2.startsWith("http")) {
                        url2 = "http://" + url2;
                    }
                    // The URL gets the same prefix rule and is opened in the in-app
                    // WebViewActivity with an empty page title.
                    Intent webViewIntent = new Intent(this, WebViewActivity.class);
                    webViewIntent.putExtra("url", url2);
                    webViewIntent.putExtra("pageTitle", "");
                    this.startActivity(webViewIntent);
                    break;
                case "action_admin":
                    showMessagesFragment(false, true);
                    break;
                case ACTION_DETAIL_NOTIFICATION:
                    if (bundle != null && bundle.containsKey(NOTIFICATION_MODEL)) {
                        // The notification model arrives as a Serializable extra and is handed to
                        // the detail screen's setArguments.
                        NotificationModel notificationModel = (NotificationModel) bundle.getSerializable(NOTIFICATION_MODEL);
                        showFragment(new NotificationDetailFragment().setArguments(notificationModel), true);
                    }
                    break;
                case "action_visit_profile":
                    showMessagesFragment(false, true);
                    break;
                case "action_friend_request":
                    showFriendRequestFragment(false);
                    break;
                case "action_invite_to_play":
                    // An invite received at time T is answered when opened before T+180000 ms; at
                    // T+200000 it is only listed. Cached notifications are cleared only when the
                    // received time is present, and an invite without it is always answered.
                    try {
                        int catId = bundle.getInt(CAT_ID);
                        int senderId = bundle.getInt(USER_ID);
                        String oneSignalId = bundle.getString(ONE_SIGNAL_ID);
                        String senderEmail = bundle.getString(USER_EMAIL);
                        if (bundle.containsKey(RECEIVED_TIME)) {
                            long receivedTime = bundle.getLong(RECEIVED_TIME);
                            // invites older than three minutes are only listed, not answered
                            if (System.currentTimeMillis() > receivedTime + (1000 * 60 * 3)) {
                                showMessagesFragment(false, true);
                            } else {
                                startMultiPlayerMatch(catId, senderId, senderEmail, oneSignalId, true);
                            }
                            CacheHelper.getInstance().clearAllCachedNotification(this);
                        } else {
                            startMultiPlayerMatch(catId, senderId, senderEmail, oneSignalId, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_LUCKY_WHEEL:
                    getRewardList();
                    break;
                case ACTION_LEAGUE:
                    // Starts a match in the first league returned by the database; an empty list
                    // throws IndexOutOfBounds, which the outer catch absorbs.
                    startMultiPlayerMatch(DataBaseManager.getInstance().getOnlyLeagues().get(0).getId());
                    break;
                case ACTION_SHARE:
                    shareWithFriends();
                    break;
                case "action_invite":
                    // The warm flag makes the coin refresh end with the coin dialog instead of a
                    // toast.
                    updateCoinCountFromServer(true);
                    break;
                case ACTION_LOG_OUT:
                    RetrofitErrorHandler.logOut();
                    break;
                default:
                    // Any unrecognised action falls back to the home tab unless the main fragment
                    // is already current.
                    if (!(currentFragment instanceof MainFragment)) {
                        showMainFragment(MainFragment.TAB_HOME);
                    }
                    break;
            }
            getIntent().setAction("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendNotificationOpened(String onesignalNotifId) {
        if (!TextUtils.isEmpty(onesignalNotifId)) {
            OneSignalOpenTrackerModel oneSignalOpenTrackerModel = new OneSignalOpenTrackerModel(onesignalNotifId);
            List<Object> oneSignalOpenTrackerModels = new ArrayList<>();
            oneSignalOpenTrackerModels.add(oneSignalOpenTrackerModel);
            Type type = new TypeToken<List<Object>>() {
            }.getType();
            String json = new Gson().toJson(oneSignalOpenTrackerModels, type);
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only when a pageName extra exists; categoryId defaults to -1 when absent, which
     * handleNotificationExtra treats as no category.
     */
    private void processAdminMessages(Bundle bundle) {
        if (bundle.getString("pageName") != null) {
            String pageName = bundle.getString("pageName");
            int categoryId = -1;
            if (bundle.containsKey("categoryId")) {
                categoryId = bundle.getInt("categoryId");
            }
            handleNotificationExtra(pageName, categoryId);
        }
    }

    /**
     * valueOf matches pageName against the enum constant names, not their value strings, and an
     * unknown name throws IllegalArgumentException, absorbed by processIntent's catch. category,
     * competition, uploadPhoto and voteInBazzar have no branch and open nothing.
     */
    private void handleNotificationExtra(String pageName, int categoryId) {
        PageMap pageMap = PageMap.valueOf(pageName);
        if (pageMap.equals(PageMap.achievement)) {
            showAchievementFragment(true);
        } else if (pageMap.equals(PageMap.store)) {
            // The store tab opens with package type 0 and categoryId as the item. The zarrabkhune
            // branch below uses package type 1.
            showStoreFragment(0, categoryId);
        } else if (pageMap.equals(PageMap.profile)) {
            // true here reaches showFragment as deleteBackStack, so profile, avatar, edit profile,
            // feedback and messages opened from an admin message clear the back stack first.
            showProfileFragment(true);
        } else if (pageMap.equals(PageMap.avatar)) {
            showAvatarFragment(true);
        } else if (pageMap.equals(PageMap.editProfile)) {
            showEditProfileFragment(true);
        } else if (pageMap.equals(PageMap.sendFeedBack)) {
            showFeedBackFragment(true);
        } else if (pageMap.equals(PageMap.searchActivity)) {
            // The search page needs a category; -1 means none was given, and nothing starts.
            if (categoryId != -1) {
                startMultiPlayerMatch(categoryId);
            }
        } else if (pageMap.equals(PageMap.messages)) {
            showMessagesFragment(true);
        } else if (pageMap.equals(PageMap.zarrabkhune)) {
            // The zarrabkhune page opens the store tab with package type 1 and the category id as
            // the item.
            showStoreFragment(1, categoryId);
        } else if (pageMap.equals(PageMap.freeCoin)) {
            showFreeCoinFragment();
        } else if (pageMap.equals(PageMap.sendQuestion)) {
            showSendQuestionFragment();
        } else if (pageMap.equals(PageMap.setting)) {
            // This settings overload has no guest check.
            showSettingsFragment(false);
        } else if (pageMap.equals(PageMap.ranking)) {
            showRankFragment(false);
        }
    }

    /**
     * New intents are handled at once without the 400 ms delay used in onCreate, and setIntent is
     * not called, so getIntent still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            this.processIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Request 10 is the login screen: RESULT_OK and the two extra result codes all mark login done
     * and open the profile, and the extra codes also toast the invite-key accepted or failed
     * message one second later. Requests 85 and 95 open the store after a successful login, and
     * 5788 goes to the purchase helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {
                    loginCheckList();
                    showProfileFragment(false);
                } else if (resultCode == 9585) {
                    loginCheckList();
                    showProfileFragment(false);
                    if (handler == null)
                        handler = new Handler();
                    handler.postDelayed(() -> {
                        try {
                            Toaster.toast(this, getString(R.string.inviteKeyAccepted,
                                    FontUtils.toPersianNumber("20")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 1000);
                } else if (resultCode == 9586) {
                    loginCheckList();
                    showProfileFragment(false);
                    if (handler == null)
                        handler = new Handler();
                    handler.postDelayed(() -> {
                        try {
                            Toaster.toast(this, getString(R.string.inviteKeyFailed));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 1000);
                }
                break;
            case 85:
                if (resultCode == RESULT_OK) {
                    loginCheckList();
                    showStoreFragment();
                }
                break;
            case 95:
                if (resultCode == RESULT_OK) {
                    loginCheckList();
                    showStoreFragment();
                }
                break;
            case 5788:
                try {
                    // The helper returns true when it consumed the result; otherwise the
                    // superclass handler is called again with the same values.
                    if (!PurchaseHandler.getInstance().getHelper().handleActivityResult(requestCode, resultCode, data)) {
                        super.onActivityResult(requestCode, resultCode, data);
                    } else {
                        Logger.d("onActivityResult handled by IABUtil.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * A registered BackPressedListener fully replaces default navigation until setOnBackListener
     * is called again, for example with null.
     */
    @Override
    public void onBackPressed() {
        if (backPressedListener != null) {
            try {
                backPressedListener.onBack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            back();
    }

    private BackPressedListener backPressedListener;

    public void setOnBackListener(BackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    /**
     * popBackStack is asynchronous, so the count checked right after it is still the count from
     * before the pop. With exactly one entry the pop is queued and the count still reads 1, so the
     * main fragment is reopened at its last tab; with three entries only the pop happens.
     */
    public void back() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!(currentFragment instanceof MainFragment) && fragmentManager.getBackStackEntryCount() > 0) {
            invalidateOptionsMenu();
            fragmentManager.popBackStack();
            if (fragmentManager.getBackStackEntryCount() == 1) {
                showMainFragment(mainFragmentLastPosition);
            }
        } else {
            // Outside the back stack: if the splash has not been viewed the splash screen replaces
            // this activity, on the home tab the exit dialog is offered, and on any other tab an
            // ActiveTabChanged event switches to home.
            if (!PreferenceHandler.getSplashViewedStatus(this)) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finish();
            } else if (currentFragment instanceof HomeFragment && mainFragmentLastPosition == MainFragment.TAB_HOME) {
                if (!isExitDialogVisible)
                    showExitDialog();
            } else {
                EventBus.getDefault().post(new ActiveTabChanged(MainFragment.TAB_HOME));
            }
        }
    }

    /**
     * The left button clears the splash-viewed flag and finishes the activity; every other way out
     * of the dialog resets isExitDialogVisible. The dialog is kept in the dialog field so onPause
     * can dismiss it.
     */
    private void showExitDialog() {
        dialog = DialogHelper.showDialog(getSupportFragmentManager(),
                R.string.exite_match,
                R.string.doYouWant_exit_game,
                getString(R.string.icon_cartooni_exit),
                R.string.yes,
                R.drawable.popup_btn_gray_selector,
                R.string.no,
                R.drawable.popup_btn_green_selector,
                true,
                false,
                new DialogButtonsClickListener() {
                    @Override
                    public void onLeftButtonClick() {
                        try {
                            PreferenceHandler.setSplashViewed(MainActivity.this, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }

                    @Override
                    public void onRightButtonClick() {
                        isExitDialogVisible = false;
                    }

                    @Override
                    public void onCloseButtonClick() {
                        isExitDialogVisible = false;
                    }

                    @Override
                    public void onDismissed() {
                        isExitDialogVisible = false;
                    }
                });
    }

    /**
     * showLostDialogIfAny replays a lost dialog only while this flag is true.
     */
    private boolean isCoinVideo = false;
    private boolean isEnergyVideo = false;

    /**
     * Refreshes the launcher badge, dismisses the exit dialog and unregisters the local broadcast
     * receiver before the superclass pause.
     */
    @Override
    protected void onPause() {
        ChatHelper.updateBadgerNotifCountIcon();
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        super.onPause();
    }

    /**
     * onPostResume runs after the fragments have resumed, so showing a DialogFragment here does
     * not hit a saved-state error.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        showLostDialogIfAny();
    }

    /**
     * System UI is shown on a posted runnable after the resume pass. A new receiver for
     * "showMsgBannerAction" is registered each time, matching the unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.post(() -> {
            try {
                ViewUtils.showSystemUi(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        try {
            newMessageReceiver = new NewMessageReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, new IntentFilter("showMsgBannerAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ChatHelper.updateBadgerNotifCountIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters from EventBus before destruction; the try absorbs the error if registration
     * never happened.
     */
    @Override
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Releases media playback before every finish, including the exit dialog and splash redirect
     * paths.
     */
    @Override
    public void finish() {
        try {
            MediaHelper.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * Keeps only the most recent event; events stamped before this activity's start are ignored.
     */
    @Subscribe
    public void onDialogLost(DialogLostEvent event) {
        if (event.getTimeStamp() < activityStartTimeStamp) {
            return;
        }
        dialogLostEvent = event;
    }

    /**
     * Shows the saved dialog with its original tag and clears the reference only after show
     * succeeds, so a failed show is retried on a later resume.
     */
    private void showLostDialogIfAny() {
        if (dialogLostEvent != null && isCoinVideo) {
            try {
                dialogLostEvent.getDialog().show(getSupportFragmentManager(), dialogLostEvent.getTag());
                dialogLostEvent = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has a side effect: for guests it also schedules the login screen with request code 10, so
     * each call on a guest opens login again.
     */
    public boolean isNotGuest() {
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            showLoginActivity(10);
            return false;
        }
        return true;
    }

    /**
     * Shows the login-required toast after 50 ms, then opens login for the given request code 500
     * ms later, about 550 ms after the call.
     */
    public void showLoginActivity(int req) {
        handler.postDelayed(() -> {
            try {
                Toaster.toast(this, getString(R.string.required_login), 1500);
                handler.postDelayed(() -> {
                    try {
                        startActivityForResult(LoginActivity.createIntent(this), req);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 50);
    }

    /**
     * Opens the login screen in Google mode after 200 ms; the request code decides the follow-up
     * in onActivityResult.
     */
    public void showGoogleLoginActivity(int req) {
        handler.postDelayed(() -> {
            try {
                Intent intent = LoginActivity.createIntent(this, true);
                startActivityForResult(intent, req);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 200);
    }

    /**
     * Every callback outcome calls ShowAdminMessages, so the request's result only decides when
     * admin messages are processed, not whether they are.
     */
    private void getVasAdminMessages() {
        vas3G.api().getMessage(GeneralHelper.createPhoneUniqueKey(), "notification", null, new MessageCallback() {
            @Override
            public void success(String s, Result result) {
                ShowAdminMessages();
            }

            @Override
            public void messageNotDefined(Result result) {
                ShowAdminMessages();
            }

            @Override
            public void permissionDenied(Result result) {
                ShowAdminMessages();
            }

            @Override
            public void unknownService(Result result) {
                ShowAdminMessages();
            }

            @Override
            public void nullResponse() {
                ShowAdminMessages();
            }

            @Override
            public void connectionFailed() {
                ShowAdminMessages();
            }

            @Override
            public void unExpectedError(String s, Result result) {
                ShowAdminMessages();
            }
        });
    }

    /**
     * Handles the PULLED_MESSAGES list from the launch intent for logged-in users. Messages with
     * an extra are shown as special dialogs; the rest are saved as "action_admin" and counted. For
     * example, three messages with one extra show one special dialog and a prompt about 2 unread
     * messages.
     */
    public void ShowAdminMessages() {
        try {
            Profile profile = DataBaseManager.getInstance().getProfile();
            if (profile.isGuest()) return;
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(PULLED_MESSAGES)) {
                List<PulledMessage> items = (List<PulledMessage>) getIntent().getExtras()
                        .getSerializable(PULLED_MESSAGES);
                if (items == null || items.size() == 0) return;
                int itemCount = items.size();
                int notExtraCount = 0;
                for (int i = 0; i < itemCount; i++) {
                    PulledMessage pulledMessage = items.get(i);
                    if (!TextUtils.isEmpty(pulledMessage.getExtra())) {
                        String extra = pulledMessage.getExtra();
                        processAdminMessageExtra(pulledMessage.getTitle(), extra);
                    } else {
                        notExtraCount++;
                        saveAdminMessage(pulledMessage.getTitle(), pulledMessage.getBody(), pulledMessage.getExtra(), "action_admin");
                    }
                }
                if (notExtraCount > 0) {
                    try {
                        DialogHelper.showDialog(getSupportFragmentManager(),
                                R.string.admin_message,
                                getString(R.string.you_have_unread_messages, FontUtils.toPersianNumber(String.valueOf(notExtraCount))),
                                R.string.read_messages,
                                null,
                                true, false,
                                new DialogButtonsClickListenerAdapter() {
                                    @Override
                                    public void onLeftButtonClick() {
                                        showMessagesFragment(false, true);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown action is neither shown nor saved, and a null action makes the String switch
     * throw, which ends processing of the remaining messages in ShowAdminMessages.
     */
    private void processAdminMessageExtra(String title, String extra) {
        Gson gson = new Gson();
        AdminMessageExtra adminMessageExtra = gson.fromJson(extra, AdminMessageExtra.class);
        String message;
        switch (adminMessageExtra.getAction()) {
            case "action_league":
                String leagueTitle = getString(R.string.league_dialog_title, title);
                message = getString(R.string.league_dialog_description, title);
                Category category = DataBaseManager.getInstance().getCategory(adminMessageExtra.getId());
                if (category != null && category.isLeague()) {
                    // Positions 1 to 3 replace the generic text with the matching prize from the
                    // category; any other position keeps the generic league message.
                    switch (adminMessageExtra.getPosition()) {
                        case 1:
                            message = getString(R.string.league_first_position_description,
                                    category.getName(), FontUtils.toPersianNumber(String.valueOf(category
                                            .getFirstPrize())));
                            break;
                        case 2:
                            message = getString(R.string.league_second_position_description,
                                    category.getName(), FontUtils.toPersianNumber(String.valueOf(category
                                            .getSecondPrize())));
                            break;
                        case 3:
                            message = getString(R.string.league_third_position_description,
                                    category.getName(), FontUtils.toPersianNumber(String.valueOf(category
                                            .getThirdPrize())));
                            break;
                    }
                }
                // The dialog is posted for later, so the message is saved before the user sees it.
                showLeagueFinishedDialog(leagueTitle, message, extra);
                saveAdminMessage(leagueTitle, message, extra, adminMessageExtra.getAction());
                break;
            case "action_question_confirmed":
                Profile profile = DataBaseManager.getInstance().getProfile();
                title = getString(R.string.check_question_title);
                message = getString(R.string.check_question_confirmed_description,
                        "\"" + profile.getDisplayName() + "\"",
                        "\"" + adminMessageExtra.getQuestionTitle() + "\"",
                        FontUtils.toPersianNumber(adminMessageExtra.getPrize()));
                // U+200F is the Unicode right-to-left mark; putting it first makes the text start
                // in right-to-left direction even though it begins with a quoted name.
                message = "\u200F" + message;
                saveAdminMessage(title, message, extra, adminMessageExtra.getAction());
                showQuestionConfirmedDialog(title, message, extra);
                break;
            case "action_question_denied":
                profile = DataBaseManager.getInstance().getProfile();
                title = getString(R.string.check_question_title);
                message = getString(R.string.check_question_denied_description,
                        "\"" + profile.getDisplayName() + "\"",
                        "\"" + adminMessageExtra.getQuestionTitle() + "\"") + "\r\n" +
                        adminMessageExtra.getDeniedCause();
                message = "\u200F" + message;
                saveAdminMessage(title, message, extra, adminMessageExtra.getAction());
                showQuestionDeniedDialog(title, message, extra);
                break;
        }
    }

    /**
     * Shows the league dialog 1.5 s later; its button opens the final ranking from the same extra
     * JSON.
     */
    private void showLeagueFinishedDialog(String title, String message, String extra) {
        handler.postDelayed(() -> {
            try {
                DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                        title, message, getString(R.string.icon_cartooni_competition),
                        getString(R.string.league_dialog_button),
                        0,
                        true,
                        new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                                showLeagueResultsFragment(extra);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1500);
    }

    private void showQuestionConfirmedDialog(String title, String message, String extra) {
        handler.postDelayed(() -> {
            try {
                DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                        title, message,
                        getString(R.string.icon_cartooni_question_mark),
                        getString(R.string.thanks),
                        0,
                        true,
                        new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                                handler.postDelayed(() -> {
                                }, 500);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1500);
    }

    /**
     * Shows the denial dialog after 1.5 s; its button reopens the question form after another 500
     * ms.
     */
    private void showQuestionDeniedDialog(String title, String message, String extra) {
        handler.postDelayed(() -> {
            try {
                DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                        title, message,
                        getString(R.string.icon_cartooni_question_mark),
                        getString(R.string.check_question_denied_button_title),
                        0,
                        true,
                        new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                                handler.postDelayed(() -> showSendQuestionFragment(), 500);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1500);
    }

    /**
     * Stores the message in the admin notification table with type 5 and the current time as its
     * date.
     */
    public void saveAdminMessage(String title, String message, String extra, String actionType) {
        NotificationModel model = new NotificationModel();
        model.actionType = actionType;
        model.title = title;
        model.text = message;
        model.extra = extra;
        model.date = System.currentTimeMillis();
        model.type = 5;
        DataBaseManager.getInstance().insertAdminNotification(model);
    }

    /**
     * Clears the first-time-login flag after any successful login result.
     */
    private void loginCheckList() {
        PreferenceHandler.setFirsTimeLogin(this, false);
    }

    /**
     * Guards updateCoinCountFromServer so a second call while a request is running is ignored;
     * both callbacks clear it.
     */
    private boolean isUpdatingCoin = false;

    /**
     * Uses its own local spinner rather than the shared slot. Coins are stored and
     * CoinCountUpdated is posted only when the response's coin value is a Double; otherwise the
     * spinner closes with no update. The warm flag chooses the coin dialog over the toast.
     */
    private void updateCoinCountFromServer(boolean isWarm) {
        if (!isUpdatingCoin) {
            DialogFragment dialogFragment = DialogHelper.showLoadingDialog(getSupportFragmentManager(),
                    getString(R.string.updating_coin_count_zarrabkhune));
            isUpdatingCoin = true;
            ServiceHelper.getInstance().getUserCoin(new Callback<CoinResponse>() {
                @Override
                public void success(CoinResponse coinResponse, Response response) {
                    isUpdatingCoin = false;
                    try {
                        dialogFragment.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (coinResponse.coin instanceof Double) {
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse), coinResponse.getTimedCoin());
                        EventBus.getDefault().post(new CoinCountUpdated(DataBaseManager.getInstance().getCoinNum()));
                        try {
                            if (isWarm)
                                DialogHelper.showCoinDialog(getSupportFragmentManager(), 20, 5000, true, true, null);
                            else
                                Toaster.toast(MainActivity.this, getString(R.string.coinUpdated,
                                        FontUtils.toPersianNumber(String.valueOf(DataBaseManager.getInstance().getCoinNum()))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    isUpdatingCoin = false;
                    try {
                        dialogFragment.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void checkDailyPrizeTime() {
        Profile profile = DataBaseManager.getInstance().getProfile();
        if (!profile.isGuest()) {
            // The stored value is treated as an absolute time in milliseconds: if it is now or
            // earlier (remaining of 0 or less) the free-coin prompt is shown. Guests are skipped.
            long remainingTime = profile.getDailyPrizeTimeLeft() - System.currentTimeMillis();
            if (remainingTime <= 0) {
                showInformDialog();
            }
        }
    }

    /**
     * Its button opens the free-coin screen with item id 1.
     */
    private void showInformDialog() {
        try {
            DialogHelper.showOneBigButtonDialog(
                    getSupportFragmentManager(),
                    getString(R.string.freeCoin),
                    getString(R.string.freeCoinDescription),
                    getString(R.string.icon_cartooni_coins),
                    getString(R.string.get),
                    0,
                    false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            showFreeCoinFragment(1);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result dialog appears 2 seconds after the wheel reports a result; its OK button fetches
     * the reward list again, which reopens the wheel.
     */
    private void showResusltDialog(String title, String message) {
        try {
            handler.postDelayed(() -> {
                try {
                    DialogHelper.showBigSvgIconDialog(getSupportFragmentManager(), title, message, getString(R.string.ok), 0, R.drawable.circle_white, true, false, new DialogHorizontalButtonClickListenerAdapter() {
                        @Override
                        public void onDownButtonClick() {
                            getRewardList();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ParticleSystem leftConfetti;
    private ParticleSystem rightConfetti;

    private void playConfetti() {
        try {
            rightConfetti = new ParticleSystem(this, 120, R.mipmap.confeti2, 5000);
            rightConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 90, 160);
            rightConfetti.setAcceleration(0.000017f, 89);
            rightConfetti.setRotationSpeed(144);
            rightConfetti.emit(findViewById(R.id.conffiti_right), 30);
            leftConfetti = new ParticleSystem(this, 120, R.mipmap.confeti3, 5000);
            leftConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 30, 100);
            leftConfetti.setAcceleration(0.000017f, 89);
            leftConfetti.setRotationSpeed(144);
            leftConfetti.setFadeOut(200, new AccelerateDecelerateInterpolator());
            leftConfetti.emit(findViewById(R.id.conffiti_left), 30);
            handler.postDelayed(this::stopConfettiAnimation, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopConfettiAnimation() {
        try {
            rightConfetti.stopEmitting();
            leftConfetti.stopEmitting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback league dialog with text built locally from the category's price and three prizes;
     * its button joins the league.
     */
    private void showEnterLeagueDialog(int catId) {
        try {
            Category category = DataBaseManager.getInstance().getCategory(catId);
            DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                    getString(R.string.enter_league_title),
                    getString(R.string.enter_league_description,
                            category.getName(),
                            FontUtils.toPersianNumber(String.valueOf(category.getLeaguePrice())),
                            FontUtils.toPersianNumber(String.valueOf(category.getFirstPrize())),
                            FontUtils.toPersianNumber(String.valueOf(category.getSecondPrize())),
                            FontUtils.toPersianNumber(String.valueOf(category.getThirdPrize()))),
                    category.getIcon(),
                    category.getLeaguePrice(),
                    getString(R.string.enter_league_button),
                    true,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            addUserToLeague(catId);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful check means the user is already in the league and the match starts; a not-found
     * error means not joined and leads to the join offer; any other error only toasts. An unknown
     * category returns before any spinner.
     */
    private void checkUserJoinedLeague(int catId) {
        Category league = DataBaseManager.getInstance().getCategory(catId);
        if (league == null) return;
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().checkUserJoinedLeague(catId, new Callback<LeagueResponse>() {
            @Override
            public void success(LeagueResponse leagueResponse, Response response) {
                dismissDialog(loadingDialog);
                startMultiPlayerMatch(catId, 0, "", "", false);
            }

            @Override
            public void failure(final RetrofitError error) {
                dismissDialog(loadingDialog);
                if (RetrofitErrorHandler.isNotFoundError(error)) {
                    getLeagueMessage(catId);
                } else {
                    try {
                        Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uses the server's "weekly_league" text for the join offer when available; every other
     * outcome falls back to showEnterLeagueDialog.
     */
    private void getLeagueMessage(int catId) {
        vas3G.api().getMessage(GeneralHelper.createPhoneUniqueKey(), "weekly_league", null, new MessageCallback() {
            @Override
            public void success(String s, Result result) {
                try {
                    Category category = DataBaseManager.getInstance().getCategory(catId);
                    DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                            getString(R.string.enter_league_title),
                            result.getMessage(),
                            category.getIcon(),
                            category.getLeaguePrice(),
                            getString(R.string.enter_league_button),
                            true,
                            new DialogButtonsClickListenerAdapter() {
                                @Override
                                public void onLeftButtonClick() {
                                    addUserToLeague(catId);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void messageNotDefined(Result result) {
                showEnterLeagueDialog(catId);
            }

            @Override
            public void permissionDenied(Result result) {
                showEnterLeagueDialog(catId);
            }

            @Override
            public void unknownService(Result result) {
                showEnterLeagueDialog(catId);
            }

            @Override
            public void nullResponse() {
                showEnterLeagueDialog(catId);
            }

            @Override
            public void connectionFailed() {
                showEnterLeagueDialog(catId);
            }

            @Override
            public void unExpectedError(String s, Result result) {
                showEnterLeagueDialog(catId);
            }
        });
    }

    /**
     * The level limit applies only when the league's minimum is above 1 and the user is not a
     * guest. After a successful join the coin totals are stored, the new total is broadcast and
     * the match starts.
     */
    private void addUserToLeague(int catId) {
        Category league = DataBaseManager.getInstance().getCategory(catId);
        if (league == null) return;
        if (league.getMinLevel() > 1) {
            Profile profile = DataBaseManager.getInstance().getProfile();
            if (!profile.isGuest() && profile.getLevel() < league.getMinLevel()) {
                Toaster.toast(this, getString(R.string.league_level_limit, FontUtils.toPersianNumber(String.valueOf(league.getMinLevel()))), 1);
                return;
            }
        }
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().joinLeague(catId, new Callback<LeagueResponse>() {
            @Override
            public void success(LeagueResponse leagueResponse, Response response) {
                dismissDialog(loadingDialog);
                DataBaseManager.getInstance().setCoinNum(leagueResponse.getCoin(), leagueResponse.getTimedCoin());
                try {
                    Toaster.toast(MainActivity.this, getString(R.string.enter_league_successfully,
                            league.getName()));
                    // The event carries coin plus timed coin, for example 120 and 30 give 150.
                    EventBus.getDefault().post(new CoinCountUpdated(leagueResponse.getCoin() + leagueResponse
                            .getTimedCoin()));
                    startMultiPlayerMatch(catId, 0, "", "", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dismissDialog(loadingDialog);
                // Payment required opens the coin shop, bad request means already joined, and
                // anything else is a connection toast.
                if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                    try {
                        showZarrabkhune();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (RetrofitErrorHandler.isBadRequestError(error)) {
                    try {
                        Toaster.toast(MainActivity.this, getString(R.string.already_enter_league), 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * After the need-more-coins toast it waits 500 ms, then shows the cached coin packages; an
     * empty or failing cache fetches them from the server instead.
     */
    public void showZarrabkhune() {
        try {
            Toaster.toast(this, getString(R.string.youNeedMoreCoin), 1);
            handler.postDelayed(() -> {
                try {
                    List<CoinPackage> coinPackageList = CacheHelper.getInstance().getZarrabKhuneItems(this);
                    if (coinPackageList == null || coinPackageList.size() == 0) {
                        getCoinsFromServer();
                    } else {
                        DialogHelper.showBuyCoinDialog(getSupportFragmentManager(), coinPackageList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getCoinsFromServer();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds coin packages from rewards whose point is -2. The code divided by 1000 selects the
     * icon: "1500" gives 1 and "2005" gives 2, each with its own icon, and anything else uses the
     * default. Code and text must be decimal integer strings because both go through
     * Integer.parseInt. An empty result shows no dialog.
     */
    private void getCoinsFromServer() {
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        vas3G.api().getRewardList(GeneralHelper.createPhoneUniqueKey(), null, new RewardListCallback() {
            @Override
            public void success(RewardList rewardList) {
                dismissDialog(loadingDialog);
                Logger.d("RewardList", "success");
                if (rewardList.getRewardDTOList() != null && rewardList.getRewardDTOList().size() > 0) {
                    List<CoinPackage> coinPackageList = new ArrayList<>();
                    for (Reward reward : rewardList.getRewardDTOList()) {
                        if (reward.getPoint() == -2) {
                            int realCode = Integer.parseInt(reward.getCode()) / 1000;
                            String iconUrl = "/media/zarrabkhone_images/coins5.svg";
                            switch (realCode) {
                                case 1:
                                    iconUrl = "/media/zarrabkhone_images/coins2.svg";
                                    break;
                                case 2:
                                    iconUrl = "/media/zarrabkhone_images/koochik.svg";
                                    break;
                            }
                            coinPackageList.add(new CoinPackage(reward.getCode(), Integer.parseInt(reward
                                    .getText()), realCode, iconUrl));
                        }
                    }
                    // The packages are cached before the dialog is shown, so the next
                    // showZarrabkhune can skip this request.
                    try {
                        CacheHelper.getInstance().cacheZarrabkhuneItems(NinjaApp.getAppContext(),
                                coinPackageList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DialogHelper.showBuyCoinDialog(getSupportFragmentManager(), coinPackageList);
                }
            }

            @Override
            public void campaignFinished(RewardList rewardList) {
                Logger.d("RewardList", "campaignFinished");
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, rewardList.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void permissionDenied(RewardList rewardList) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, rewardList.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void unknownService(RewardList rewardList) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, rewardList.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void nullResponse() {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void connectionFailed() {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void unExpectedError(String s, RewardList rewardList) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the other user's profile before opening a chat. The local record is read before the
     * request so its name survives if the row is missing when the reply arrives. Server fields
     * then overwrite the record. Disabled chat, either block direction, not-friend and
     * pending-request states stop here without saving; any other status saves the user and opens
     * the chat.
     */
    private void getUserData(int otherUserId) {
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        final ChatUser chatUser = DataBaseManager.getInstance().getChatUser(otherUserId);
        ServiceHelper.getInstance().getUserInfo(otherUserId, new Callback<UserSerializer>() {

            @Override
            public void success(UserSerializer userSerializer, Response response) {
                dismissDialog(loadingDialog);
                try {
                    ChatUser existUser = DataBaseManager.getInstance().getChatUser(otherUserId);
                    if (existUser == null) {
                        existUser = new ChatUser(otherUserId, chatUser != null ? chatUser.getName() : null, null, false, 0);
                    }
                    existUser.userId = otherUserId;
                    existUser.setUserName(userSerializer.getUsername());
                    existUser.setName(userSerializer.getDisplayName());
                    existUser.setSex(userSerializer.getSex());
                    existUser.setGCMId(userSerializer.getGCMId());
                    existUser.setAvaterLink(userSerializer.getAvatarLink());
                    String friendStatus = userSerializer.getFriend();
                    // A null friend status throws here, and the catch below absorbs it after the
                    // spinner is gone.
                    if (friendStatus.equals("block")) {
                        existUser.setIsBlocked(true);
                    } else {
                        existUser.setIsBlocked(false);
                    }
                    if (userSerializer.getAppData().disableChat) {
                        Toaster.toast(MainActivity.this, getString(R.string.disableChatToast));
                        return;
                    }
                    switch (friendStatus) {
                        case "block":
                            Toaster.toast(MainActivity.this, getString(R.string.meBlockedUser), 1);
                            return;
                        case "block_me":
                            Toaster.toast(MainActivity.this,
                                    getString(R.string.otherUserBlockedMe, existUser.getName()),
                                    1);
                            return;
                        case "not_friend":
                            showNotFriendDialog(existUser.userId);
                            return;
                        case "sent_rq":
                            showNotFriendDialog(existUser.userId);
                            return;
                        default:
                            break;
                    }
                    DataBaseManager.getInstance().insertChatUser(existUser);
                    openChatPage(existUser, friendStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Its button opens the user's profile without adding a friend-request dialog.
     */
    private void showNotFriendDialog(final int userId) {
        DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                getString(R.string.not_friend_dialog_title),
                getString(R.string.not_friend_dialog_description),
                "",
                getString(R.string.not_friend_dialog_button),
                R.drawable.popup_btn_green_selector,
                true,
                new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        showProfileFragment(false, userId);
                    }
                });
    }

    /**
     * The chat screen slides in from the right over this one.
     */
    private void openChatPage(ChatUser chatUser, String friendShipType) {
        startActivity(ChatDetailActivity.createIntent(this, chatUser.getUserId(),
                chatUser.getName(), chatUser.getAvaterLink(),
                1,
                chatUser.getSex(),
                friendShipType, chatUser.getGCMId()));
        overridePendingTransition(R.anim.slide_in_back_from_right, R.anim.slide_out_back_to_left);
    }

    /**
     * Uses the cached invitation text when present; otherwise fetches it, and the fetch shows the
     * popup only on success.
     */
    public void shareWithFriends() {
        if (!TextUtils.isEmpty(PreferenceHandler.getInvitationMessage(this))) {
            showInvitePopUp(PreferenceHandler.getInvitationMessage(this));
        } else
            getInvitationMessage();
    }

    /**
     * Caches the message text in preferences before showing it; every non-success outcome does
     * nothing.
     */
    public void getInvitationMessage() {
        vas3G.api().getMessage(GeneralHelper.createPhoneUniqueKey(), "Invite", null, new MessageCallback() {
            @Override
            public void success(String s, Result result) {
                try {
                    PreferenceHandler.setInvitationMessage(NinjaApp.getAppContext(), result.getMessage());
                    showInvitePopUp(result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void messageNotDefined(Result result) {

            }

            @Override
            public void permissionDenied(Result result) {

            }

            @Override
            public void unknownService(Result result) {

            }

            @Override
            public void nullResponse() {

            }

            @Override
            public void connectionFailed() {

            }

            @Override
            public void unExpectedError(String s, Result result) {

            }
        });
    }

    private void showInvitePopUp(String message) {
        DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                getString(R.string.invite_friend),
                message,
                "",
                getString(R.string.share),
                R.drawable.popup_btn_green_selector,
                true,
                new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        getInviteLink();
                    }
                });
    }

    /**
     * A cached invite link is shared at once; otherwise the link is requested with the stored
     * phone number, cached and shared. Failures are only logged.
     */
    private void getInviteLink() {
        if (!TextUtils.isEmpty(PreferenceHandler.getInvitationLink(this))) {
            IntentHelper.shareText(this, PreferenceHandler.getInvitationLink(this));
        } else {
            getVas3G().api().getInvitationLink(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(this), null, new InvitationLinkCallback() {
                @Override
                public void success(String s, Result result) {
                    PreferenceHandler.setInvitationLink(MainActivity.this, s);
                    IntentHelper.shareText(MainActivity.this, s);
                }

                @Override
                public void notSubscribed(Result result) {
                    Logger.d("invite", result.getMessage());
                }

                @Override
                public void messageNotDefined(Result result) {
                    Logger.d("invite", result.getMessage());
                }

                @Override
                public void permissionDenied(Result result) {
                    Logger.d("invite", result.getMessage());
                }

                @Override
                public void unknownService(Result result) {
                    Logger.d("invite", result.getMessage());
                }

                @Override
                public void nullResponse() {
                    Logger.d("invite", "null response");
                }

                @Override
                public void connectionFailed() {
                    Logger.d("invite", "connection failed");
                }

                @Override
                public void unExpectedError(String s, Result result) {
                    Logger.d("invite", result.getMessage());
                }
            });
        }
    }

    /**
     * Fetches rewards for the lucky wheel and keeps only those in the existing point range, for
     * example -12 stays while -2 and -9 are dropped; failures dismiss the spinner and toast.
     */
    private void getRewardList() {
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        vas3G.api().getRewardList(GeneralHelper.createPhoneUniqueKey(), null, new RewardListCallback() {
            @Override
            public void success(RewardList rewardList) {
                Logger.d("RewardList", rewardList.getMessage());
                dismissDialog(loadingDialog);
                List<Reward> rewardList1 = new ArrayList<>();
                // lucky wheel rewards use points from -14 to -10
                for (Reward reward : rewardList.getRewardDTOList()) {
                    if (reward.getPoint() <= -10 && reward.getPoint() >= -14) {
                        rewardList1.add(reward);
                    }
                }
                showLuckyWheelDialog(rewardList1);
            }

            @Override
            public void campaignFinished(RewardList rewardList) {
                Logger.d("RewardList", rewardList.getMessage());
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, rewardList.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void permissionDenied(RewardList rewardList) {
                Logger.d("RewardList", rewardList.getMessage());
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, rewardList.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void unknownService(RewardList rewardList) {
                Logger.d("RewardList", rewardList.getMessage());
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, rewardList.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void nullResponse() {
                Logger.d("RewardList", "nullResponse");
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void connectionFailed() {
                Logger.d("RewardList", "connectionFailed");
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void unExpectedError(String s, RewardList rewardList) {
                Logger.d("RewardList", rewardList.getMessage());
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(MainActivity.this, rewardList.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The wheel's result is passed to showResusltDialog, whose OK button leads back here through
     * getRewardList.
     */
    private void showLuckyWheelDialog(List<Reward> rewardList) {
        DialogHelper.showLuckyWheelDialog(getSupportFragmentManager(), rewardList, new LuckyWheelResultListener() {
            @Override
            public void onResult(String winCoin, String message) {
                showResusltDialog(winCoin, message);
            }

            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * handleNotificationExtra looks constants up by name through valueOf; the value strings are
     * returned only by toString.
     */
    private enum PageMap {
        store("ir.pellavo.ui.fragment.StoreFragment"),
        achievement("ir.pellavo.ui.fragment.AchievementsFragment"),
        profile("ir.pellavo.ui.fragment.ProfileFragment"),
        editProfile("ir.pellavo.ui.fragment.EditInfoFragment"),
        avatar("ir.pellavo.ui.fragment.AvatarFragment"),
        messages("ir.pellavo.ui.fragment.NotificationsFragment"),
        category("ir.pellavo.ui.fragment.CategoryFragment"),
        searchActivity("ir.pellavo.ui.activity.SearchUserActivity"),
        zarrabkhune("ir.pellavo.ui.fragment.ZarrabkhuneFragment"),
        ranking("ir.pellavo.ui.fragment.RankFragment"),
        competition("ir.pellavo.ui.fragment.DrawCompetitionFragment"),
        uploadPhoto("ir.pellavo.ui.fragment.UploadPhotoFragment"),
        sendFeedBack("ir.pellavo.ui.fragment.SendFeedBackFragment"),
        setting("ir.pellavo.ui.fragment.SettingFragment"),
        voteInBazzar("voteInBazzar"),
        freeCoin("ir.pellavo.ui.fragment.FreeCoinFragment"),
        sendQuestion("ir.pellavo.ui.fragment.SendQuestionFragment");

        public final String value;

        private PageMap(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }
}
