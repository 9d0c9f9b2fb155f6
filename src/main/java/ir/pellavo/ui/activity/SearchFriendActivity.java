/*
 * Runs the play-with-a-friend handshake before a match. An intro animation chain ends by sending
 * an invitation push, and the screen then waits up to three minutes for the friend's reply. When
 * the friend's UserIsPlaying event arrives, it connects the game socket and joins a room with
 * them; onFoundUser then fetches their profile, and the side the server marks as master fetches
 * seven questions and sends them across. Both sides echo the list back for comparison, download
 * any question images and exchange a start flag, while runStartGameMonitor polls until all are
 * ready and the lists match, then hands off to GameActivity. State lives in fields shared by
 * socket callbacks, EventBus subscribers, REST callbacks and one Handler, and finish keeps the
 * socket alive only when the game starts or the screen is recreated.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.anim.AnimUtils;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.BackPressed;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.event.FriendDontWantToPlay;
import ir.pellavo.event.MessageBannerClicked;
import ir.pellavo.event.PushStatus;
import ir.pellavo.event.UserIsPlaying;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.InviteToPlayHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.Hint;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.websocket.GameEventFlag;
import ir.pellavo.service.ImageDownloader;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.RetrofitErrorModel;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.service.gamesocket.GameSocketService;
import ir.pellavo.service.gamesocket.SocketListener;
import ir.pellavo.service.gamesocket.SocketListenerAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.ImageLoadingListener;
import ir.pellavo.ui.customui.MessageBannerView;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.dialogs.PlayInviteDialogFragment;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Readiness is tracked by three flags, iAmReady, enemyReady and allImagesDownloaded, and the start
 * monitor also needs the two question lists to match. Delays posted through the private
 * postDelayed wrapper are remembered so back and finish can cancel them; direct handler posts are
 * only dropped at destroy.
 */
public class SearchFriendActivity extends BaseFragmentActivity {
    private static final String PAGE_NAME = "SearchFriendActivity";
    private static final int RETRY_FOR_SENDING_INVITE_MESSAGE_DELAY = 20000;
    /**
     * Milliseconds past waitTimeStamp after which the start monitor slides in the preparing box.
     * Because waitTimeStamp is set 1500 ms ahead, the box appears about 6.5 s after
     * runStartGameMonitor is called.
     */
    private static final int SHOW_PREAPARING_BOX_SELAY = 5000;
    private static final int START_GAME_TIMEOUT = 30000;
    /**
     * Number of pulsing dots that createLoadingDots adds to the loading row.
     */
    private final int DOTS_COUNT = 7;
    private final String TAG = SearchFriendActivity.class.getSimpleName();
    /**
     * Counts failed question fetches other than not-found answers. getRandomWord retries while the
     * count is below 3, so three requests go out before the error dialog. The count is never
     * reset, so after the dialog's retry a single failure brings the dialog back.
     */
    public int getWordTryCount;
    /**
     * Set to 6 once the paired friend's UserIsPlaying message arrives.
     */
    public int sendInvitePushTryCount;
    private TextView searchingStatus;
    private TextView userName;
    private TextView userNickName;
    private TextView userLocation;
    private TextView userLevel;
    private TextView userAge;
    private TextView userCoin;
    private MagicProgressCircle userLevelProgress;
    private PicHolder userAvatar;
    private ImageView userBackground;
    /**
     * Set when the user accepts another player's invitation from the banner. From then on
     * playInvitePushStatus ignores every push status event, so the result of the earlier push
     * cannot change the views.
     */
    private boolean isPushInviteRetry;
    private TextView enemyName;
    private TextView enemyNickName;
    private TextView enemyLocation;
    private TextView enemyLevel;
    private TextView enemyAge;
    private TextView enemyCoin;
    private MagicProgressCircle enemyLevelProgress;
    private ImageView enemyBackground;
    private PicHolder enemyAvatar;
    private ProgressView userStatusConnectionProgress;
    private TextView userStatusConnectionIcon;
    private ProgressView enemyStatusConnectionProgress;
    private TextView enemyStatusConnectionIcon;
    private boolean messageDelivered;
    private Profile userProfile;
    private String friendEmail;
    private String friendGcmId;
    private int categoryId;
    /**
     * Set once the friend's profile has arrived. After that, retry in
     * connectionLostWithServerTryAgain recreates the whole screen instead of only reconnecting the
     * socket.
     */
    private boolean enemyfound;
    /**
     * Together with userFound, decides whether the three-minute timeout may fire. Each join
     * request clears it, and onFoundUser clears it and dismisses the current dialog if it was set.
     */
    private boolean noUserFound;
    /**
     * Set by onFoundUser and cleared by each join request. While it is set, the timeout does
     * nothing, onEndGame marks the friend as gone, and isRandomWordsValid actually compares the
     * lists.
     */
    private boolean userFound;
    /**
     * Set by onEndGame after a match was found; the start monitor then shows the user-left toast
     * on each tick until it stops.
     */
    private boolean enemyLeft;
    /**
     * Set just before handing off to GameActivity, so that finish() neither expires the room nor
     * stops the socket.
     */
    private boolean startGameActivity;
    /**
     * Tells the connection-lost dialogs' onDismissed whether retry was pressed; dismissing the
     * dialog without a press finishes the activity.
     */
    private boolean dialogButtonClicked;
    private UserSerializer enemyUserInfo;
    private int friendId;
    /**
     * Set on the first socket connection. It gates the friend-left handler and the socket teardown
     * in timedOut.
     */
    private boolean isSocketConnected;
    /**
     * Role assigned by the server in onFoundUser. The master fetches the questions and sends them;
     * the other side waits for onReceiveRandomWords.
     */
    private boolean master;
    /**
     * Room from onFoundUser. sendExpireUserAndRoomRequest prefers it and falls back to the id
     * saved in preferences.
     */
    private String roomId;
    /**
     * This side's question list. It is filled either by the master's own fetch or by the list
     * received from the master, and is passed on to GameActivity.
     */
    private RandomQuestions randomQuestions = new RandomQuestions();
    /**
     * The list the other side echoed back for checking; isRandomWordsValid compares its titles
     * with randomQuestions.
     */
    private RandomQuestions enemyRandomQuestions = new RandomQuestions();
    /**
     * Base time of the start monitor, set 1500 ms after it is armed. The preparing box delay and
     * the 30 s give-up deadline are both measured from it.
     */
    private long waitTimeStamp;
    /**
     * True once this side holds a question list, either fetched as master or received from the
     * master.
     */
    private boolean iAmReady;
    /**
     * Set by the first startGame flag from the socket; later flags are ignored through
     * isStartGameFlagRecieved.
     */
    private boolean enemyReady;
    /**
     * Intent forwarded to GameActivity. It is the launch intent with isRandomCategory added, or a
     * fresh intent built by changeCategoryId when the friend picks another category.
     */
    private Intent startIntent;
    /**
     * Runnables posted through postDelayed, kept so that removeRunnables can cancel them on back
     * or finish. addRunnable stores each one once, however often it is reposted.
     */
    private List<Runnable> runnables = new ArrayList<>();
    private List<ValueAnimator> infiniteAnimations = new ArrayList<>();
    /**
     * Set by finish and cancelAndFinish. Pending UI-thread blocks check it and skip reconnecting
     * the socket once the screen is closing.
     */
    private boolean isFinished;

    /**
     * Created with the thread that builds the activity, and carries every timer on this screen.
     * clearResources removes everything on it at destroy.
     */
    private Handler handler = new Handler();

    /**
     * Dialog most recently shown by the error and timeout paths; dismissDialog closes it before a
     * replacement is shown. The banner and invite-failed dialogs are not stored here, so
     * dismissDialog leaves them open.
     */
    private DialogFragment currentDialog;
    private TextView enemyJoinedView;
    /**
     * Index into loadingDotsContainer's children of the dot that was animated last; animateNextDot
     * counts it down.
     */
    private int dotsContainer = 0;
    /**
     * True between onResume and onPause. timedOut and recreateActivity act only while it is true.
     */
    private boolean isActivityAlive;
    private LinearLayout loadingDotsContainer;
    /**
     * Steps to the previous dot and pulses it. With 7 dots, the index runs 6, 5, … 0 and then
     * wraps back to 6. animateDot reposts this runnable 200 ms after each pulse starts, so the
     * loop keeps going until its callbacks are removed.
     */
    private Runnable animateNextDot = new Runnable() {
        @Override
        public void run() {
            try {
                dotsContainer--;
                if (dotsContainer < 0)
                    dotsContainer = loadingDotsContainer.getChildCount() - 1;
                animateDot(loadingDotsContainer.getChildAt(dotsContainer));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private LinearLayout enemyConnectionStatusContainer;
    private LinearLayout userConnectionStatusContainer;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private TextView centerIcon;
    private View centerLine;
    private ValueAnimator counterAnim;
    private TextView waitingForEnemyTimer;
    private MagicProgressCircle waitingForEnemyTimerProgress;
    private RelativeLayout userInfoLayout;
    private RelativeLayout enemyInfoLayout;
    private long activityStartTimeStamp;
    private DialogLostEvent dialogLostEvent;
    /**
     * Installed with GameSocketService by connectToWebSocketServer. These callbacks carry the
     * match from joining the room through to the start flag.
     */
    private SocketListener socketListener = new SocketListenerAdapter() {

        @Override
        public void onFoundUser(final int userId, final String roomId, final boolean isMaster) {
            try {
                // The friend answered, so any pending cool-down for re-inviting them is dropped
                // from the cached map. The map is written back even when the cache returned null.
                HashMap<Integer, Long> requests = CacheHelper.getInstance().getAllPlayInviteRequest(SearchFriendActivity.this);
                if (requests != null) {
                    if (requests.containsKey(friendId)) {
                        requests.remove(friendId);
                    }
                }
                CacheHelper.getInstance().cachePlayInviteRequest(SearchFriendActivity.this, requests);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            socketDisconnected = false;
            userFound = true;
            master = isMaster;
            // A match exists, so the no-answer timeout no longer applies.
            cancelTimeOut();
            Logger.d(TAG, "enemy found: " + userId + " in room: " + roomId);
            // The room id goes both to the service's static field, which getRandomWord reads, and
            // to this activity, which sendExpireUserAndRoomRequest reads.
            GameSocketService.roomId = roomId;
            SearchFriendActivity.this.roomId = roomId;
            // The friend's profile is requested 250 ms later on the handler; everything after the
            // match, including the master's question fetch, starts from its success callback.
            handler.postDelayed(() -> getEnemyUserInfo(), 250);

            if (noUserFound) {
                noUserFound = false;
                dismissDialog();
            }
        }

        @Override
        public void onDuplicateUser() {
            // The server reports this account as already in a room, so the socket is torn down,
            // the server-lost toast is shown and the screen closes.
            preventDialogLost();
            disconnectAndDestroyWebSocketDelayed();
            dismissDialog();
            Toaster.toast(SearchFriendActivity.this, R.string.connection_lost_with_server_try_again);

            onBackPressed();
        }

        @Override
        public void onUserLeft() {
            // Only the toast is posted to the UI thread; onBackPressed runs on the thread that
            // delivered the callback.
            runOnUiThread(() -> Toaster.toast(SearchFriendActivity.this, getString(R.string.userLeftGame)));
            onBackPressed();
        }

        @Override
        public void onRandomWordsCheck(RandomQuestions randomQuestions) {
            // Stored only for comparison; isRandomWordsValid checks it title by title against this
            // side's list.
            enemyRandomQuestions = randomQuestions;
        }

        @Override
        public void onReceiveRandomWords(RandomQuestions randomQuestions) {
            // This is the path for the side that is not master. The master's list becomes this
            // side's list, it is echoed back for checking 250 ms later, its images start
            // downloading, and after 1 s the sendStartGameEvent runnable begins polling for the
            // friend's profile.
            Logger.w(TAG, "received random words from other user ...");
            iAmReady = true;
            SearchFriendActivity.this.randomQuestions = randomQuestions;
            sendRandomWordsForCheck(randomQuestions, true);
            getQuestionWithImage(randomQuestions.getQuestionList());
            postDelayed(sendStartGameEvent, 1000);
        }

        @Override
        public void onGameFlagRecieved(GameEventFlag flag) {
            Logger.d(TAG, "onGameFlagRecieved call: " + flag.toString());
            // A startRound flag is only remembered and passed on to GameActivity. startGame counts
            // the first time only and marks the friend ready for the monitor.
            switch (flag) {
                case startRound:
                    startRoundReceivedFromSearchActivity = true;
                    break;
                case startGame:
                    if (!isStartGameFlagRecieved) {
                        isStartGameFlagRecieved = true;
                        enemyReady = true;
                        Logger.d(TAG, "enemy is ready.");
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConnected(boolean success) {
            Logger.d(TAG, "connected to socket");
            socketDisconnected = false;
            GameSocketService.getInstance().setReconnectEnabled(false);
            isSocketConnected = true;
            boolean islastGameBroken = PreferenceHandler.islastGameBroken(SearchFriendActivity.this);
            enableTimeOut();
            // A room left behind by a broken earlier game is expired first and the flag is
            // cleared; the join request is sent in both branches.
            if (islastGameBroken) {
                Logger.d("last game was broken. expiring...");
                sendExpireUserAndRoomRequest();
                PreferenceHandler.setLastGameBroken(SearchFriendActivity.this, false);
                sendJoinWithFriendRequest();
            } else {
                sendJoinWithFriendRequest();
            }
        }

        @Override
        public void onDisconnected() {
            socketDisconnected = true;

            // The drop counter is read from preferences and was zeroed in onCreate. From the
            // fourteenth drop on, connectivity is checked to choose between the server-lost dialog
            // and the offline dialog.
            int retryCount = PreferenceHandler.getSocketConnectionRetryCount(SearchFriendActivity.this);
            if (retryCount > 13) {
                runOnUiThread(() -> checkInternetAtDisconnect());
            }
        }

        @Override
        public void onEndGame(String winnerEmail, int coinParam, String reason) {
            // A game end before any match was found is ignored. After a match, the start monitor
            // reports that the friend left.
            if (userFound) {
                enemyLeft = true;
            }
        }

        @Override
        public void onDuplicatedUserExpired() {
        }
    };
    /**
     * Used when the socket keeps dropping. Online means the server is the problem, while
     * offline gets the offline dialog. Both reset the retry counter so the threshold in
     * onDisconnected counts from zero again.
     */
    private ConnectionListener onDisconnectConnectionListener = new ConnectionListener() {
        @Override
        public void onOnline() {
            connectionLostWithServerTryAgain();
            PreferenceHandler.setSocketConnectionRetryCount(SearchFriendActivity.this, 0);
        }

        @Override
        public void onOffline() {
            youAreOfflineTryAgain(true);
            PreferenceHandler.setSocketConnectionRetryCount(SearchFriendActivity.this, 0);
        }
    };

    /**
     * Used by the side that is not master. It polls every 200 ms until the friend's profile has
     * arrived, then sends the start event and starts the monitor. Reposting through postDelayed
     * keeps it in runnables, so back and finish cancel the polling.
     */
    private Runnable sendStartGameEvent = new Runnable() {
        @Override
        public void run() {
            if (isEnemyDataReceived) {
                Logger.w(TAG, "send start game event . . .");
                sendStartGameEvent();
                runStartGameMonitor();
            } else {
                postDelayed(this, 200);
            }
        }
    };
    private DownloadReceiver downloadReceiver;
    private int screenWidth;
    private LinearLayout preparingContainer;
    private ProgressView preparingProgressView;
    private TextView txtHint;
    private RelativeLayout hintIconContainer;
    /**
     * True when the chosen category is the random one; getRandomWord then requests questions with
     * no category id.
     */
    private boolean isRandomCategory;
    /**
     * Set by recreateActivity so that finish() neither expires the room nor stops the socket for
     * the instance that replaces this one.
     */
    private boolean isRecreatingActivity;
    /**
     * Set by an early startRound flag from the socket and handed to GameActivity.
     */
    private boolean startRoundReceivedFromSearchActivity;
    /**
     * Failed profile fetches. Up to three retries follow the first failure, so four requests go
     * out before the error dialog. It is never reset, so after the dialog's retry a single failure
     * reopens the dialog.
     */
    private int getEnemyInfoRetryCounter = 0;
    /**
     * Gates the sendStartGameEvent runnable, and is set only after the friend's views were filled.
     */
    private boolean isEnemyDataReceived = false;
    /**
     * Third gate of the start monitor. It is set when the downloader reports progress equal to the
     * number of image questions, or at once when no question has an image.
     */
    private boolean allImagesDownloaded;
    /**
     * Set when the socket drops and cleared on connect or on a match. A late profile response or a
     * monitor tick checks it and stops.
     */
    private boolean socketDisconnected;
    /**
     * Keeps the countdown's final tick from calling timedOut again after the timeout dialog has
     * already been shown by the timeout runnable.
     */
    private boolean isTimeOutDialogShowed;
    /**
     * Used when the start monitor gives up. Online means the friend vanished: the room id is
     * saved, the room is expired and a retry dialog is shown. Offline means this device dropped,
     * and the you-lost dialog appears instead.
     */
    private ConnectionListener onUserLostConnectionListener = new ConnectionListener() {
        @Override
        public void onOnline() {
            Logger.d(TAG, "enemy lost connection, expiring room & users data");
            PreferenceHandler.setLastRoomId(SearchFriendActivity.this, GameSocketService.roomId);
            sendExpireUserAndRoomRequest();
            enemyLostConnectionTryAgain();
        }

        @Override
        public void onOffline() {
            Logger.d(TAG, "device is offline, lost the room");
            youLostConnectionTryAgain();
        }
    };
    /**
     * Used when the invite push failed. Online: the friend's status turns into a red cross and the
     * retry dialog appears. Offline: the offline dialog, whose retry recreates the screen.
     */
    private ConnectionListener onInvitePushFailedListener = new ConnectionListener() {
        @Override
        public void onOnline() {
            setEnemyResponseFailed();
            showSendInviteRequestFailedDialog();
        }

        @Override
        public void onOffline() {
            youAreOfflineTryAgain(true);
        }
    };
    /**
     * Keeps the invite-failed dialog to one instance; its onDismissed clears the flag.
     */
    private boolean isFailedDialogShowed;

    /**
     * Builds the launch intent. processIntent reads back the category, friend id, email and push
     * id; a league category is later swapped for its league question category.
     */
    public static Intent createIntent(Context context, int categoryId,
                                      int friendId, String friendEmail, String friendGcmId, boolean invitePushAnswer) {
        Intent intent = new Intent(context, SearchFriendActivity.class);
        intent.putExtra(EXTRA_CAT_ID, categoryId);
        intent.putExtra(EXTRA_FRIEND_ID, friendId);
        intent.putExtra(EXTRA_FRIEND_EMAIL, friendEmail);
        intent.putExtra(EXTRA_FRIEND_GCM_ID, friendGcmId);
        intent.putExtra(EXTRA_INVITE_PUSH_ANSWER, invitePushAnswer);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, which is why this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Zeroes the drop counter that onDisconnected compares against 13.
        PreferenceHandler.setSocketConnectionRetryCount(this, 0);
        setContentView(R.layout.activity_search_friend);

        Intent intent = getIntent();
        if (intent != null) {
            processIntent(intent);
        } else {
            onBackPressed();
        }

        userProfile = DataBaseManager.getInstance().getProfile();

        // Guests cannot play with friends. A login screen is started and this one closes before
        // any view is set up; the return keeps the rest of onCreate from running.
        if (userProfile.isGuest()) {
            Toaster.toast(this, getString(R.string.required_login), Toast.LENGTH_LONG);
            Intent startIntent = LoginActivity.createIntent(this);
            startActivityForResult(startIntent, 10);
            onBackPressed();
            return;
        }

        // Keeps the screen on and lets this screen show over the lock screen; onPause and
        // onDestroy clear the same flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // initView reads isRandomCategory and categoryId, so processIntent must run before it.
        initFields();
        initView();
        // Dialog-lost events stamped before this moment are ignored by onDialogLost.
        activityStartTimeStamp = System.currentTimeMillis();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        if (GeneralHelper.isJellyBean() || GeneralHelper.isKitKat()) {
            ViewUtils.HideSystemUiOnVisibilityChange(this);
        }

        // Starts the intro animation chain. Its last step sends the invite push, so nothing is
        // sent to the friend until the animations finish.
        showUserInfoLayout();

        CacheHelper.getInstance().clearAllCachedNotification(this);

        PreferenceHandler.setSplashViewed(this, true);
    }

    /**
     * Copies the extras into fields; absent extras keep the defaults of 0 or null. For a league
     * category, the id is replaced by its league question category and the random flag is read
     * from that category. Any failure reading a category leaves isRandomCategory false.
     */
    private void processIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        if (bundle.containsKey(EXTRA_CAT_ID)) {
            categoryId = bundle.getInt(EXTRA_CAT_ID);
        }
        Logger.d(TAG, "category id is : " + categoryId);

        if (bundle.containsKey(EXTRA_FRIEND_ID)) {
            friendId = bundle.getInt(EXTRA_FRIEND_ID);
        }
        if (bundle.containsKey(EXTRA_FRIEND_EMAIL)) {
            friendEmail = bundle.getString(EXTRA_FRIEND_EMAIL);
        }
        if (bundle.containsKey(EXTRA_FRIEND_GCM_ID)) {
            friendGcmId = bundle.getString(EXTRA_FRIEND_GCM_ID);
        }

        Category catFromPref = DataBaseManager.getInstance().getCategory(categoryId);
        if (catFromPref != null && catFromPref.isLeague()) {
            categoryId = catFromPref.getCategoryLeague();
            try {
                Category category = DataBaseManager.getInstance().getCategory(categoryId);
                isRandomCategory = category.isRandomCategory();
            } catch (Exception e) {
                e.printStackTrace();
                isRandomCategory = false;
            }
        } else {
            try {
                isRandomCategory = catFromPref.isRandomCategory();
            } catch (Exception e) {
                e.printStackTrace();
                isRandomCategory = false;
            }
        }
    }

    /**
     * Resets the readiness and push flags that decide when the match may start and which views
     * react to push results.
     */
    private void initFields() {
        enemyLeft = false;
        iAmReady = false;
        enemyReady = false;
        isPushInviteRetry = false;
        isPushSuccessful = false;
        isFoundUserAnimplayed = false;
        isEnemyDataReceived = false;
    }

    private void initView() {
        // Screen width, used later to stretch the center line across the whole screen.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        // The launch intent is reused as GameActivity's start intent, and it carries
        // isRandomCategory.
        startIntent = getIntent();
        startIntent.putExtra("isRandomCategory", isRandomCategory);
        searchingStatus = (TextView) findViewById(R.id.searchingStatus);
        userName = (TextView) findViewById(R.id.userName);
        userNickName = (TextView) findViewById(R.id.userTitleOfHonor);
        userLocation = (TextView) findViewById(R.id.userLocation);
        userAge = (TextView) findViewById(R.id.userAge);
        userCoin = (TextView) findViewById(R.id.userCoin);
        userLevel = (TextView) findViewById(R.id.txtUserLevel);

        enemyName = (TextView) findViewById(R.id.enemyName);
        enemyNickName = (TextView) findViewById(R.id.enemyTitleOfHonor);
        enemyLocation = (TextView) findViewById(R.id.enemyLocation);
        enemyAge = (TextView) findViewById(R.id.enemyAge);
        enemyCoin = (TextView) findViewById(R.id.enemyCoin);
        enemyLevel = (TextView) findViewById(R.id.txtEnemyLevel);
        txtHint = (TextView) findViewById(R.id.hintText);
        hintIconContainer = (RelativeLayout) findViewById(R.id.hintIconContainer);

        loadingDotsContainer = (LinearLayout) findViewById(R.id.loadingDotsContainer);

        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);

        preparingContainer = (LinearLayout) findViewById(R.id.preparingBoxContainer);
        preparingProgressView = (ProgressView) findViewById(R.id.vsPage_loading);
        preparingProgressView.start();

        centerIcon = (TextView) findViewById(R.id.centerIcon);
        centerLine = findViewById(R.id.centerLine);
        categoryIconContainer = (LinearLayout) findViewById(R.id.categoryIconContainer);
        categoryIcon = (TextView) findViewById(R.id.categoryIcon);
        categoryText = (TextView) findViewById(R.id.categoryText);

        waitingForEnemyTimer = (TextView) findViewById(R.id.waitingForEnemyTimer);
        // Before the countdown starts, the label shows 179 seconds, which is 180000 / 1000 - 1.
        waitingForEnemyTimer.setText(getString(R.string.secondLeft, FontUtils.toPersianNumber(String.valueOf(WAITING_FOR_USER_TIMEOUT / 1000 - 1))));
        waitingForEnemyTimerProgress = (MagicProgressCircle) findViewById(R.id.waitingForEnemyTimerProgress);

        waitingForEnemyContainer = (RelativeLayout) findViewById(R.id.waitingForUserContainer);

        userConnectionStatusContainer = (LinearLayout) findViewById(R.id.userConnectionStatusContainer);
        userStatusConnectionProgress = (ProgressView) findViewById(R.id.userConnectionStatusLoading);
        userStatusConnectionIcon = (TextView) findViewById(R.id.userConnectionStatusIcon);

        enemyConnectionStatusContainer = (LinearLayout) findViewById(R.id.enemyConnectionStatusContainer);
        enemyStatusConnectionProgress = (ProgressView) findViewById(R.id.enemyConnectionStatusLoading);
        enemyStatusConnectionIcon = (TextView) findViewById(R.id.enemyConnectionStatusIcon);

        // Small phones get a smaller waiting circle; requestLayout applies the new size.
        if (ViewUtils.isSmallPhone(this)) {
            waitingForEnemyContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.search_friend_waiting_for_other_user_progress_small_size);
            waitingForEnemyContainer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.search_friend_waiting_for_other_user_progress_small_size);
            waitingForEnemyContainer.requestLayout();
        }

        enemyJoinedView = (TextView) findViewById(R.id.enemyJoined);
        ViewUtils.setBackground(getResources(), enemyJoinedView, R.color.app_green2, R.drawable.oval_shape_green);
        searchingStatusContainer = (LinearLayout) findViewById(R.id.searchingStatusContainer);
        ViewUtils.setBackground(getResources(), searchingStatusContainer, R.color.app_blue_light, R.drawable.result_score_purple_bg);
        searchingStatus.setText(getString(R.string.user_play_invite_sending));

        userAvatar = (PicHolder) findViewById(R.id.userPicture);
        userBackground = (ImageView) findViewById(R.id.userBackground);
        userInfoLayout = (RelativeLayout) findViewById(R.id.userInfoLayout);

        userLevelProgress = (MagicProgressCircle) findViewById(R.id.user_levelProgressView);
        userLevel = (TextView) findViewById(R.id.txtUserLevel);

        enemyAvatar = (PicHolder) findViewById(R.id.enemyPicture);
        enemyBackground = (ImageView) findViewById(R.id.enemyBackground);
        enemyInfoLayout = (RelativeLayout) findViewById(R.id.enemyInfoLayout);

        enemyLevelProgress = (MagicProgressCircle) findViewById(R.id.enemy_levelProgressView);
        enemyLevel = (TextView) findViewById(R.id.txtEnemyLevel);
        createLoadingDots();
        setCategoryIconValues(categoryId);
        // The friend's spinner stays stopped and hidden until setInviteRequestSendSuccessfully
        // starts it once the invite has been sent.
        enemyStatusConnectionProgress.stop();
        enemyStatusConnectionProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the category's icon and name. A category color, stored as hex without '#', tints the
     * badge and adds padding. If the category cannot be read, the fallback icon is shown; a bad
     * color only skips the tint.
     */
    private void setCategoryIconValues(int categoryId) {
        try {
            Category category = DataBaseManager.getInstance().getCategory(categoryId);

            categoryIcon.setText(category.getIcon());
            categoryText.setText(getString(R.string.category_question, category.getName()));
            if (!TextUtils.isEmpty(category.getColor())) {
                try {
                    setCategoryIconBg(categoryIconContainer, Color.parseColor("#" + category.getColor()));
                    int sidePadding = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
                    int vercticalPadding = getResources().getDimensionPixelSize(R.dimen.global_padding_small);
                    categoryIconContainer.setPadding(sidePadding, vercticalPadding, sidePadding, vercticalPadding);
                    categoryIconContainer.requestLayout();
                    categoryIconContainer.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            categoryIcon.setText(getString(R.string.icon_cartooni_thunder));
        }
    }

    private void setCategoryIconBg(View v, int colorCode) {
        Drawable drawable = getResources().getDrawable(R.drawable.seaerch_category_bg);
        // SRC_ATOP keeps the drawable's shape and paints the category color over it.
        drawable.setColorFilter(colorCode, PorterDuff.Mode.SRC_ATOP);
        v.setBackgroundDrawable(drawable);
    }

    private LinearLayout searchingStatusContainer;
    private LinearLayout categoryIconContainer;
    private TextView categoryIcon;
    private TextView categoryText;
    private RelativeLayout waitingForEnemyContainer;
    /**
     * Ensures the found-friend animation sequence plays only once.
     */
    private boolean isFoundUserAnimplayed = false;
    /**
     * Makes only the first startGame flag count.
     */
    private boolean isStartGameFlagRecieved;

    /**
     * Fills the top half with this user's profile and then starts the intro chain. The faint
     * background image is loaded only after the avatar has loaded.
     */
    private void showUserInfoLayout() {
        int gradientBg = setProfileBgGradiant(userProfile.getSex());
        topLayout.setBackgroundResource(gradientBg);
        ImageLoaderHelper.loadWithSkipMemoryWithListener(this, userAvatar, userProfile.avatarLink, userProfile.getSex(), new ImageLoadingListener() {
            @Override
            public void onImageLoaded() {
                try {
                    ImageLoaderHelper.loadwithskipMemory(SearchFriendActivity.this, userBackground, userProfile.getAvatarLink());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingFailed() {

            }
        });
        userBackground.setAlpha(0.15f);
        userName.setText(userProfile.getDisplayName());
        // A missing city or nickname falls back to string resources.
        String city = (!TextUtils.isEmpty(userProfile.getStateAndTownName())) ? userProfile.getStateAndTownName() : getString(R.string.unknown);
        userLocation.setText(getString(R.string.city_label, city));
        String nickName = (!TextUtils.isEmpty(userProfile.getNickName())) ? userProfile.getNickName() : getString(R.string.defultNickName);
        userNickName.setText(getString(R.string.nickName_label, nickName));
        try {
            float progress = userProfile.getProgress();
            userLevelProgress.setPercent(progress);
            userLevelProgress.setPercent(userProfile.getProgress());
            userLevel.setText((FontUtils.toPersianNumber(String.valueOf(userProfile.getLevel()))));

        } catch (Exception e) {
            e.printStackTrace();
        }
        userAge.setText(getString(R.string.age_label, FontUtils.toPersianNumber(String.valueOf(userProfile.age))));
        userCoin.setText(getString(R.string.coin_count2, FontUtils.toPersianNumber(String.valueOf(userProfile.getCoin()))));


        setHintText();
        startUserInfoAnim();
    }

    /**
     * Same layout for the friend's profile in the bottom half. Level and progress are derived from
     * the rate through Profile's static helpers. The half is revealed later by
     * hideWaitProgressONEnemyFound.
     */
    private void showEnemyInfoLayout() {
        int gradientBg = setProfileBgGradiant(enemyUserInfo.getSex());

        bottomLayout.setBackgroundResource(gradientBg);
        ImageLoaderHelper.loadWithSkipMemoryWithListener(this, enemyAvatar, enemyUserInfo.getAvatarLink(), enemyUserInfo.getSex(), new ImageLoadingListener() {
            @Override
            public void onImageLoaded() {
                try {
                    ImageLoaderHelper.loadwithskipMemory(SearchFriendActivity.this, enemyBackground, enemyUserInfo.getAvatarLink());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingFailed() {

            }
        });

        enemyBackground.setAlpha(0.15f);

        enemyName.setText(enemyUserInfo.getDisplayName());
        String defaultNickName = getString(R.string.defultNickName);
        String nickName = (!TextUtils.isEmpty(enemyUserInfo.getNickName())) ? enemyUserInfo.getNickName() : defaultNickName;
        enemyNickName.setText(getString(R.string.nickName_label, nickName));
        String city = (!TextUtils.isEmpty(enemyUserInfo.getStateAndTownName())) ? enemyUserInfo.getStateAndTownName() : getString(R.string.unknown);
        enemyLocation.setText(getString(R.string.city_label, city));
        try {
            int levelt = Profile.getLevel(enemyUserInfo.getRate());
            float progress = Profile.getProgress(enemyUserInfo.getRate(), levelt);
            enemyLevelProgress.setPercent(progress);
            enemyLevel.setText((FontUtils.toPersianNumber(String.valueOf(Profile.getLevel(enemyUserInfo.getRate())))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        enemyAge.setText(getString(R.string.age_label, FontUtils.toPersianNumber(String.valueOf(enemyUserInfo.age))));
        enemyCoin.setText(getString(R.string.coin_count2, FontUtils.toPersianNumber(String.valueOf(enemyUserInfo.getCoin()))));

    }

    /**
     * Cancels the pending timeout and installs socketListener. A service that is already connected
     * gets the join request directly. Otherwise the service is started, and onConnected later
     * sends the join and rearms the timeout.
     */
    private void connectToWebSocketServer() {
        cancelTimeOut();
        Logger.d(TAG, "connect to websocket called");
        GameSocketService.token = userProfile.getTokenWithoutPrefix();

        GameSocketService.setSocketListener(socketListener);
        if (GameSocketService.isRunningAndConnected(this)) {
            Logger.d(TAG, "socket service is still running");
            sendJoinWithFriendRequest();
        } else {
            GameSocketService.startService(this);
        }
    }

    /**
     * Adds 7 gray dots of 4 dp with 6 dp margins. Each is inserted at index 0. After layout, the
     * pulse starts with the last child, and animateNextDot walks toward index 0.
     */
    private void createLoadingDots() {
        int dotDimen = GeneralHelper.dipToPx(getResources(), 4);
        int dotMargin = GeneralHelper.dipToPx(getResources(), 6);
        LinearLayout.LayoutParams dotParam = new LinearLayout.LayoutParams(dotDimen, dotDimen);
        dotParam.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
        for (int i = 0; i < DOTS_COUNT; i++) {
            View dot = new View(this);
            dot.setLayoutParams(dotParam);
            dot.setBackgroundResource(R.drawable.oval_shape_gray_210);
            loadingDotsContainer.addView(dot, 0);
        }

        loadingDotsContainer.post(() -> {
            try {
                dotsContainer = loadingDotsContainer.getChildCount() - 1;
                animateDot(loadingDotsContainer.getChildAt(loadingDotsContainer.getChildCount() - 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Pulses one dot to three times its size and back over 1 s. The next dot is scheduled 200 ms
     * after this one starts, so about five dots (1000 / 200) are mid-pulse at once.
     */
    private void animateDot(View nextChild) {
        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.playTogether(ObjectAnimator.ofFloat(nextChild, "scaleY", 1f, 3f, 1f),
                ObjectAnimator.ofFloat(nextChild, "scaleX", 1f, 3f, 1f));
        scaleAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                handler.postDelayed(animateNextDot, 200);
            }
        });
        scaleAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimatorSet.setDuration(1000).start();
    }

    private void cancelLoadingDotAnimation() {
        handler.removeCallbacksAndMessages(animateNextDot);
    }

    /**
     * Replaces the friend's spinner with a red cross.
     */
    private void setEnemyResponseFailed() {
        enemyStatusConnectionProgress.stop();
        enemyStatusConnectionProgress.setVisibility(View.GONE);
        enemyStatusConnectionIcon.setText(getString(R.string.icon_cross));
        enemyStatusConnectionIcon.setTextColor(getResources().getColor(R.color.badge_red));
        enemyStatusConnectionIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Marks this user's step as done: the spinner fades out and a green check bounces in. The
     * friend's spinner then starts, showing that delivery to the friend is now awaited.
     */
    private void setInviteRequestSendSuccessfully() {
        userStatusConnectionProgress.stop();
        YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                userStatusConnectionProgress.setVisibility(View.GONE);
            }
        }).duration(300).playOn(userStatusConnectionProgress);

        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                userStatusConnectionIcon.setVisibility(View.VISIBLE);
                userStatusConnectionIcon.setText(getString(R.string.icon_checked));
                userStatusConnectionIcon.setTextColor(getResources().getColor(R.color.app_green2));
                enemyStatusConnectionProgress.start();
                enemyStatusConnectionProgress.setVisibility(View.VISIBLE);
            }
        }).duration(500).playOn(userStatusConnectionIcon);
    }

    private void checkInternetAtDisconnect() {
        GeneralHelper.checkInternet(onDisconnectConnectionListener);
    }

    /**
     * Asks the server to drop this user and room. It uses the current room, or the one saved in
     * preferences, and sends nothing when neither exists. After sending, the saved id is cleared
     * so the same room is not expired twice. Any exception is printed and swallowed.
     */
    private void sendExpireUserAndRoomRequest() {
        try {
            String id;
            if (roomId != null) {
                id = roomId;
            } else {
                id = PreferenceHandler.getlastRoomId(this);
            }
            if (!TextUtils.isEmpty(id)) {
                GameSocketService.getInstance().sendExpireUserAndRoomRequest(userProfile.getToken(), userProfile.getId(), id, false);
                PreferenceHandler.setLastRoomId(this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region web socket request
    private void sendJoinWithFriendRequest() {
        // Both match flags are reset so the timeout may fire again. The server is asked to pair
        // this user with friendId in categoryId, and a fresh timeout is armed.
        noUserFound = false;
        userFound = false;
        GameSocketService.getInstance().joinWithFriend(userProfile.getId(), friendId, categoryId);
        enableTimeOut();
    }

    /**
     * Sends this side's list so the other side can compare it. With isDelay the send happens 250
     * ms later on the handler and is not tracked in runnables.
     */
    private void sendRandomWordsForCheck(final RandomQuestions randomQuestions, boolean isDelay) {
        Logger.d(TAG, "send random words for check");
        if (isDelay) {
            handler.postDelayed(() -> GameSocketService.getInstance().sendRandomWordsForCheck(randomQuestions), 250);
        } else {
            GameSocketService.getInstance().sendRandomWordsForCheck(randomQuestions);
        }
    }

    private void sendRandomWordsToOtherUser(final RandomQuestions randomQuestions) {
        Logger.d(TAG, "send random words to other user");
        GameSocketService.getInstance().sendRandomWordsToOtherUser(randomQuestions);
    }

    private void sendCancelGameRequest() {
        GameSocketService.getInstance().sendCancelGameRequest();
    }

    private void sendStartGameEvent() {
        GameSocketService.getInstance().sendStartGameEvent();
    }

    /**
     * Pauses the service at once, then asks it to disconnect and stop after delayTime
     * milliseconds.
     */
    private void disconnectAndDestroyWebSocketDelayed(int delayTime) {
        Logger.d(TAG, " WebSocket disconnect called ");

        if (GameSocketService.getInstance() != null) {
            GameSocketService.getInstance().pause();
        }
        GameSocketService.disconnectAndDestroyDelayed(this, delayTime);
    }

    /**
     * Same teardown with a 200 ms delay.
     */
    private void disconnectAndDestroyWebSocketDelayed() {
        disconnectAndDestroyWebSocketDelayed(200);
    }

    // endregion

    // ------------------------------------------------------------------------
    // region get enemy info

    private void getEnemyUserInfo() {
        // Fetches the friend's public profile. Success fills the bottom half and stops the timeout
        // and countdown, and the master then fetches the questions. Failure logs out on 401 and
        // otherwise retries up to three times before the error dialog.
        ServiceHelper.getInstance().getPlayUserInfo(userProfile.getToken(), friendId, new Callback<UserSerializer>() {
            @Override
            public void success(UserSerializer serializer, Response response) {
                try {
                    Logger.d("getUserInfo() success");
                    // A profile that arrives after the socket dropped is discarded, and the
                    // server-lost dialog is shown instead.
                    if (socketDisconnected) {
                        Logger.d(TAG, "user info received but socket was disconnected");
                        connectionLostWithServerTryAgain();
                        return;
                    }
                    // A null body is treated as a failure and goes through the same retry count.
                    if (serializer == null) {
                        failure(null);
                        return;
                    }
                    enemyUserInfo = serializer;
                    enemyfound = true;
                    if (enemyUserInfo.getFriend().equals("friend")) {
                        CacheHelper.getInstance().addFriendToRecentList(SearchFriendActivity.this, enemyUserInfo.getId());
                    }
                    showEnemyInfoLayout();
                    // Matching is over: the timeout and the three-minute countdown stop, and the
                    // waiting views give way to the found-friend animation.
                    cancelTimeOut();
                    cancelCounterAnim();
                    hideWaitProgressONEnemyFound();

                    // Only the master fetches questions; the other side waits for
                    // onReceiveRandomWords.
                    if (master) {
                        getRandomWord();
                    }
                    // Set last, after the views were filled, so the non-master's start runnable
                    // only fires once the profile is on screen.
                    isEnemyDataReceived = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isEnemyDataReceived = false;
                // Status defaults to 404. An HTTP response supplies its own status; otherwise the
                // cause is read as a RetrofitErrorModel. The null error passed from a null body
                // throws here and keeps 404, so it is retried.
                int status = 404;
                try {
                    status = error.getResponse() != null ? error.getResponse().getStatus() : ((RetrofitErrorModel) error.getCause()).getStatusCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status == 401) {
                    userAuthenticationProblem();
                } else if (getEnemyInfoRetryCounter < 3) {
                    getEnemyInfoRetryCounter++;
                    getEnemyUserInfo();
                } else
                    errorInReceivingEnemyInfo();
            }
        });
    }

    /**
     * Closes and forgets currentDialog; a failure while dismissing is printed and the reference is
     * kept.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    //endregion ----------------------------------------------------------

    //region get questions
    private boolean isPushSuccessful;

    /**
     * Master only. Removes the stored invitation from this friend, then requests questions for the
     * room. A league category asks for its league question category, a random category sends null,
     * and otherwise the chosen id is used. Only a list of exactly 7 questions counts as success.
     */
    public void getRandomWord() {
        if (!master) {
            Logger.d(TAG, "I am not master, wait for other user to send me random words ...");
            return;
        }
        DataBaseManager.getInstance().deletePlayInvitationMessage(friendId);
        String roomId = GameSocketService.roomId;
        Integer catIdToRequest = categoryId;
        Category category = DataBaseManager.getInstance().getCategory(categoryId);
        if (category.isLeague()) {
            catIdToRequest = category.getCategoryLeague();
        } else {
            if (isRandomCategory)
                catIdToRequest = null;
        }

        ServiceHelper.getInstance().getRandomWords(catIdToRequest, roomId, new Callback<List<Question>>() {
            @Override
            public void success(List<Question> result, Response response) {
                // Any other size, including null, goes through failure with the same retry count.
                if (result != null && result.size() == 7) {
                    randomQuestions.setQuestionList(result);
                    iAmReady = true;
                    Logger.d(TAG, "I'm ready.");
                    // Images start downloading, the list is echoed for checking 250 ms later, the
                    // list goes to the friend, and 1.5 s later the start event is sent and the
                    // monitor begins.
                    getQuestionWithImage(result);
                    sendRandomWordsForCheck(randomQuestions, true);
                    sendRandomWordsToOtherUser(randomQuestions);
                    postDelayed(() -> {
                        sendStartGameEvent();

                        runStartGameMonitor();
                    }, 1500);
                } else {
                    failure(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // A not-found answer shows the package-not-found toast and restarts the app at
                    // the splash screen. Other failures are retried until getWordTryCount reaches
                    // 3.
                    if (RetrofitErrorHandler.isNotFoundError(error)) {
                        updatePackages();
                    } else {
                        getWordTryCount++;
                        if (getWordTryCount < 3) {
                            getRandomWord();
                        } else {
                            errorInReceivingQuestions();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts ImageDownloader for the questions that have a normal image, with a DownloadReceiver
     * that sets allImagesDownloaded once all of them are reported. With no images, the flag is set
     * at once so the monitor is not held back.
     */
    private void getQuestionWithImage(List<Question> result) {

        List<Question> withImages = new ArrayList<>();
        for (Question res : result) {
            if (!TextUtils.isEmpty(res.getNormalImage())) {
                withImages.add(res);
            }
        }
        if (withImages.size() > 0) {
            Intent intent = new Intent(this, ImageDownloader.class);
            intent.putExtra("questoinList", (Serializable) withImages);
            downloadReceiver = new DownloadReceiver(new Handler(), withImages);
            intent.putExtra("receiver", downloadReceiver);
            startService(intent);
        } else {
            allImagesDownloaded = true;
        }
    }

    /**
     * Clears the task and restarts from SplashActivity. finish() runs here with no game starting,
     * so it also expires the room and stops the socket.
     */
    private void updatePackages() {
        Toaster.toast(this, getString(R.string.package_not_found), Toast.LENGTH_SHORT);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    //endregion

    //region dialogs

    private void userAuthenticationProblem() {
        // Reached on a 401 from the profile fetch: a toast is shown, then MainActivity is opened
        // with its log-out action.
        Logger.d(TAG, "userAuthenticationProblem()");
        Toaster.toast(this, R.string.authentication_problem);
        logOut();
    }

    /**
     * Retry dialog for the profile fetch. Retry calls getEnemyUserInfo with the counter still at
     * 3, so a single further failure brings this dialog back.
     */
    private void errorInReceivingEnemyInfo() {
        Logger.d(TAG, "errorInReceivingEnemyInfo()");
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                R.string.error_in_getting_enemy_info, R.string.retry, null,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        getEnemyUserInfo();
                    }
                }
        );
    }

    /**
     * Retry calls getRandomWord only on the master, the only side that fetches. getWordTryCount
     * stays at 3, so the next failure reopens this dialog.
     */
    private void errorInReceivingQuestions() {
        Logger.d(TAG, "errorInReceivingQuestions()");
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                R.string.error_in_getting_game_info, R.string.retry, null,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        if (master)
                            getRandomWord();
                    }
                }
        );
    }

    /**
     * Dialog for the friend dropping out before the start. Retry recreates the screen; dismissing
     * it any other way finishes the activity.
     */
    private void enemyLostConnectionTryAgain() {
        dialogButtonClicked = false;
        Logger.d(TAG, "enemyLostConnectionTryAgain()");
        preventDialogLost();
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.connection_lost,
                R.string.enemyLostConnectionTryAgain, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onRightButtonClick() {
                        recreateActivity();
                        dialogButtonClicked = true;
                    }

                    @Override
                    public void onDismissed() {
                        if (!dialogButtonClicked) {
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Same dialog flow for when this device was found offline as the start monitor gave up.
     */
    private void youLostConnectionTryAgain() {
        dialogButtonClicked = false;
        Logger.d(TAG, "youLostConnectionTryAgain()");
        preventDialogLost();
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.connection_lost,
                R.string.youLostConnectionTryAgain, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onRightButtonClick() {
                        recreateActivity();
                        dialogButtonClicked = true;
                    }

                    @Override
                    public void onDismissed() {
                        if (!dialogButtonClicked) {
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Stops the socket first, then offers retry. With needResult the whole screen is recreated;
     * otherwise only the socket reconnects. Both callers in this class pass true.
     */
    private void youAreOfflineTryAgain(final boolean needResult) {
        Logger.d(TAG, "youAreOfflineTryAgain()");
        disconnectAndDestroyWebSocketDelayed();
        preventDialogLost();
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.check_internet,
                R.string.checkInternetConnectionAndRetry, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onRightButtonClick() {
                        if (needResult) {
                            recreateActivity();
                        } else {
                            connectToWebSocketServer();
                        }
                    }
                }
        );
    }

    /**
     * Stops the socket and the timeout. Retry recreates the screen once the friend's profile was
     * received; before that it only reconnects, calling connectToWebSocketServer now and again 1.2
     * s later.
     */
    private void connectionLostWithServerTryAgain() {
        Logger.d(TAG, "connectionLostWithServerTryAgain()");
        disconnectAndDestroyWebSocketDelayed();
        preventDialogLost();
        dismissDialog();
        cancelTimeOut();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                R.string.connection_lost_with_server_try_again, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onRightButtonClick() {
                        if (enemyfound)
                            recreateActivity();
                        else {
                            connectToWebSocketServer();
                            postDelayed(() -> connectToWebSocketServer(), 1200);
                        }
                    }
                }
        );
    }

    //endregion

    public static final int SEND_PLAY_REQUEST_DELAY = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * Three minutes, 180000 ms. This is both the no-answer timeout and the length of the countdown
     * animation.
     */
    public static final int WAITING_FOR_USER_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(3);
    private Runnable timeoutRunnable;

    /**
     * Posts a fresh timeout runnable that fires after three minutes unless a match was found by
     * then. It is tracked in runnables, so back and finish cancel it.
     */
    private void enableTimeOut() {
        timeoutRunnable = () -> {
            if (!noUserFound && !userFound) {
                timedOut();
            }
        };
        postDelayed(timeoutRunnable, WAITING_FOR_USER_TIMEOUT);
    }


    /**
     * Acts only while the activity is in the foreground. It records a five-minute cool-down for
     * this friend, detaches the socket listener and stops a connected socket, then shows the
     * timeout dialog, whose button leaves the screen.
     */
    private void timedOut() {
        if (isActivityAlive) {
            setADelayForNextPlayRequest();
            isTimeOutDialogShowed = true;
            Logger.d(TAG, "timedOut()");
            try {
                GameSocketService.getInstance().setListenerDitached(true);
                Logger.d("SearchUserActivity", "Time out , listener ditached");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (isSocketConnected) {
                    disconnectAndDestroyWebSocketDelayed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            preventDialogLost();
            dismissDialog();
            try {
                if (isActivityAlive) {
                    currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.search_friend_timeout,
                            R.string.search_friend_timeout_description, null, R.string.close,
                            false, false, new DialogButtonsClickListenerAdapter() {
                                @Override
                                public void onRightButtonClick() {
                                    onBackPressed();
                                }
                            }
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the runnable currently held in timeoutRunnable.
     */
    private void cancelTimeOut() {
        Logger.d(TAG, "timeout canceled");
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Sends MainActivity the log-out action and closes this screen.
     */
    private void logOut() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("logOut");
        startActivity(intent);
        finish();
    }

    /**
     * Polls every 200 ms, starting 1.5 s after the call. It stops on a socket drop. It starts the
     * match once this side has its list, the friend's start flag arrived, all images are in and
     * the lists match. Otherwise it keeps waiting until 30 s past waitTimeStamp, about 31.5 s
     * after the call, and then checks connectivity to choose between the friend-lost and you-lost
     * dialogs.
     */
    private void runStartGameMonitor() {
        Logger.d(TAG, "runStartGameMonitor()");
        waitTimeStamp = System.currentTimeMillis() + 1500;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (socketDisconnected) {
                    Logger.d(TAG, "runStartGameMonitor: disconnectNotified, returning");
                    return;
                }
                // Repeats on every tick while the flag is set, because nothing here clears it.
                if (enemyLeft)
                    Toaster.toast(SearchFriendActivity.this, getString(R.string.user_leave));

                long now = System.currentTimeMillis();
                if (now > waitTimeStamp + SHOW_PREAPARING_BOX_SELAY) {// show preparing words dialog after 5 seconds
                    showPreparingBox();
                }

                // Starting also needs both word lists to match. On a mismatch the master resends
                // its list to the other side, and polling continues until the same deadline.
                if (iAmReady && enemyReady && allImagesDownloaded) {
                    if (isRandomWordsValid()) {
                        Logger.d(TAG, "both I & enemy are ready. starting the match");
                        cancelTimeOut();
                        startGameActivity();
                    } else {
                        if (master)
                            sendRandomWordsToOtherUser(randomQuestions);
                        if (now < (waitTimeStamp + 30000)) {
                            postDelayed(this, 200);
                        } else {
                            runOnUiThread(() -> checkInternetOnLostUser());
                        }
                    }
                } else if (now < (waitTimeStamp + 30000)) {
                    Logger.d(TAG, "runStartGameMonitor: postponing");
                    postDelayed(this, 200);
                } else {
                    runOnUiThread(() -> checkInternetOnLostUser());
                }
            }
        }, 1500);
    }

    /**
     * Reports valid before any match, when userFound is false. Otherwise the friend's echoed list
     * must be at least as long as this side's, and each title must match at the same index. For
     * example, 7 local questions against an echo of 6 fail at once, before any title is compared.
     */
    private boolean isRandomWordsValid() {
        if (userFound) {
            if (enemyRandomQuestions == null || enemyRandomQuestions.getQuestionList() == null
                    || enemyRandomQuestions.getQuestionList().size() < randomQuestions.getQuestionList().size()) {
                Logger.e("RandomQuestions:", "enemy randomQuestions is null");
                return false;
            }
            for (int i = 0; i < randomQuestions.getQuestionList().size(); i++) {
                if (!randomQuestions.getQuestionList().get(i).getTitle().equals(enemyRandomQuestions.getQuestionList().get(i).getTitle()))
                    return false;
            }
        }
        return true;
    }

    private void checkInternetOnLostUser() {
        GeneralHelper.checkInternet(onUserLostConnectionListener);
    }

    /**
     * The flag is set before finish so the socket and room stay alive for GameActivity.
     * GameActivity receives the list, the friend's profile and whether a startRound flag already
     * arrived.
     */
    private void startGameActivity() {
        startGameActivity = true;
        Intent intent = GameActivity.createIntent(this, startIntent, categoryId, randomQuestions, enemyUserInfo, startRoundReceivedFromSearchActivity);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

        finish();
        startActivity(intent);
    }

    /**
     * Restarts this screen with its original intent. isRecreatingActivity keeps finish from
     * stopping the socket, and the new instance is started only while this one is in the
     * foreground.
     */
    private void recreateActivity() {
        isRecreatingActivity = true;
        Logger.d(TAG, "search activity recreated . . .");
        finish();
        if (isActivityAlive)
            if (getIntent() != null)
                startActivity(getIntent());
    }

    /**
     * With a live socket, the server is sent a cancel and finish follows 500 ms later; without
     * one, finish runs at once.
     */
    private void cancelAndFinish() {
        Logger.d(TAG, "cancelAndFinish");
        isFinished = true;
        if (!GameSocketService.isRunningAndConnected(this)) {
            finish();
        } else {
            sendCancelGameRequest();
            handler.postDelayed(() -> finish(), 500);
        }
    }

    private void addRunnable(Runnable runnable) {
        if (!runnables.contains(runnable)) {
            runnables.add(runnable);
        }
    }

    /**
     * Use this instead of handler.postDelayed for anything that back or finish must cancel.
     */
    private void postDelayed(Runnable runnable, long timeOut) {
        handler.postDelayed(runnable, timeOut);
        addRunnable(runnable);
    }

    /**
     * Removes the callbacks but keeps the list, so a later repost is not added twice.
     */
    private void removeRunnables() {
        for (Runnable runnable : runnables) {
            handler.removeCallbacks(runnable);
        }
    }

    //region event listeners
    @Subscribe
    public void onDialogLost(DialogLostEvent event) {
        // Keeps a dialog that could not be shown so onPostResume can show it later. Events older
        // than this activity, and invitation dialogs, are dropped.
        if (event.getTimeStamp() < activityStartTimeStamp || (event.getDialog() instanceof PlayInviteDialogFragment)) {
            Logger.d(TAG, "dialog is lost");
            return;
        }
        dialogLostEvent = event;
    }

    @Subscribe
    public void onFriendLeft(BackPressed pressed) {
        // Only a back press from the paired friend counts, and only once this side's socket has
        // connected.
        if (pressed.getSenderId() == friendId && isSocketConnected) {
            runOnUiThread(() -> {
                Toaster.toast(SearchFriendActivity.this, getString(R.string.friend_leave_playing), Toast.LENGTH_LONG);
                onBackPressed();
            });
        }
    }

    /**
     * Handles UserIsPlaying. From the paired friend, it adopts their category, re-sends the invite
     * unless they already started playing, and connects the socket on the UI thread unless the
     * screen is closing. From anyone else, it shows a banner offering a game with them.
     */
    @Subscribe
    public void onInviteToPlayReceived(final UserIsPlaying event) {
        try {
            if (event.getOtherUserId() == friendId) {
                if (event.getCategoryId() != categoryId) {
                    changeCategoryId(event.getCategoryId());
                }
                if (!event.isStartPlaying()) {
                    InviteToPlayHelper.inviteUserToPlay(userProfile.getId(), userProfile.getDisplayName(), userProfile.getGCMId(), friendGcmId,
                            userProfile.getEmail(), userProfile.getAvatarLink(), userProfile.getAge(), userProfile.getSex(),
                            userProfile.getStateAndTownName(), friendId, categoryId, true);
                }
                runOnUiThread(() -> {
                    if (!isFinished)
                        connectToWebSocketServer();
                });

                messageDelivered = true;
                sendInvitePushTryCount = 6;
            } else {
                runOnUiThread(() -> {
                    try {
                        showMessageBanner(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Switches to the friend's category. The badge is redrawn, and startIntent is rebuilt for
     * GameActivity with the new id and random flag. An unknown category keeps the previous random
     * flag.
     */
    private void changeCategoryId(int newCatId) {
        categoryId = newCatId;
        setCategoryIconValues(categoryId);
        startIntent = null;
        startIntent = createIntent(this, categoryId, friendId, friendEmail, friendGcmId, false);
        Category ncat = DataBaseManager.getInstance().getCategory(newCatId);
        if (ncat != null) {
            isRandomCategory = ncat.isRandomCategory();
        }
        startIntent.putExtra("isRandomCategory", isRandomCategory);
    }

    /**
     * The paired friend is busy or refused. A toast and the red banner explain which; a refusal
     * also sets the five-minute cool-down. In both cases the screen closes after 3 s.
     */
    @Subscribe
    public void friendDontWantToPlay(final FriendDontWantToPlay event) {
        if (event.getSenderId() == friendId) {
            if (event.isPlaying()) {
                runOnUiThread(() -> {
                    try {
                        Toaster.toast(NinjaApp.getAppContext(), getString(R.string.friend_is_playing), Toast.LENGTH_LONG);
                        changeBannerMessage(getString(R.string.friend_is_playing_short));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                runOnUiThread(() -> {
                    try {
                        Toaster.toast(NinjaApp.getAppContext(), getString(R.string.friend_dont_want_to_play), Toast.LENGTH_LONG);
                        changeBannerMessage(getString(R.string.friend_dont_want_to_play));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                setADelayForNextPlayRequest();
            }
            handler.postDelayed(() -> onBackPressed(), 3000);
        }
    }

    public static final String DELIVERY_ACTION_TYPE = "playInviteDelivery";
    /**
     * Extra keys shared by createIntent and processIntent.
     */
    public static final String EXTRA_FRIEND_ID = "friendId";
    public static final String EXTRA_FRIEND_EMAIL = "friendEmail";
    public static final String EXTRA_FRIEND_GCM_ID = "friendGcmId";
    public static final String EXTRA_CAT_ID = "catId";
    public static final String EXTRA_INVITE_PUSH_ANSWER = "invitePushAnswer";

    /**
     * Result of sending the invite push. A success marks the friend's step as done unless they
     * already started playing, then switches to the waiting view after 500 ms. A failure checks
     * connectivity to pick a dialog. Everything is ignored after a banner retry.
     */
    @Subscribe
    public void playInvitePushStatus(final PushStatus event) {
        runOnUiThread(() -> {
            if (!isPushInviteRetry) {
                if (event.isPushSuccessful()) {
                    isPushSuccessful = true;
                    if (!event.isStartPlaying()) {
                        enemyStatusConnectionProgress.stop();
                        enemyStatusConnectionProgress.setVisibility(View.GONE);
                        enemyStatusConnectionIcon.setText(getString(R.string.icon_checked));
                        enemyStatusConnectionIcon.setTextColor(getResources().getColor(R.color.app_green2));
                        enemyStatusConnectionIcon.setVisibility(View.VISIBLE);
                        handler.postDelayed(() -> showWaitingProgressView(), 500);
                    }
                } else {
                    checkInternetOnSendInvitePushFailed();
                }
            }
        });
    }

    /**
     * Fades out the status text and the connection row, then after 1.5 s brings in the waiting
     * text followed by the countdown circle.
     */
    private void showWaitingProgressView() {
        hideConnectionDescription();
        hideConnectingContainer();
        handler.postDelayed(() -> showWaitingForOtherUserDescription(), 1500);
    }

    /**
     * Shows the wait-for-friend text; when it has landed, the countdown circle follows.
     */
    private void showWaitingForOtherUserDescription() {
        try {
            YoYo.with(Techniques.BounceInDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        searchingStatus.setText(getString(R.string.wait_for_friend_response));
                        searchingStatusContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showWaitingForUserContainer();
                }
            }).duration(500).playOn(searchingStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Subscribe
    public void messageBannerclicked(final MessageBannerClicked event) {
        runOnUiThread(() -> showPlayWithOtherUserDialog(event));
    }


    /**
     * Offers to play with the inviter from the banner. No or close sets the cool-down through
     * setADelayForNextPlayRequest. Yes retargets friendId, push id and category, re-invites and
     * connects; isPushInviteRetry makes later push results leave the views alone.
     */
    private void showPlayWithOtherUserDialog(final MessageBannerClicked event) {
        try {
            DialogHelper.showDialog(this.getSupportFragmentManager(),
                    R.string.send_play_invite, event.getMessage(),
                    R.string.no, R.string.yes, true, false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            setADelayForNextPlayRequest();
                        }

                        @Override
                        public void onRightButtonClick() {
                            // The pending timeout is dropped here; the join request sent after
                            // connecting arms a new one.
                            cancelTimeOut();
                            friendId = event.getFriendId();
                            friendGcmId = event.getFriendGcmId();
                            if (event.getCategoryId() != categoryId) {
                                changeCategoryId(event.getCategoryId());
                            }
                            isPushInviteRetry = true;
                            InviteToPlayHelper.inviteUserToPlay(userProfile.getId(), userProfile.getDisplayName(), userProfile.getGCMId(), friendGcmId,
                                    userProfile.getEmail(), userProfile.getAvatarLink(), userProfile.getAge(), userProfile.getSex(),
                                    userProfile.getStateAndTownName(), friendId, categoryId, true);
                            runOnUiThread(() -> {
                                if (!isFinished)
                                    connectToWebSocketServer();
                            });
                        }

                        @Override
                        public void onCloseButtonClick() {
                            setADelayForNextPlayRequest();
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the banner text from the inviter's name and this screen's category name, both in
     * quotes. A missing category falls back to an empty Category, and the banner keeps the
     * inviter's own category id for the dialog.
     */
    private void showMessageBanner(UserIsPlaying event) {
        try {
            Category category = DataBaseManager.getInstance().getCategory(categoryId);
            if (category == null) {
                category = new Category();
            }
            String messageFormat = NinjaApp.getAppContext().getString(R.string.invite_to_Play_message_new,
                    "\"" + event.getOtherUserName() + "\"", "\"" + category.getName() + "\"");

            MessageBannerView messageBannerView = new MessageBannerView();
            messageBannerView.setAvatarLink(event.getOtherUserAvatar());
            messageBannerView.setSex(event.getOtherUserSex());
            messageBannerView.setCategoryId(event.getCategoryId());
            messageBannerView.setFriendId(event.getOtherUserId());
            messageBannerView.showMessageBanner(this,
                    "action_invite_to_play", 0, event.getOtherUserName(), messageFormat,
                    0L, event.getOtherUserOneSignalId());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendingInvitePushRetryCount = 0;

    /**
     * Shows at most one at a time. Retry re-sends the invite and puts the friend's spinner back;
     * close leaves the screen.
     */
    private void showSendInviteRequestFailedDialog() {
        try {
            if (isFailedDialogShowed)
                return;
            isFailedDialogShowed = true;
            DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                    R.string.sending_play_invite_failed, R.string.retry, R.string.close,
                    false, false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            sendingInvitePushRetryCount = 0;
                            InviteToPlayHelper.inviteUserToPlay(userProfile.getId(),
                                    userProfile.getDisplayName(),
                                    userProfile.getGCMId(),
                                    friendGcmId,
                                    userProfile.getEmail(),
                                    userProfile.getAvatarLink(),
                                    userProfile.getAge(),
                                    userProfile.getSex(),
                                    userProfile.getStateAndTownName(), friendId, categoryId);

                            enemyStatusConnectionIcon.setVisibility(View.INVISIBLE);
                            enemyStatusConnectionProgress.setVisibility(View.VISIBLE);
                            enemyStatusConnectionProgress.start();
                        }

                        @Override
                        public void onRightButtonClick() {
                            onBackPressed();
                        }

                        @Override
                        public void onDismissed() {
                            isFailedDialogShowed = false;
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkInternetOnSendInvitePushFailed() {
        GeneralHelper.checkInternet(onInvitePushFailedListener);
    }


    /**
     * Stores now plus five minutes for friendId in the cached invite map, replacing any earlier
     * entry; for example, at 1,000,000 ms it stores 1,300,000. A missing map is created first.
     */
    private void setADelayForNextPlayRequest() {
        try {
            HashMap<Integer, Long> requests = CacheHelper.getInstance().getAllPlayInviteRequest(SearchFriendActivity.this);
            if (requests != null) {
                if (requests.containsKey(friendId)) {
                    requests.remove(friendId);
                }
            }
            if (requests == null) {
                requests = new HashMap<>();
                requests.put(friendId, System.currentTimeMillis() + SEND_PLAY_REQUEST_DELAY);
            } else {
                requests.put(friendId, System.currentTimeMillis() + SEND_PLAY_REQUEST_DELAY);
            }

            CacheHelper.getInstance().cachePlayInviteRequest(SearchFriendActivity.this, requests);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion


    private void showLostDialogIfAny() {
        // Shows the saved dialog once the activity is resumed, then clears it. If showing throws,
        // the event is kept for the next resume.
        if (dialogLostEvent != null) {
            try {
                dialogLostEvent.getDialog().show(getSupportFragmentManager(), dialogLostEvent.getTag());
                dialogLostEvent = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Hides the system bars again whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d("onWindowFocusChanged() called. hasFocues: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ViewUtils.hideSystemUi(this);
        }
    }

    /**
     * Marks the user as in game and the activity as in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume call");
        PreferenceHandler.setInGame(this, true);
        isActivityAlive = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        showLostDialogIfAny();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityAlive = false;
        // Pending callbacks on the handler are kept, so the timeouts, the start monitor, delayed
        // sends and the dot animation carry on; clearResources drops them at destroy.
        PreferenceHandler.setInGame(this, false);

        // Lets the device sleep and lock again while this screen is not in front.
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the friend by push that this user left, expires the room if the service exists,
     * cancels the tracked runnables, then cancels the game and finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            PushNotificationHelper.sendBackPressedEvent(userProfile.getId(), friendId, friendGcmId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (GameSocketService.getInstance() != null) {
            sendExpireUserAndRoomRequest();
        }

        removeRunnables();
        cancelAndFinish();
    }

    @Override
    public void finish() {
        isFinished = true;
        removeRunnables();
        MediaHelper.getInstance().release();
        // Unless a game is starting or the screen is being recreated, the room is expired and the
        // socket stopped.
        if (!startGameActivity && !isRecreatingActivity) {
            Logger.d(TAG, "not starting GameActivity");
            if (GameSocketService.getInstance() != null) {
                sendExpireUserAndRoomRequest();
            }
            disconnectAndDestroyWebSocketDelayed();
        } else {
            Logger.d(TAG, "starting GameActivity");
        }
        Logger.d(TAG, " finish called ");
        super.finish();
    }

    /**
     * Unregisters from EventBus and drops every pending handler callback, including untracked
     * ones, before clearing the window flags.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearResources();

        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void clearResources() {
        try {
            runnables.clear();

            for (ValueAnimator animation : infiniteAnimations) {
                animation.cancel();
            }
            // A null token removes every callback and message on the handler, not just the tracked
            // runnables.
            handler.removeCallbacksAndMessages(null);
            infiniteAnimations.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops in the status text. When it lands, the two connection rows and the dots fade in, and
     * the end of the dots' fade-in is what sends the invite.
     */
    private void showConnectionDescription(final String status) {
        try {
            YoYo.with(Techniques.BounceInDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        searchingStatus.setText(status);
                        searchingStatusContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showUserConnectionStatusContainer();
                    showEnemyConnectionStatusContainer();
                    showAnimatedDotsContainer();
                }
            }).duration(500).playOn(searchingStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideConnectionDescription() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        searchingStatusContainer.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(searchingStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideConnectingContainer() {
        hideUserConnectionStatusContainer();
        hideEnemyConnectionStatusContainer();
        hideLoadingDots();
    }

    /**
     * Hides the same three views as hideConnectingContainer, but at once and without animation.
     */
    private void goneConnectingContainer() {
        userConnectionStatusContainer.setVisibility(View.GONE);
        enemyConnectionStatusContainer.setVisibility(View.GONE);
        loadingDotsContainer.setVisibility(View.GONE);
    }

    /**
     * The timeout is cancelled as the circle appears and rearmed once it has landed, so the
     * three-minute wait and the countdown start together.
     */
    private void showWaitingForUserContainer() {
        try {
            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        cancelTimeOut();
                        waitingForEnemyContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    enableTimeOut();
                    animateWaitingProcess();
                }
            }).duration(500).playOn(waitingForEnemyContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hidePreparingBox() {
        try {
            YoYo.with(Techniques.SlideOutDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        preparingContainer.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(preparingContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides in only when not already visible, so the monitor may call it every 200 ms; the
     * spinner restarts 500 ms after the slide begins.
     */
    private void showPreparingBox() {
        try {
            if (preparingContainer.getVisibility() != View.VISIBLE) {
                YoYo.with(Techniques.SlideInUp).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            preparingContainer.setVisibility(View.VISIBLE);
                            preparingProgressView.postDelayed(SearchFriendActivity.this.preparingProgressView::start, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(preparingContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the view so the animation runs after layout.
     */
    private void showCategoryIcon() {
        categoryIconContainer.post(new Runnable() {
            @Override
            public void run() {

                YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        categoryIconContainer.setVisibility(View.VISIBLE);
                    }
                }).duration(500)
                        .playOn(categoryIconContainer);
            }
        });
    }

    /**
     * Scales the line horizontally by the screen width divided by its own width; for example, a
     * 100 px line on a 1080 px screen scales by 10.8. When the scaling ends, the hint shows.
     */
    private void animateCenterLine() {
        ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(centerLine, "scaleX", (float) screenWidth / centerLine.getWidth());
        scaleAnimation.setInterpolator(new DecelerateInterpolator(2.0f));
        scaleAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    centerLine.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    showHint();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        scaleAnimation.setDuration(400);
        scaleAnimation.start();
    }

    /**
     * Counts down 180 s as the animated value falls from 1 to 0 over three minutes. The label
     * shows value × 180, and timeValue is the elapsed seconds, so the ring shows the remaining
     * share. For example, at 0.25 the label reads 45, elapsed is 135, and the ring is at 1 -
     * 135/180 = 0.25.
     */
    private void animateWaitingProcess() {
        try {
            waitingForEnemyTimer.setText(FontUtils.toPersianNumber(String.valueOf(180)));
            counterAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
            counterAnim.addUpdateListener((animator) -> {
                try {
                    final int timeValue = 180 - (int) ((((float) animator.getAnimatedValue()) * 180000f / 1000f));
                    waitingForEnemyTimerProgress.setPercent(1 -
                            (timeValue / 180f));
                    waitingForEnemyTimer.setText(getString(R.string.secondLeft, FontUtils.toPersianNumber(String.valueOf(((int) ((((float) animator.getAnimatedValue()) * 180000f / 1000f)))))));
                    // At exactly 0, the countdown times out unless the timeout dialog already
                    // showed.
                    if ((float) animator.getAnimatedValue() == 0 && !isTimeOutDialogShowed) {
                        timedOut();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            counterAnim.setDuration(WAITING_FOR_USER_TIMEOUT).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * counterAnim is null until the countdown starts, and the catch covers that case.
     */
    private void cancelCounterAnim() {
        try {
            counterAnim.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once. It hides the connecting views and the preparing box, then chains: the status
     * fades, the waiting circle takes off, the joined badge flips in with a sound, and finally the
     * friend's half slides in.
     */
    private void hideWaitProgressONEnemyFound() {
        try {
            if (isFoundUserAnimplayed)
                return;
            isFoundUserAnimplayed = true;
            this.goneConnectingContainer();
            hidePreparingBox();
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchingStatusContainer.setVisibility(View.GONE);
                    YoYo.with(Techniques.TakingOff).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                waitingForEnemyContainer.setVisibility(View.GONE);
                                YoYo.with(Techniques.FlipInX).withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        try {
                                            enemyJoinedView.setVisibility(View.VISIBLE);
                                            MediaHelper.getInstance().playSoundEffect(R.raw.oponet_found, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        startEnemyInfoAnim();
                                    }
                                }).duration(500).playOn(enemyJoinedView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).duration(500).playOn(waitingForEnemyContainer);
                }
            }).duration(300).playOn(searchingStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of the intro chain: the top half, then the user info, then the center line and
     * the category badge together.
     */
    private void startUserInfoAnim() {
        YoYo.with(Techniques.BounceInDown).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                topLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(Techniques.SlideInRight).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        userInfoLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateCenterLine();
                        showCategoryIcon();
                    }
                }).duration(500).playOn(userInfoLayout);
            }
        }).duration(500).playOn(topLayout);
    }

    /**
     * Reveals the bottom half, plays the versus sound, then slides in the friend's info.
     */
    private void startEnemyInfoAnim() {
        YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MediaHelper.getInstance().playSoundEffect(R.raw.vs, false);
                YoYo.with(Techniques.SlideInLeft).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        enemyInfoLayout.setVisibility(View.VISIBLE);
                    }
                }).duration(500).playOn(enemyInfoLayout);
            }
        }).duration(500).playOn(bottomLayout);
    }


    /**
     * Used when there is no hint text; it continues the chain the same way the end of showHint
     * does.
     */
    private void showCenterIcon() {
        try {
            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        centerIcon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showConnectionDescription(getString(R.string.user_play_invite_sending));
                    showPreparingBox();
                }
            }).duration(500).playOn(centerIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flies the center icon out, then runs showHint.
     */
    private void changeCenterIcon() {
        try {
            YoYo.with(Techniques.TakingOff).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showHint();
                }
            }).duration(500).playOn(centerIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the hint in from its center, then bounces the hint icon in and continues with the
     * status text and the preparing box. An empty hint hides both and goes to showCenterIcon
     * instead.
     */
    private void showHint() {
        try {
            AnimatorSet animatorSet = AnimUtils.getScaleFromCenterAnimation(txtHint);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        txtHint.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                hintIconContainer.setVisibility(View.VISIBLE);
                            }
                        }).duration(300).playOn(hintIconContainer);

                        showConnectionDescription(getString(R.string.user_play_invite_sending));
                        showPreparingBox();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            animatorSet.setInterpolator(new OvershootInterpolator());
            animatorSet.setDuration(500);
            // Posted so the view has been laid out and its width and height can set the pivot.
            txtHint.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!TextUtils.isEmpty(txtHint.getText().toString())) {
                            txtHint.setPivotX(txtHint.getWidth() / 2);
                            txtHint.setPivotY(txtHint.getHeight() / 2);
                            animatorSet.start();
                        } else {
                            txtHint.setVisibility(View.INVISIBLE);
                            hintIconContainer.setVisibility(View.INVISIBLE);
                            showCenterIcon();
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
     * Fades the dots out and stops the pulse loop once they are gone.
     */
    private void hideLoadingDots() {
        try {
            handler.removeCallbacksAndMessages(animateNextDot);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        loadingDotsContainer.setVisibility(View.GONE);
                        cancelLoadingDotAnimation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(200).playOn(loadingDotsContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideUserConnectionStatusContainer() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        userConnectionStatusContainer.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(200).playOn(userConnectionStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideEnemyConnectionStatusContainer() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        enemyConnectionStatusContainer.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(200).playOn(enemyConnectionStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEnemyConnectionStatusContainer() {
        try {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    enemyConnectionStatusContainer.setVisibility(View.VISIBLE);
                }
            }).duration(200).playOn(enemyConnectionStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUserConnectionStatusContainer() {
        try {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    userConnectionStatusContainer.setVisibility(View.VISIBLE);
                }
            }).duration(200).playOn(userConnectionStatusContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the dots have faded in, the invite push goes out and this user's step is marked as
     * sent. The delivery result arrives later as a PushStatus event.
     */
    private void showAnimatedDotsContainer() {
        try {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    loadingDotsContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    InviteToPlayHelper.inviteUserToPlay(userProfile.getId(), userProfile.getDisplayName(), userProfile.getGCMId(), friendGcmId,
                            userProfile.getEmail(), userProfile.getAvatarLink(), userProfile.getAge(), userProfile.getSex(),
                            userProfile.getStateAndTownName(), friendId, categoryId);
                    setInviteRequestSendSuccessfully();
                }
            }).duration(200).playOn(loadingDotsContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a random cached hint. With no hints, the text is not set here, and showHint then takes
     * its empty-text branch if the view has no text.
     */
    private void setHintText() {
        try {
            List<Hint> hintList = CacheHelper.getInstance().getHints(this);
            Logger.d(TAG, "show hints");
            if (hintList != null && hintList.size() > 0) {
                int position = new Random().nextInt(hintList.size());
                Logger.d(TAG, "show hints, position : " + position + " / " + hintList.size());
                String hint = hintList.get(position).getDescription();
                txtHint.setText(hint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region download Question
    private class DownloadReceiver extends ResultReceiver {

        /**
         * Questions handed to the downloader; their count is the progress value that means
         * everything has arrived.
         */
        private List<Question> questions = new ArrayList<>();

        /**
         * Results are delivered on the given handler's thread.
         */
        public DownloadReceiver(Handler handler, List<Question> questions) {
            super(handler);
            this.questions = questions;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // 120: progress update from the image downloader
            if (resultCode == 120) {
                int progress = resultData.getInt("progress");
                Logger.d(TAG, "receive image " + progress);

                // For example, with 3 image questions, progress 1 and 2 only log and 3 sets
                // allImagesDownloaded.
                if (progress == questions.size()) {
                    Logger.d(TAG, "receive complete ");
                    allImagesDownloaded = true;
                }
            }

            // 230: downloading the images failed
            if (resultCode == 230) {
                Toast.makeText(SearchFriendActivity.this, getString(R.string.error_in_receive_images), Toast.LENGTH_SHORT).show();
                // A failed image download ends the attempt; onBackPressed expires the room and
                // closes the screen.
                onBackPressed();
            }
        }

    }
    //endregion

    private void changeBannerMessage(String message) {
        // Turns the status banner red with the message, but only while the banner is visible.
        if (searchingStatusContainer.getVisibility() == View.VISIBLE) {
            ViewUtils.setBackground(getResources(), searchingStatusContainer, R.color.badge_red, R.drawable.result_score_purple_bg);
            searchingStatus.setText(message);
        }
    }

    /**
     * Maps sex to a background gradient; any other value gets the neutral gradient.
     */
    private int setProfileBgGradiant(int sex) {

        switch (sex) {
            case Profile.SEX_TYPE_MALE:
                return R.drawable.gradient_blue;
            case Profile.SEX_TYPE_FEMALE:
                return R.drawable.gradient_pink;
            default:
                return R.drawable.gradiant_unknown;
        }
    }
}
