/*
 * Runs the matchmaking screen: it finds an opponent for a quiz category, shows both players side
 * by side, agrees on one shared question set and then opens the game screen. Registered users
 * search through GameSocketService, whose events arrive in socketListener. Guests get a robot
 * match after a fixed delay. Once a user or robot is chosen, getEnemyInfo fills the versus page,
 * the master side fetches the questions in getRandomWord, and the end of the change-enemy
 * countdown starts runStartGameMonitor, which opens GameActivity or RobotGameActivity when both
 * sides are ready. The callbacks coordinate through shared flags such as userFound, noUserFound,
 * inVsPage, master and enemyfound. Most delayed steps run on one handler, so finish and onDestroy
 * can drop them.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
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
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.event.UserIsPlaying;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.InviteToPlayHelper;
import ir.pellavo.model.Robot;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.rest.Hint;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomAvatars;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.rest.UserPicture;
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
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.dialogs.PlayInviteDialogFragment;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.PurchaseHandler;
import ir.pellavo.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchUserActivity extends BaseFragmentActivity {

    /**
     * Intent extra key for the category id; createIntent writes it and onCreate reads it, falling
     * back to 0 when the extras exist but this key does not.
     */
    public static final String EXTRA_CAT_ID = "catId";
    /**
     * 90 × 60 × 1000 = 5,400,000 ms. When getRandomPictures fetches from the server, it sets the
     * random-avatar cache expiry to now plus this window.
     */
    public static final long RANDOM_AVATAR_CACHE_MILLIS = 90 * 60 * 1000;
    /**
     * Written into startIntent by initViews. The computed random-category flag therefore travels
     * in the intent that is later handed to the game activity factories.
     */
    public static final String EXTRA_IS_RANDOM_CATEGORY = "isRandomCategory";
    private static final String PAGE_NAME = "SearchUserActivity";
    /**
     * Delay of the runnable posted by enableTimeOut. If neither userFound nor noUserFound is set
     * 30 s after a join or retry, timedOut shows the no-response dialog.
     */
    private static final int OPPONENT_SEARCH_TIME_OUT = 30000; // 30 seconds
    /**
     * Measured from waitTimeStamp, which lies 1.5 s after runStartGameMonitor is called. The
     * monitor therefore stops polling about 31.5 s after it starts and falls back to an internet
     * check.
     */
    private static final int START_GAME_TIMEOUT = 30000; // 30 seconds
    /**
     * The period during which the user is not allowed to go back from the
     * SearchUserActivity
     */
    private static final int RELEASE_BACK_LOCK_DELAY = 15000; // 15 seconds
    /**
     * Cached avatars are reused while the stored counter is at most 15. The counter is reset to 0
     * on a server fetch and incremented on each cached load, so one cache window serves 16 cached
     * loads (counter 0 through 15) before the 17th call fetches again.
     */
    public static final int GET_RANDOM_AVATAR_LIMIT_COUNT = 15;

    /**
     * getHintsFromServer adds one to a stored counter on each call that does not fetch. Once the
     * counter reaches 20, or no hints are cached, it resets the counter and refetches.
     */
    public static final int UPDATE_HINT_INTERVAL = 20;
    /**
     * Sent as-is to addUserCoin as the change-opponent price. It is decoded with
     * EncodeUtils.decodeNumber only to show the cost on the button and in the success toast.
     */
    private static final String COIN_NUM_4_CHANGE_USER = "cPDM#Gwle";
    /**
     * Starting value of enemyChangeCountDownTime. changeEnemyRunnable shows 5, 4, 3, 2, 1, 0 once
     * per second, and the counter ring animator runs for the same remaining time.
     */
    private static final int CHANGE_ENEMY_DURATION = 5 * 1000;
    /************Search animation**************/
    private static final int RADAR_COUNT = 4;

    /**
     * Carries only the category id. Whether the category is random is worked out later in onCreate
     * from the database, not passed by the caller.
     */
    public static Intent createIntent(Context context, int categoryId) {
        Intent intent = new Intent(context, SearchUserActivity.class);
        intent.putExtra(SearchUserActivity.EXTRA_CAT_ID, categoryId);
        return intent;
    }

    /**
     * Set by runStartGameMonitor to the time of its first poll. Both the back-button unlock and
     * the start-game timeout are offsets from this value.
     */
    private long waitTimeStamp = 0;

    /**
     * The error dialog currently on screen. Every dialog helper calls dismissDialog before showing
     * a new one, so at most one dialog is tracked here.
     */
    private DialogFragment currentDialog;

    private final String TAG = SearchUserActivity.class.getSimpleName();
    /**
     * Looping search track started in onCreate. It is paused when an opponent is found or an error
     * dialog appears, and resumed on retry or onResume.
     */
    private int musicAudioRes = R.raw.searching;
    private Profile userProfile;
    /**
     * Opponent profile, from the server for a real user or from Robot for a robot match.
     * showVsPage and the game intent read it.
     */
    private UserSerializer enemyUserInfo;

    /**
     * Set once the opponent's profile is in hand. It locks the back button until enableBack is
     * set, is required before a room expiry request is sent, and makes the lost-server retry
     * relaunch the screen instead of reconnecting.
     */
    private boolean enemyfound = false;
    private RelativeLayout bottomLayout, topLayout;
    private RelativeLayout searchLayout;
    private LinearLayout categoryNameContainer;
    private TextView txtCategoryName, enemyTextLevel;
    private LinearLayout searchingContainer;
    private ProgressView searchingProgress;
    private TextView userTextLevel;
    private MagicProgressCircle enemyProgress;
    private ProgressView progressCounter;
    /**
     * Animates the countdown ring from full to empty. Its end listener sends the start-game event
     * and starts runStartGameMonitor, so cancelling it without removing listeners would start the
     * game.
     */
    private ValueAnimator progressCounterAnimator;
    private MagicProgressCircle userProgress;
    private RelativeLayout changeEnemyButton;
    private LinearLayout preparingContainer;
    /**
     * Set when a paid opponent change succeeds. runStartGameMonitor treats it as a request to
     * search again and calls repeatSearchUser.
     */
    private boolean changeEnemyCalled;
    private LinearLayout snackBar;

    private PicHolder userAvatar, userAvatar2, enemyAvatar;
    private TextView userName, userCoin, userLocation, enemyLocation;
    private TextView userTitleOfHonor, enemyTitleOfHonor;
    private TextView userAge, enemyAge;
    private TextView enemyCoin;
    private TextView enemyName,txtCounter;
    /**
     * True when the peer's startGame flag has arrived. For robot matches the monitor sets it
     * itself, because no peer sends that flag.
     */
    private boolean enemyReady;
    private int enemyId;
    private ImageView userBackground, enemyBackground;

    /**
     * Created on the thread that builds the activity. Most delayed work is posted here, so
     * removeCallbacksAndMessages(null) in clearResources cancels all of it at once.
     */
    private Handler handler = new Handler();
    /**
     * Replaced on every enableTimeOut call. cancelTimeOut removes only the most recent instance.
     */
    private Runnable timeoutRunnable;

    /**
     * Set by onDisconnected and cleared by onConnected and onFoundUser. The start-game monitor
     * stops while it is set, and enemy info that arrives while it is set is discarded.
     */
    private boolean socketDisconnected;

    /**
     * Counts getRandomWord failures other than not-found. Failure 1 retries, failure 2 retries,
     * failure 3 shows the error dialog, so the request is tried three times in all.
     */
    public int getWordTryCount = 0;
    /**
     * Set just before finish when moving into a game. finish then keeps the game socket alive for
     * the next screen.
     */
    private boolean startGameActivity = false;
    /**
     * Set by recreateActivity so that finish leaves the socket running for the relaunched search
     * screen.
     */
    private boolean isRecreatingActivity;
    /**
     * True only between onResume and onPause. It gates relaunching this screen and loading the
     * random avatars into the pins.
     */
    private boolean isActivityAlive;
    /**
     * Set by finish and cancelAndFinish. getRandomPictures returns early while it is set, so no
     * avatar request starts on a closing screen.
     */
    private boolean isFinished;
    /**
     * Boxed id from the launch intent. It stays null if the intent carries no extras at all.
     */
    private Integer categoryId;
    /**
     * Set only by startRobotMatch. Every socket send helper and the delayed disconnect return
     * early while it is set.
     */
    private boolean guestGame;
    /**
     * Id of the current room, mirrored into GameSocketService.roomId. sendExpireUserAndRoomRequest
     * prefers this field over the stored last room id.
     */
    private String roomId;
    /**
     * Set by onEndGame during a real match. The start-game monitor sees it, shows a leave toast
     * and restarts the search.
     */
    private boolean enemyLeft;
    /**
     * The master side fetches the questions and sends them to the peer. The non-master waits for
     * onReceiveRandomWords. Robot matches always set it.
     */
    private boolean master;
    /**
     * After a search result, exactly one of userFound and noUserFound is true; join and retry
     * clear both. The timeout runnable does nothing if either is set.
     */
    private boolean userFound;
    private boolean noUserFound;
    /**
     * The launch intent itself, with EXTRA_IS_RANDOM_CATEGORY added. It is forwarded to the game
     * activity's createIntent.
     */
    private Intent startIntent;
    /**
     * Records a startRound flag that arrives before the game screen opens. It is passed on to
     * GameActivity.createIntent.
     */
    private boolean startRoundReceivedFromSearchActivity;
    private String questionPackName;

    private boolean isRandomCategory = false;
    /**
     * This side's questions. They are fetched by the master or adopted from the peer, and are what
     * the game activity receives.
     */
    private RandomQuestions randomQuestions = new RandomQuestions();
    /**
     * The peer's copy, compared title by title in isRandomWordsValid. In a robot match it is set
     * to randomQuestions itself, so the comparison is skipped anyway.
     */
    private RandomQuestions enemyRandomQuestions = new RandomQuestions();
    /**
     * Set once this side holds the question list, either from the server or from the peer.
     */
    private boolean iAmReady;
    /**
     * Makes only the first startGame flag count; later duplicates are ignored.
     */
    private boolean isStartGameFlagRecieved = false;
    private ProgressView preparingProgressView;
    /**
     * onDialogLost ignores events stamped before this moment, so dialogs lost before this screen
     * opened are not replayed.
     */
    private long activityStartTimeStamp;

    private int pinSize;
    private int screenWidth;
    private int screenHeight;

    /**
     * Blocks repeated taps on the change-opponent button. It is not cleared in the coin request's
     * failure path, so later taps in the same screen do nothing.
     */
    private boolean changeEnemyButtonClicked;
    /**
     * Set once in startSearchAnimation from the screen size class. They choose the multiplier
     * generatePin applies to pin sizes; XLARGE and unknown sizes set none of them.
     */
    private boolean largePhone, midPhone, smallPhone, isTablet;

    private View centerLine;
    private int textSize;
    /**
     * Integer resource giving the scale each radar ring grows to from its base size.
     */
    private int radarScaleFactor;
    private int photoPadding;

    /**
     * Milliseconds left in the change-opponent countdown. changeEnemyRunnable decrements it, and
     * startProgressCounterAnimation sizes the ring from it, so a paused countdown resumes from
     * what is left.
     */
    private int enemyChangeCountDownTime = CHANGE_ENEMY_DURATION;
    private TextView cancelBtn;

    private View userInfoLayout;
    private View enemyInfoLayout;

    /**
     * Used as the view id of each pin's avatar and incremented per pin. The nine pins get ids 0 to
     * 8.
     */
    private int generatedPinCounter = 0;

    /**
     * imgRandomPhotos and randomStroke get one entry per pin in the same order. loadRandomAvatar
     * relies on index i naming the avatar and stroke of the same pin.
     */
    private List<PicHolder> imgRandomPhotos = new ArrayList<>();
    private List<View> randomStroke = new ArrayList<>();
    /**
     * Runnables posted through this class's postDelayed, so that removeRunnables can cancel them
     * in finish and on back press.
     */
    private List<Runnable> runnables = new ArrayList<>();
    /**
     * The radar ring animators repeat forever. They are kept here so clearResources can cancel
     * each one.
     */
    private List<ValueAnimator> infiniteAnimations = new ArrayList<>();
    /**
     * Both onConnected and startSearchAnimation call getRandomPictures. This flag lets only the
     * first call load avatars.
     */
    private boolean isRandomAvatarLoaded = false;
    /**
     * Set when the versus page is shown. Later found, no-user and timeout events are then ignored.
     * repeatSearchUser clears it.
     */
    private boolean inVsPage = false;
    private LayoutInflater pinInflater;

    /**************txt hint****************/
    private TextView txtHint;
    private RelativeLayout hintIconContainer;
    /**
     * Set by the start-game monitor 15 s after waitTimeStamp. Until then onBackPressed ignores the
     * back key once an opponent has been found.
     */
    private boolean enableBack;
    /**************category icon***************/

    private LinearLayout categoryIconContainer;
    private TextView txtCategoryIcon;
    private TextView categoryIcon;
    private TextView categoryText;
    /**
     * Each pin advances this twice, first for the bloop sound delay and then for its scale
     * animation delay. Starting at 2: pin one gets 400 ms and 600 ms, pin two gets 800 ms and 1000
     * ms.
     */
    private int pinDelayMultiplier;
    /**
     * Tells a retry tap apart from a plain dismissal in the lost-connection dialogs. If the dialog
     * is dismissed without the button, the screen finishes.
     */
    private boolean dialogButtonClicked;
    private DownloadReceiver downloadReceiver;
    /**
     * A dialog reported lost through EventBus while this screen was active. It is shown in
     * onPostResume and then cleared.
     */
    private DialogLostEvent dialogLostEvent;

    /**
     * Receives the socket events that drive the search: match found, no match, duplicate login,
     * question exchange, game flags, connection changes and end of game.
     */
    private SocketListener socketListener = new SocketListenerAdapter() {

        // A real opponent was matched. This records the outcome, stores the room, shows the found
        // banner and fetches the opponent's profile.
        @Override
        public void onFoundUser(int userId, String roomId, boolean iAmMaster) {

            try {
                // After the versus page is up, a late match result would replace the opponent
                // being shown, so it is dropped.
                if (inVsPage)
                    return;

                socketDisconnected = false;

                userFound = true;
                noUserFound = false;
                master = iAmMaster;
                // Cancelling here stops the 30 s search timeout from opening its no-response
                // dialog after a match.
                cancelTimeOut();

                Logger.d(TAG, "enemy found: " + userId + " in room: " + roomId);
                // Stored both on the service and in this activity. sendExpireUserAndRoomRequest
                // reads the field, and the service uses its own copy when questions are requested.
                GameSocketService.roomId = roomId;
                enemyId = userId;
                SearchUserActivity.this.roomId = roomId;
                MediaHelper.getInstance().pauseMusic(musicAudioRes);

                // show the status message
                showUserFoundAnim();

                // getEnemyInfo runs 250 ms later on the handler. Since userFound is now true, it
                // takes the server branch.
                handler.postDelayed(() -> SearchUserActivity.this.getEnemyInfo(), 250);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The server reported no opponent. This turns the search into a robot match with a locally
        // made room id.
        @Override
        public void onNoUserFound() {
            try {
                // Once a real match has been recorded, a later no-user report must not turn it
                // into a robot game.
                if (userFound)
                    return;

                if (inVsPage)
                    return;

                noUserFound = true;
                userFound = false;
                // In a robot match this side is alone, so it has to fetch the questions itself as
                // master.
                master = true;
                cancelTimeOut();
                Logger.d(TAG, "enemy not found, start a robot game ");

                // nextInt(9999999) + 1 yields 1 to 9,999,999, so the id is never 0. It is made
                // locally and not confirmed by any server.
                String roomId = String.valueOf(new Random().nextInt(9999999) + 1);
                GameSocketService.roomId = roomId;
                SearchUserActivity.this.roomId = roomId;
                // enemyId 0 together with userFound false sends getEnemyInfo to the robot branch.
                enemyId = 0;
                MediaHelper.getInstance().pauseMusic(musicAudioRes);
                showUserFoundAnim();

                handler.postDelayed(() -> SearchUserActivity.this.getEnemyInfo(), 250);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The server saw this account searching twice. This stops the music, schedules the socket
        // teardown, dismisses any dialog, shows a toast and closes the screen.
        @Override
        public void onDuplicateUser() {
            MediaHelper.getInstance().pauseMusic(musicAudioRes);
            preventDialogLost();
            disconnectAndDestroyWebSocketDelayed();
            dismissDialog();
            Toaster.toast(SearchUserActivity.this, R.string.connection_lost_with_server_try_again);
            finish();
        }

        @Override
        public void onDuplicatedUserExpired() {
        }

        // Holds the peer's copy of the questions only for comparison in isRandomWordsValid. It
        // does not mark anyone ready.
        @Override
        public void onRandomWordsCheck(RandomQuestions enemyRandomQuestions) {
            SearchUserActivity.this.enemyRandomQuestions = enemyRandomQuestions;
        }

        // The non-master receives the master's questions here. It adopts them as its own, marks
        // itself ready, echoes them back for checking and starts the image download.
        @Override
        public void onReceiveRandomWords(RandomQuestions enemyRandomQuestions) {
            Logger.d(TAG, "received random words from other user ...");
            iAmReady = true;

            SearchUserActivity.this.randomQuestions = enemyRandomQuestions;

            // just send the random question to the other user to detect any
            // issues.
            // we have already received enemy's random questions.
            // this is just a check to see if we both have the same random
            // question
            sendRandomWordsForCheck(enemyRandomQuestions, true);

            // Images are fetched for the adopted list. allImagesDownloaded gates the start just
            // like iAmReady.
            getQuestionWithImage(enemyRandomQuestions.getQuestionList());
        }

        // The startGame flag marks the peer as ready. The startRound flag is only recorded and
        // passed on to GameActivity.
        @Override
        public void onGameFlagRecieved(GameEventFlag gameEventFlag) {
            Logger.d(TAG, "onGameFlagRecieved call: " + gameEventFlag.toString());
            switch (gameEventFlag) {
                case startGame:
                    if (!isStartGameFlagRecieved) {
                        isStartGameFlagRecieved = true;
                        enemyReady = true;
                        Logger.d(TAG, "enemy is ready.");
                    }
                    break;
                case startRound:

                    startRoundReceivedFromSearchActivity = true;
                    break;
            }
        }

        // On connect this disables the service's reconnect, joins the queue, loads pin avatars if
        // the pins exist, and counts or refreshes the hints.
        @Override
        public void onConnected(boolean reconnected) {
            try {
                Logger.d(TAG, "connected to socket");
                socketDisconnected = false;
                GameSocketService.getInstance().setReconnectEnabled(false);
                // After a broken previous game, the old room is expired first and the join is
                // posted 600 ms later, so the expiry request goes out ahead of it.
                if (PreferenceHandler.islastGameBroken(SearchUserActivity.this)) {

                    Logger.d("last game was broken. expiring...");

                    sendExpireUserAndRoomRequest();

                    PreferenceHandler.setLastGameBroken(SearchUserActivity.this, false);
                    handler.postDelayed(() -> sendJoinRequest(), 600);

                } else
                    sendJoinRequest();


                // A non-empty list means startSearchAnimation has already built the pins.
                // getRandomPictures still returns early if avatars were loaded before.
                if (imgRandomPhotos != null && imgRandomPhotos.size() > 0) {
                    getRandomPictures();
                }

                getHintsFromServer();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Marks the socket as down. After more than 13 stored retries, meaning from the 14th on,
        // it runs an internet check on the UI thread, whose result picks the dialog.
        @Override
        public void onDisconnected() {

            socketDisconnected = true;

            if (PreferenceHandler.getSocketConnectionRetryCount(SearchUserActivity.this) > 13)
                SearchUserActivity.this.runOnUiThread(() -> checkInternetAtDisconnect());

        }

        // Only during a real match does an end-of-game event mean the opponent left. The
        // start-game monitor picks up enemyLeft and restarts the search.
        @Override
        public void onEndGame(String reason, int newCoin, String otherUserOneSignalId) {

            if (userFound)
                enemyLeft = true;

        }
    };

    /**
     * Result of the internet check after repeated socket failures. Online shows the lost-server
     * dialog only in a guest game. Offline shows the offline dialog whose retry relaunches the
     * screen. Both paths reset the retry counter.
     */
    private ConnectionListener onDisconnectConnectionListener = new ConnectionListener() {

        @Override
        public void onOnline() {
            if (guestGame) {

                connectionLostWithServerTryAgain();

                PreferenceHandler.setSocketConnectionRetryCount(SearchUserActivity.this, 0);
            }
        }

        @Override
        public void onOffline() {
            youAreOfflineTryAgain(true);
            PreferenceHandler.setSocketConnectionRetryCount(SearchUserActivity.this, 0);
        }

    };
    /**
     * Set when the question image download finishes, or at once when no question has an image. It
     * is the third readiness condition of the start-game monitor.
     */
    private boolean allImagesDownloaded = false;

    /**
     * Used when the start-game monitor times out. If the device is online, the peer is taken as
     * gone: the room is stored and expired and the opponent-lost dialog opens. If offline, the
     * own-connection-lost dialog opens.
     */
    private ConnectionListener onUserLostConnectionListener = new ConnectionListener() {

        @Override
        public void onOnline() {
            Logger.d(TAG, "enemy lost connection, expiring room & users data");
            // Storing the room id gives sendExpireUserAndRoomRequest a fallback when the roomId
            // field is null. That call clears the stored id again after sending.
            PreferenceHandler.setLastRoomId(SearchUserActivity.this, GameSocketService.roomId);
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
     * One tick per second: shows the remaining seconds, posts the next tick, then subtracts 1000.
     * Ticks show 5, 4, 3, 2, 1 and 0; at −1000 the check fails and no further tick is posted.
     */
    private Runnable changeEnemyRunnable = new Runnable() {

        @Override
        public void run() {
            try {

                if (enemyChangeCountDownTime >= 0) {
                    txtCounter.setText(FontUtils
                            .toPersianNumber(enemyChangeCountDownTime / 1000 + ""));
                    handler.postDelayed(this, 1000);
                    enemyChangeCountDownTime -= 1000;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * With coins, this stops the countdown and ring and asks the server to charge for a new
     * opponent; success restarts the search. Without coins it only shows a toast. The button
     * slides away in both cases.
     */
    private View.OnClickListener changeEnemyOnclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The flag is set before the button hides, so a second tap during the slide-out
            // animation is ignored.
            if (changeEnemyButtonClicked)
                return;

            Logger.d("changeEnemyButton clicked");

            changeEnemyButtonClicked = true;
            hideChangeEnemyButton();

            // Only a positive local balance is checked here. The server has the final say, and a
            // payment-required failure gives the same message as the zero-coin branch.
            if (userProfile.getCoin() > 0) {
                // The countdown and ring are frozen while the request runs. The ring's listeners
                // are removed in pauseProgressCounterAnimation, so its end cannot start the game
                // in the meantime.
                handler.removeCallbacks(changeEnemyRunnable);
                pauseProgressCounterAnimation();
                ServiceHelper.getInstance().addUserCoin(COIN_NUM_4_CHANGE_USER, false, new Callback<CoinResponse>() {

                    @Override
                    public void failure(RetrofitError error) {

                        // On failure the countdown resumes from its remaining value, and the ring
                        // restarts if it was stopped before reaching its end.
                        handler.post(changeEnemyRunnable);
                        if (progressCounterAnimator != null && progressCounterAnimator.getAnimatedFraction() < 1f)
                            startProgressCounterAnimation();

                        if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                            try {
                                Toaster.toast(SearchUserActivity.this, getString(R.string.getCoinAfterGame));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Toaster.toast(SearchUserActivity.this,
                                        getString(R.string.server_connecting_failed));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void success(CoinResponse coinResponse, Response arg1) {

                        // Set before the relaunch. If the screen is paused and repeatSearchUser is
                        // skipped, the flag still marks the change for runStartGameMonitor.
                        changeEnemyCalled = true;

                        if (isActivityAlive) {

                            // true sends a cancel to the server before relaunching.
                            // repeatSearchUser relaunches only when the screen is in the
                            // foreground.
                            repeatSearchUser(true);

                        }
                        try {
                            Toaster.toast(SearchUserActivity.this, getString(R.string.getCoinAndChangeEnemy,
                                    FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(COIN_NUM_4_CHANGE_USER)))), Toast.LENGTH_LONG);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        // The local coin balance is overwritten with the server's figure from the
                        // response, so it is not computed here.
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse), coinResponse.getTimedCoin());

                        try {
                            MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }

                });
            } else {
                try {
                    Toaster.toast(SearchUserActivity.this,
                            getString(R.string.getCoinAfterGame));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content view is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The disconnect threshold in onDisconnected counts retries from this screen's start.
        PreferenceHandler.setSocketConnectionRetryCount(this, 0);

        // A saved state means the system rebuilt the activity. A search cannot be resumed, so it
        // finishes at once, before any setup or EventBus registration.
        if (savedInstanceState != null) {

            Logger.d(TAG, "activity was destroyed & recreated due to low memory. killing...");

            finish();
            return;
        }

        pinInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /* compute the "isRandomCategory" */
        if (getIntent().getExtras() != null) {
            // The result comes back as an int and is boxed into the Integer field. A missing key
            // gives 0.
            categoryId = getIntent().getIntExtra(EXTRA_CAT_ID, 0);
            Category category = DataBaseManager.getInstance().getCategory(categoryId);
            // A category missing from the database leaves isRandomCategory false.
            if (category != null) {
                if (category.isLeague())
                    isRandomCategory = DataBaseManager.getInstance().getCategory(categoryId)
                            .isRandomCategory();
                else
                    isRandomCategory = category.isRandomCategory();
            }
        }

        setContentView(R.layout.activity_search_user);

        // keep the screen on
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onDialogLost compares event times against this value to skip dialogs lost before the
        // screen opened.
        activityStartTimeStamp = System.currentTimeMillis();
        // Registered here and unregistered in onDestroy. It delivers onDialogLost and
        // onInviteToPlayReceived.
        EventBus.getDefault().register(this);
        // Order matters: flags are reset first, initViews binds views and loads userProfile, and
        // setValues then reads both.
        initFields();
        initViews();
        setValues();

        MediaHelper.getInstance().playMusic(musicAudioRes, true);

        if (GeneralHelper.isJellyBean() || GeneralHelper.isKitKat())
            ViewUtils.HideSystemUiOnVisibilityChange(this);

        // Guests start a robot match without a socket, so hints are counted or refreshed here,
        // since onConnected never runs for them.
        Profile profile = DataBaseManager.getInstance().getProfile();
        if (isFinished || profile.isGuest()) {
            getHintsFromServer();
            startRobotMatch();
        } else
            connectToWebSocketServer();

        CacheHelper.getInstance().clearAllCachedNotification(this);
    }

    /**
     * After 7 s this does the same steps as onNoUserFound, without a socket. guestGame makes every
     * socket send helper return early for the rest of the match.
     */
    private void startRobotMatch() {
        guestGame = true;

        // Posted straight on the handler instead of through the tracking postDelayed.
        // removeRunnables does not cancel it, but clearResources at destroy does.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                noUserFound = true;
                userFound = false;
                master = true;
                cancelTimeOut();
                Logger.d(TAG, "enemy not found, start a robot game ");

                String roomId = String.valueOf(new Random().nextInt(9999999) + 1);
                GameSocketService.roomId = roomId;
                SearchUserActivity.this.roomId = roomId;
                enemyId = 0;
                MediaHelper.getInstance().pauseMusic(musicAudioRes);
                showUserFoundAnim();

                handler.postDelayed(() -> SearchUserActivity.this.getEnemyInfo(), 250);
            }
        }, 7000);
    }

    /**
     * Only the per-round flags are reset for a reused instance. The views, the search state and
     * the socket are left as they are.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        initFields();

    }

    /**
     * Resets the flags that describe one matching round. userFound, noUserFound and inVsPage are
     * managed by the search callbacks instead.
     */
    private void initFields() {
        changeEnemyCalled = false;
        enemyLeft = false;
        changeEnemyButtonClicked = false;
        isRecreatingActivity = false;
        iAmReady = false;
        enableBack = false;
        enemyReady = false;
    }

    private void initViews() {
        snackBar = (LinearLayout) findViewById(R.id.snackBar);
        userProfile = DataBaseManager.getInstance().getProfile();

        // Raw display pixels. generatePin multiplies its position ratios by these to place pins.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // startIntent is the same object that getIntent returns, so recreateActivity relaunches
        // with EXTRA_IS_RANDOM_CATEGORY already set.
        startIntent = getIntent();
        startIntent.putExtra(EXTRA_IS_RANDOM_CATEGORY, isRandomCategory);

        searchLayout = (RelativeLayout) findViewById(R.id.pinContainer);
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        categoryNameContainer = (LinearLayout) findViewById(R.id.categoryNameContainer);
        txtCategoryName = (TextView) findViewById(R.id.txtSearchingIn);
        txtCategoryIcon = (TextView) findViewById(R.id.txtCategoryIcon);
        searchingContainer = (LinearLayout) findViewById(R.id.searchingTextContainer);
        searchingProgress = (ProgressView) findViewById(R.id.searchingProgress);
        searchingProgress.start();

        changeEnemyButton = (RelativeLayout) findViewById(R.id.changeEnemyButton);
        txtCounter = (TextView) findViewById(R.id.counter);

        progressCounter = (ProgressView) findViewById(R.id.progressCounter);
        preparingContainer = (LinearLayout) findViewById(R.id.preparingBoxContainer);
        preparingProgressView = (ProgressView) findViewById(R.id.vsPage_loading);
        preparingProgressView.start();

        /***********category icon*********/
        categoryIconContainer = (LinearLayout) findViewById(R.id.categoryIconContainer);
        categoryIcon = (TextView) findViewById(R.id.categoryIcon);
        categoryText = (TextView) findViewById(R.id.categoryText);

        /************hint**********/
        txtHint = (TextView) findViewById(R.id.hintText);
        hintIconContainer = (RelativeLayout) findViewById(R.id.hintIconContainer);

        userAvatar = (PicHolder) findViewById(R.id.avatar);
        userAvatar2 = (PicHolder) findViewById(R.id.userPicture);

        userBackground = (ImageView) findViewById(R.id.userBackground);

        userName = (TextView) findViewById(R.id.userName);
        userTitleOfHonor = (TextView) findViewById(R.id.userTitleOfHonor);
        userLocation = (TextView) findViewById(R.id.userLocation);

        userInfoLayout = findViewById(R.id.userInfoLayout);

        userProgress = (MagicProgressCircle) findViewById(R.id.user_levelProgressView);
        userTextLevel = (TextView) findViewById(R.id.txtUserLevel);

        userAge = (TextView) findViewById(R.id.userAge);
        userCoin = (TextView) findViewById(R.id.userCoin);

        enemyAvatar = (PicHolder) findViewById(R.id.enemyPicture);

        enemyBackground = (ImageView) findViewById(R.id.enemyBackground);

        enemyName = (TextView) findViewById(R.id.enemyName);
        enemyTitleOfHonor = (TextView) findViewById(R.id.enemyTitleOfHonor);
        enemyLocation = (TextView) findViewById(R.id.enemyLocation);

        enemyInfoLayout = findViewById(R.id.enemyInfoLayout);

        enemyProgress = (MagicProgressCircle) findViewById(R.id.enemy_levelProgressView);
        enemyTextLevel = (TextView) findViewById(R.id.txtEnemyLevel);

        enemyAge = (TextView) findViewById(R.id.enemyAge);
        enemyCoin = (TextView) findViewById(R.id.enemyCoin);

        centerLine = findViewById(R.id.centerLine);
        cancelBtn = (TextView) findViewById(R.id.cancelBtn);

    }

    /**
     * Loads the user's avatar, schedules the searching-text slide-in (500 ms) and the radar and
     * pin animation (1 s), and wires the cancel and change-opponent buttons.
     */
    private void setValues() {
        ImageLoaderHelper.load(this, userAvatar, userProfile.avatarLink, userProfile.getSex());

        playSearchingTextBoxAnimation();

        // Posted on the avatar view rather than the handler, so neither removeRunnables nor
        // clearResources cancels it.
        userAvatar.postDelayed(this::startSearchAnimation, 1000);

        cancelBtn.setOnClickListener(v -> SearchUserActivity.this.cancelAndFinish());
        setChangeEnemyButtonClickListener(changeEnemyOnclick);
        // The boxed categoryId is unboxed to int for this call.
        setCategoryIconValues(categoryId);
    }

    /**
     * Fills the category badge on the versus page. Any failure, such as a missing category, falls
     * back to the thunder icon. A bad color string is caught separately, so the icon and text stay
     * set.
     */
    private void setCategoryIconValues(int categoryId) {
        try {
            Category category = DataBaseManager.getInstance().getCategory(categoryId);
            categoryIcon.setText(category.getIcon());
            categoryText.setText(getString(R.string.category_question, category.getName()));
            if (!TextUtils.isEmpty(category.getColor())) {
                try {
                    // Colors are stored without the leading hash, so a value like FF8800 becomes
                    // #FF8800 before parsing.
                    setCategoryIconBg(categoryIconContainer, Color.parseColor("#" + category.getColor()));
                    int hPadding = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
                    int vPadding = getResources().getDimensionPixelSize(R.dimen.global_padding_small);
                    categoryIconContainer.setPadding(hPadding, vPadding, hPadding, vPadding);
                    categoryIconContainer.requestLayout();
                    categoryIconContainer.invalidate();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
        } catch (Exception e2) {
            e2.printStackTrace();
            categoryIcon.setText(getString(R.string.icon_cartooni_thunder));
        }
    }

    /**
     * The listener is also put on every direct child, so a tap landing on a child that handles
     * clicks itself still reaches the change-opponent logic.
     */
    private void setChangeEnemyButtonClickListener(View.OnClickListener changeEnemyClickListener) {
        changeEnemyButton.setOnClickListener(changeEnemyClickListener);
        for (int i = 0; i < changeEnemyButton.getChildCount(); i++)
            changeEnemyButton.getChildAt(i).setOnClickListener(changeEnemyClickListener);
    }

    /**
     * Shows the avatar, then sets the size class and paddings that generatePin reads. The flags
     * must be set before the pins are built below.
     */
    private void startSearchAnimation() {
        AnimatorSet anim = AnimUtils.getScaleFromCenterAnimation(userAvatar);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                userAvatar.setVisibility(View.VISIBLE);
            }
        });
        anim.setDuration(600).start();

        isTablet = ViewUtils.isTablet(this);
        textSize = getResources().getInteger(R.integer.search_activity_pin_size);

        pinSize = getResources().getDimensionPixelSize(R.dimen.global_padding);
        Logger.i("pin size : " + pinSize);
        switch (ViewUtils.getDeviceSizeCategory(this)) {

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                smallPhone = true;
                photoPadding = GeneralHelper.dipToPx(getResources(), 10);
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                midPhone = true;
                photoPadding = GeneralHelper.dipToPx(getResources(), 9);
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                largePhone = true;
                photoPadding = GeneralHelper.dipToPx(getResources(), 9);
                break;

            // XLARGE falls through to the default: 10 dp padding and no size flag set, so
            // generatePin uses its 1.9 multiplier.
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:

            default:
                photoPadding = GeneralHelper.dipToPx(getResources(), 10);
                break;

        }

        radarScaleFactor = getResources().getInteger(R.integer.search_activity_radar_size);

        // Each ring's start is delayed 550 × i ms, giving 0, 550, 1100 and 1650 ms, so the four
        // rings pulse out one after another.
        for (int i = 0; i < RADAR_COUNT; i++) {
            generateRadarCircle(i);
        }
        startGeneratePins();

        // Avatars are requested only after all pins exist, because loadRandomAvatar fills the pins
        // by index.
        getRandomPictures();


    }

    /**
     * Nine pins at fixed spots. Arguments are the x and y position as fractions of screen width
     * and height and a size factor; the first sits at 7% across, halfway down, 2.4 times the base
     * size.
     */
    private void startGeneratePins() {
        pinDelayMultiplier = 2;
        generatePin(0.07f, 0.5f, 2.4f);
        generatePin(0.8f, 0.45f, 1.0f);
        generatePin(0.15f, 0.15f, 1.5f);
        generatePin(0.75f, 0.27f, 2.3f);
        generatePin(0.28f, 0.75f, 1.4f);
        generatePin(0.5f, 0.32f, 1.25f);
        generatePin(0.25f, 0.29f, 1.3f);
        generatePin(0.76f, 0.68f, 1.15f);
        generatePin(0.85f, 0.8f, 1.9f);
        MediaHelper.getInstance().pauseSoundEffect(R.raw.bloop);
    }


    /**
     * Builds one map pin: an icon and a framed avatar inside a container, sized pinSize × scale ×
     * device multiplier. Example: pinSize 20, scale 1.5, mid phone gives 20 × 1.5 × 2.1 = 63 px.
     */
    private void generatePin(float translationXratio, float translationYratio, float scaleFactor) {

        // On tablets every pin is 1.5 times larger, applied before the device multiplier.
        if (isTablet)
            scaleFactor *= 1.5f;

        RelativeLayout pinContainer = new RelativeLayout(this);
        pinContainer.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams pinContainerParams = null;
        int rootAvatarSize = 0;

        if (smallPhone) {
            pinContainerParams = new RelativeLayout.LayoutParams((int) (pinSize * scaleFactor * 2.1f), (int) (pinSize * scaleFactor * 2.1f));
            rootAvatarSize = (int) (pinSize * scaleFactor * 2.1f);
        } else if (midPhone) {
            pinContainerParams = new RelativeLayout.LayoutParams((int) (pinSize * scaleFactor * 2.1f), (int) (pinSize * scaleFactor * 2.1f));
            rootAvatarSize = (int) (pinSize * scaleFactor * 2.1f);
        } else if (largePhone) {
            pinContainerParams = new RelativeLayout.LayoutParams((int) (pinSize * scaleFactor * 1.6f), (int) (pinSize * scaleFactor * 1.6f));
            rootAvatarSize = (int) (pinSize * scaleFactor * 1.6f);
        } else {
            pinContainerParams = new RelativeLayout.LayoutParams((int) (pinSize * scaleFactor * 1.9f), (int) (pinSize * scaleFactor * 1.9f));
            rootAvatarSize = (int) (pinSize * scaleFactor * 1.9f);
        }

        ((RelativeLayout.LayoutParams) pinContainerParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((RelativeLayout.LayoutParams) pinContainerParams).addRule(RelativeLayout.CENTER_HORIZONTAL);

        /** add pin backgroundStroke bg **/
        View backgroundStroke = new View(this);
        backgroundStroke.setBackgroundResource(R.drawable.oval_transparent_black);
        backgroundStroke.setLayoutParams(pinContainerParams);
        backgroundStroke.setVisibility(View.INVISIBLE);
        // The stroke goes into randomStroke at the same index its avatar gets in imgRandomPhotos
        // below. loadRandomAvatar shows both together.
        randomStroke.add(backgroundStroke);


        /** avatar holder **/
        PicHolder rootAvatar = new PicHolder(this);
        rootAvatar.setLayoutParams(pinContainerParams);

        int dp = GeneralHelper.dipToPx(getResources(), 1);
        rootAvatar.setPadding(dp, dp, dp, dp);
        // The id equals the pin's creation index, 0 to 8.
        rootAvatar.setId(generatedPinCounter);
        rootAvatar.setVisibility(View.INVISIBLE);

        imgRandomPhotos.add(rootAvatar);

        RelativeLayout photoContainer = new RelativeLayout(this);
        // The photo box is the avatar height plus the scaled padding, and the same amount is used
        // as bottom padding below.
        ViewGroup.LayoutParams photoContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rootAvatarSize + (int) (photoPadding * scaleFactor));
        ((RelativeLayout.LayoutParams) photoContainerParams).addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout.LayoutParams) photoContainerParams).setMargins((int) (GeneralHelper.dipToPx(getResources(), 4) * scaleFactor), 0, 0, 0);

        photoContainer.setLayoutParams(photoContainerParams);
        photoContainer.setPadding(0, 0, 0, (int) (photoPadding * scaleFactor));
        photoContainer.addView(backgroundStroke);
        photoContainer.addView(rootAvatar);


        ImageView pinIcon = new ImageView(this);
        int pinHeight = GeneralHelper.dipToPx(getResources(), 85);
        int pinWidth = GeneralHelper.dipToPx(getResources(), 65);
        pinIcon.setBackgroundResource(R.mipmap.pin);

        // The pin icon is 40% of 65 × 85 dp, times the scale; at scale 1.0 that is 26 × 34 dp.
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams((int) (pinWidth * scaleFactor * 0.4), (int) (pinHeight * scaleFactor * 0.4));
        pinContainer.addView(pinIcon, params);

        pinContainer.addView(photoContainer);

        // Index 0 puts each new pin beneath every child already in the container, including the
        // radar rings added earlier.
        searchLayout.addView(pinContainer, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        generatedPinCounter++;

        // Positions are set after layout from the ratios; for example, 0.5 on a 1080 px wide
        // screen gives a 540 px offset.
        pinContainer.post(() -> {
            pinContainer.setTranslationX(translationXratio * screenWidth);
            pinContainer.setTranslationY(translationYratio * screenHeight);

            // The multiplier is read and advanced twice per pin, so each bloop sound is scheduled
            // 200 ms before that pin's scale animation.
            handler.postDelayed(() -> MediaHelper.getInstance().playSoundEffect(R.raw.bloop, false), pinDelayMultiplier++ * 200);
            AnimatorSet anim1 = AnimUtils.getScaleFromBottomAnimation(pinContainer);

            AnimatorSet anim = new AnimatorSet();
            anim.playSequentially(anim1);
            anim.setStartDelay(pinDelayMultiplier++ * 200);
            anim.start();

        });

    }

    /**
     * Adds one radar ring behind the pins. Over 2200 ms it grows from 1 to radarScaleFactor while
     * alpha holds at 1 for the first three quarters and fades to 0 in the last 550 ms, repeating
     * without end.
     */
    private void generateRadarCircle(int i) {
        final View radar = new View(this);
        radar.setBackgroundResource(R.mipmap.gradient_circle_radar_png);
        radar.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.search_activity_avatar_size),
                getResources().getDimensionPixelSize(R.dimen.search_activity_avatar_size));
        ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
        searchLayout.addView(radar, 0, params);

        ObjectAnimator animX = ObjectAnimator.ofFloat(radar, "scaleX", 1.0f, radarScaleFactor);
        animX.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator animY = ObjectAnimator.ofFloat(radar, "scaleY", 1.0f, radarScaleFactor);
        animY.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator animA = ObjectAnimator.ofFloat(radar, "alpha", 1f, 1f, 1f, 1f, 0f);
        animA.setRepeatCount(ValueAnimator.INFINITE);

        AnimatorSet searchAnimation = new AnimatorSet();

        searchAnimation.playTogether(animX, animY, animA);
        searchAnimation.setInterpolator(new DecelerateInterpolator());
        searchAnimation.setDuration(2200);
        searchAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                radar.setVisibility(View.VISIBLE);
            }
        });

        AnimatorSet anim = new AnimatorSet();
        anim.playSequentially(searchAnimation);
        anim.setStartDelay(550 * i);
        anim.start();

        // The repeating animators are kept individually so clearResources can cancel each one when
        // the screen is destroyed.
        infiniteAnimations.add(animX);
        infiniteAnimations.add(animY);
        infiniteAnimations.add(animA);
    }

    private void showUserFoundAnim() {
        YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                snackBar.setVisibility(View.VISIBLE);

                MediaHelper.getInstance().playSoundEffect(R.raw.oponet_found, false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                MediaHelper.getInstance().pauseSoundEffect(R.raw.bloop);
            }
        }).duration(500).playOn(snackBar);
    }

    private void hideUserFoundAnim() {
        YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                snackBar.setVisibility(View.INVISIBLE);

            }
        }).duration(500).playOn(snackBar);
    }

    /**
     * Sets the token and listener before any socket traffic. If the service is already running and
     * connected, it sends a retry join at once; otherwise it starts the service, and the join
     * follows in onConnected.
     */
    private void connectToWebSocketServer() {
        try {
            Logger.d(TAG, "connect to websocket called");

            GameSocketService.token = userProfile.getTokenWithoutPrefix();

            GameSocketService.setSocketListener(socketListener);

            if (GameSocketService.isRunningAndConnected(this)) {

                Logger.d(TAG, "socket service is still running");

                sendRetryRequest();

            } else
                GameSocketService.startService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkInternetAtDisconnect() {
        GeneralHelper.checkInternet(onDisconnectConnectionListener);
    }

    /**
     * Sends an expiry only once an opponent was found and a room id is known, using the field or
     * the stored last room id. The stored id is cleared after sending.
     */
    private void sendExpireUserAndRoomRequest() {

        try {

            String roomId = this.roomId != null ? this.roomId : PreferenceHandler.getlastRoomId(this);
            if (!TextUtils.isEmpty(roomId) && enemyfound) {

                GameSocketService.getInstance().sendExpireUserAndRoomRequest(userProfile.getToken(), userProfile.getId(), roomId, false);
                PreferenceHandler.setLastRoomId(SearchUserActivity.this, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the previous result, joins the queue for this category, and starts the 30 s search
     * timeout.
     */
    private void sendJoinRequest() {
        noUserFound = false;
        userFound = false;

        Profile profile = DataBaseManager.getInstance().getProfile();

        // Guests and a missing profile are matched at level 1; others use their profile level.
        int userLevel = profile == null ? 1 : profile.isGuest() ? 1 : profile.getLevel();

        GameSocketService.getInstance().join(userProfile.getId(), categoryId, userLevel);

        enableTimeOut();
    }

    /**
     * With withDelay the check is posted 250 ms later on the handler. A guest game sends nothing.
     */
    private void sendRandomWordsForCheck(RandomQuestions randomQuestions, boolean withDelay) {

        if (guestGame)
            return;

        Logger.d(TAG, "send random words for check");
        if (withDelay)
            handler.postDelayed(() -> GameSocketService.getInstance().sendRandomWordsForCheck(randomQuestions), 250);
        else
            GameSocketService.getInstance().sendRandomWordsForCheck(randomQuestions);
    }

    private void sendRandomWordsToOtherUser(RandomQuestions randomQuestions) {
        if (guestGame)
            return;

        Logger.d(TAG, "send random words to other user");
        GameSocketService.getInstance().sendRandomWordsToOtherUser(randomQuestions);
    }

    /**
     * Same as sendJoinRequest but uses retryJoin for a service that is already connected, and also
     * counts or refreshes the hints.
     */
    private void sendRetryRequest() {
        noUserFound = false;
        userFound = false;

        Profile profile = DataBaseManager.getInstance().getProfile();

        int userLevel = profile == null ? 1 : profile.isGuest() ? 1 : profile.getLevel();

        GameSocketService.getInstance().retryJoin(userProfile.getId(), categoryId, userLevel);

        enableTimeOut();

        getHintsFromServer();
    }


    private void sendCancelGameRequest() {
        if (guestGame)
            return;
        GameSocketService.getInstance().sendCancelGameRequest();
    }


    private void sendStartGameEvent() {
        if (guestGame)
            return;
        GameSocketService.getInstance().sendStartGameEvent();
    }

    /**
     * Pauses the running service at once and asks it to destroy itself after the delay. Guest
     * games skip this, since no socket was used.
     */
    private void disconnectAndDestroyWebSocketDelayed(int delay) {

        if (guestGame)
            return;

        Logger.d(TAG, " WebSocket disconnect called ");
        if (GameSocketService.getInstance() != null)
            GameSocketService.getInstance().pause();

        GameSocketService.disconnectAndDestroyDelayed(this, delay);
    }

    private void disconnectAndDestroyWebSocketDelayed() {

        if (guestGame)
            return;

        disconnectAndDestroyWebSocketDelayed(200);
    }


    /**
     * Optionally cancels the round on the server, then relaunches this screen if it is in the
     * foreground. inVsPage is cleared either way.
     */
    private void repeatSearchUser(boolean cancelGame) {

        if (cancelGame)
            sendCancelGameRequest();

        if (isActivityAlive)
            recreateActivity();

        inVsPage = false;
    }

    /**
     * userFound chooses between a server profile and a robot. A no-user result leaves it false,
     * which picks the robot.
     */
    private void getEnemyInfo() {

        if (userFound)
            getEnemyInfoFromServer();
        else
            getEnemyInfoFromRobot();

    }

    /**
     * Fetches the opponent's profile. On success it shows the versus page and, as master, requests
     * the questions. A 401 failure logs the user out; every other failure offers a retry.
     */
    private void getEnemyInfoFromServer() {

        ServiceHelper.getInstance().getPlayUserInfo(userProfile.getToken(), enemyId, new Callback<UserSerializer>() {

            @Override
            public void failure(RetrofitError error) {

                // 404 is kept when neither the response nor the cause yields a code. A cause that
                // is not a RetrofitErrorModel throws on the cast, which is caught, so the status
                // stays 404.
                int status = 404;

                try {
                    status = error.getResponse() != null ? error.getResponse().getStatus()
                            : ((RetrofitErrorModel) error.getCause()).getStatusCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (status == 401) {
                    userAuthenticationProblem();
                } else
                    errorInReceivingEnemyInfo();
            }

            @Override
            public void success(UserSerializer userInfo, Response arg1) {

                Logger.d("getUserInfo() success");

                // A profile that arrives after the socket dropped is discarded, and the
                // lost-server dialog opens instead.
                if (socketDisconnected) {

                    Logger.d(TAG, "user info received but socket was disconnected");

                    connectionLostWithServerTryAgain();
                    return;
                }

                // failure(null) makes error.getResponse() throw inside the try, so the status
                // stays 404 and the retry dialog opens.
                if (userInfo == null) {
                    failure(null);
                    return;
                }
                enemyUserInfo = userInfo;

                enemyfound = true;
                showVsPage();

                if (master)
                    getRandomWord();

            }

        });

    }

    /**
     * Builds a local robot opponent and shows the versus page right away. This side is always
     * master here, so it requests the questions.
     */
    private void getEnemyInfoFromRobot() {
        Robot robot = new Robot(this);
        enemyUserInfo = robot.getRobotInfo();
        enemyUserInfo.setFriend("not_friend");
        enemyfound = true;
        showVsPage();
        if (master)
            getRandomWord();

    }

    /**
     * Only the tracked dialog is dismissed, and the reference is cleared only if dismiss does not
     * throw.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills both player panels and plays the versus animation. The hint is chosen first because
     * the animation decides from the hint text whether to show it.
     */
    private void showVsPage() {

        setHintText();

        // From here on, late search callbacks and the search timeout are ignored, and the cancel
        // button stops responding.
        inVsPage = true;
        cancelBtn.setClickable(false);

        int bgGradiantRes = setProfileBgGradiant(enemyUserInfo.getSex());
        bottomLayout.setBackgroundResource(bgGradiantRes);
        ImageLoaderHelper.load(this, enemyAvatar, enemyUserInfo.getAvatarLink(),enemyUserInfo.getSex());
        try {
            ImageLoaderHelper.load(this, enemyBackground, enemyUserInfo.getAvatarLink());
        } catch (Exception e) {
            e.printStackTrace();
        }
        enemyBackground.setAlpha(0.15f);
        enemyName.setText(enemyUserInfo.getDisplayName());
        String nickName = getString(R.string.defultNickName);
        if (!TextUtils.isEmpty(enemyUserInfo.getNickName()))
            nickName = enemyUserInfo.getNickName();
        enemyTitleOfHonor.setText(getString(R.string.nickName_label, nickName));

        String cityName = getString(R.string.unknown);

        if (!TextUtils.isEmpty(enemyUserInfo.getStateAndTownName()))
            cityName = enemyUserInfo.getStateAndTownName();

        enemyLocation.setText(getString(R.string.city_label, cityName));

        try {

            // Level and ring progress are derived from the opponent's rate through Profile's
            // static helpers; the user's own side uses its profile getters.
            enemyProgress.setPercent(Profile.getProgress(enemyUserInfo.getRate(), Profile.getLevel(enemyUserInfo.getRate())));
            int level = Profile.getLevel(enemyUserInfo.getRate());
            enemyTextLevel.setText(FontUtils.toPersianNumber(String.valueOf(level)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        enemyAge.setText(getString(R.string.age_label,
                FontUtils.toPersianNumber(String.valueOf(enemyUserInfo.age))));

        enemyCoin.setText(getString(R.string.coin_count2,
                FontUtils.toPersianNumber(String.valueOf(enemyUserInfo.getCoin()))));


        bgGradiantRes = setProfileBgGradiant(userProfile.getSex());
        topLayout.setBackgroundResource(bgGradiantRes);
        ImageLoaderHelper.load(this, userAvatar2, userProfile.avatarLink,userProfile.getSex());
        try {
            ImageLoaderHelper.load(this, userBackground, userProfile.getAvatarLink());
        } catch (Exception e) {
            e.printStackTrace();
        }
        userBackground.setAlpha(0.15f);
        userName.setText(userProfile.getDisplayName());
        String userCityName = getString(R.string.unknown);

        if (!TextUtils.isEmpty(userProfile.getStateAndTownName()))
            userCityName = userProfile.getStateAndTownName();

        userLocation.setText(getString(R.string.city_label, userCityName));

        String userNickName = getString(R.string.defultNickName);
        if (!TextUtils.isEmpty(userProfile.getNickName()))
            userNickName = userProfile.getNickName();
        userTitleOfHonor.setText(getString(R.string.nickName_label, userNickName));
        try {
            userProgress.setPercent(userProfile.getProgress());
            int userLevel = userProfile.getLevel();
            userTextLevel.setText(FontUtils.toPersianNumber(String.valueOf(userLevel)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        userAge.setText(getString(R.string.age_label, FontUtils.toPersianNumber(String.valueOf(userProfile.age))));

        userCoin.setText(getString(R.string.coin_count2,
                FontUtils.toPersianNumber(String.valueOf(userProfile.getCoin()))));

        startVSAnimation();
    }

    /**
     * Requests the questions for this room. League categories use their league package, random
     * categories send null, and others use the category id. Only a response of exactly seven
     * questions is accepted.
     */
    public void getRandomWord() {

        if (!master) {
            Logger.d(TAG, "I am not master, wait for other user to send me random words ...");
            return;
        }

        String roomId = GameSocketService.roomId;

        Integer questionPackageId = categoryId;
        Category category = DataBaseManager.getInstance().getCategory(categoryId);

        // The category is read without a null check here, so it has to exist in the database.
        if (category.isLeague())
            questionPackageId = category.getCategoryLeague();
        else if (isRandomCategory)
            questionPackageId = null;

        ServiceHelper.getInstance().getRandomWords(questionPackageId, roomId, new Callback<List<Question>>() {

            @Override
            public void failure(RetrofitError error) {

                try {
                    // A not-found answer means the local packages are out of date, so the app
                    // returns to the splash screen.
                    if (RetrofitErrorHandler.isNotFoundError(error))
                        updatePackages();
                    else {
                        getWordTryCount++;
                        if (getWordTryCount < 3) {
                            getRandomWord();
                        } else
                            errorInReceivingQuestions();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void success(List<Question> questions, Response arg1) {

                // Any count other than seven goes through the same retry path as a network
                // failure.
                if (questions == null || questions.size() != 7) {
                    failure(null);
                    return;
                }

                randomQuestions.setQuestionList(questions);
                iAmReady = true;
                Logger.d(TAG, "I'm ready.");

                getQuestionWithImage(questions);

                // In a real match the list is sent twice: once for checking after 250 ms and once
                // as the peer's question set. In a robot match the peer copy is this list itself.
                if (userFound) {
                    sendRandomWordsForCheck(randomQuestions, true);
                    sendRandomWordsToOtherUser(randomQuestions);
                } else
                    enemyRandomQuestions = randomQuestions;
            }
        });

    }

    /**
     * Collects only questions with a normal image and hands them to ImageDownloader with a
     * receiver for progress. With no images at all, downloading counts as done at once.
     */
    private void getQuestionWithImage(List<Question> questionList) {
        List<Question> questionsWithImage = new ArrayList<>();
        for (Question question : questionList) {
            if (!TextUtils.isEmpty(question.getNormalImage()))
                questionsWithImage.add(question);
        }
        if (questionsWithImage.size() > 0) {
            Intent intent = new Intent(this, ImageDownloader.class);
            intent.putExtra("questoinList", (Serializable) questionsWithImage);
            // The receiver's handler is bound to the calling thread, so onReceiveResult runs
            // there.
            downloadReceiver = new DownloadReceiver(new Handler(), questionsWithImage);
            intent.putExtra("receiver", downloadReceiver);
            startService(intent);
        } else
            allImagesDownloaded = true;
    }

    /**
     * The flags clear the whole task, so the splash screen starts fresh with no search screen left
     * behind.
     */
    private void updatePackages() {

        Toaster.toast(this, getString(R.string.package_not_found),0);
        Intent i = new Intent(this, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(i);
    }

    private void userAuthenticationProblem() {

        Logger.d(TAG, "userAuthenticationProblem()");
        Toaster.toast(this, R.string.authentication_problem);
        logOut();

    }

    /**
     * Offers a retry that hides the found banner and sends a retry join, which starts a new search
     * in the same screen.
     */
    private void errorInReceivingEnemyInfo() {

        Logger.d(TAG, "errorInReceivingEnemyInfo()");
        MediaHelper.getInstance().pauseMusic(musicAudioRes);
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                R.string.error_in_getting_enemy_info, R.string.retry, null,
                false, false, new DialogButtonsClickListenerAdapter() {

                    @Override
                    public void onLeftButtonClick() {
                        MediaHelper.getInstance().resumeMusic(musicAudioRes);
                        hideUserFoundAnim();
                        sendRetryRequest();
                    }

                });
    }

    /**
     * Retry relaunches the whole screen rather than requesting the questions again.
     */
    private void errorInReceivingQuestions() {
        Logger.d(TAG, "errorInReceivingQuestions()");
        MediaHelper.getInstance().pauseMusic(musicAudioRes);
        dismissDialog();
        try {
            currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                    R.string.error_in_getting_game_info, R.string.retry, null, false, false,
                    new DialogButtonsClickListenerAdapter() {

                        @Override
                        public void onLeftButtonClick() {

                            recreateActivity();
                        }

                    });
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    private void errorInReceivingQuestionsImage() {
        Logger.d(TAG, "errorInReceivingQuestionsImages()");
        MediaHelper.getInstance().pauseMusic(musicAudioRes);
        dismissDialog();
        try {
            currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                    R.string.error_in_receive_images, R.string.retry, null, false, false,
                    new DialogButtonsClickListenerAdapter() {

                        @Override
                        public void onLeftButtonClick() {

                            recreateActivity();
                        }

                    });
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Shown when the start-game wait expired but the device is online. Retry relaunches the
     * screen; closing the dialog any other way finishes it.
     */
    private void enemyLostConnectionTryAgain() {

        // Reset before showing, so an earlier dialog's click cannot stop this one's dismissal from
        // finishing the screen.
        dialogButtonClicked = false;
        Logger.d(TAG, "enemyLostConnectionTryAgain()");

        MediaHelper.getInstance().pauseMusic(musicAudioRes);

        preventDialogLost();
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.connection_lost,
                R.string.enemyLostConnectionTryAgain, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {

                    @Override
                    public void onRightButtonClick() {
                        MediaHelper.getInstance().resumeMusic(musicAudioRes);
                        recreateActivity();
                        dialogButtonClicked = true;
                    }

                    @Override
                    public void onDismissed() {
                        MediaHelper.getInstance().resumeMusic(musicAudioRes);
                        if (!dialogButtonClicked)
                            finish();
                    }
                });


    }

    /**
     * Same flow as enemyLostConnectionTryAgain, with the message that the device itself lost the
     * connection.
     */
    private void youLostConnectionTryAgain() {

        dialogButtonClicked = false;

        Logger.d(TAG, "youLostConnectionTryAgain()");

        MediaHelper.getInstance().pauseMusic(musicAudioRes);

        preventDialogLost();
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.connection_lost,
                R.string.youLostConnectionTryAgain, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {

                    @Override
                    public void onRightButtonClick() {
                        MediaHelper.getInstance().resumeMusic(musicAudioRes);
                        recreateActivity();
                        dialogButtonClicked = true;

                    }

                    @Override
                    public void onDismissed() {
                        MediaHelper.getInstance().resumeMusic(musicAudioRes);
                        if (!dialogButtonClicked)
                            finish();
                    }
                });
    }

    /**
     * Tears down the socket and offers a retry. With recreate the retry relaunches the screen;
     * without it, the retry reconnects in place.
     */
    private void youAreOfflineTryAgain(final boolean recreate) {

        Logger.d(TAG, "youAreOfflineTryAgain()");

        MediaHelper.getInstance().pauseMusic(musicAudioRes);
        disconnectAndDestroyWebSocketDelayed();
        preventDialogLost();
        dismissDialog();
        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(),
                R.string.check_internet, R.string.checkInternetConnectionAndRetry, null,
                R.string.retry, false, false, new DialogButtonsClickListenerAdapter() {

                    @Override
                    public void onRightButtonClick() {

                        if (recreate) {
                            recreateActivity();
                        } else {
                            MediaHelper.getInstance().resumeMusic(musicAudioRes);
                            connectToWebSocketServer();
                        }
                    }
                });
    }

    /**
     * Once an opponent was found, retry relaunches the screen. Before that it reconnects at once
     * and again 1.2 s later, and the second attempt is tracked so finish can cancel it.
     */
    private void connectionLostWithServerTryAgain() {

        Logger.d(TAG, "connectionLostWithServerTryAgain()");

        MediaHelper.getInstance().pauseMusic(musicAudioRes);
        disconnectAndDestroyWebSocketDelayed();
        preventDialogLost();
        dismissDialog();
        cancelTimeOut();

        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error,
                R.string.connection_lost_with_server_try_again, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {

                    @Override
                    public void onRightButtonClick() {

                        if (enemyfound) {
                            recreateActivity();

                        } else {
                            connectToWebSocketServer();
                            MediaHelper.getInstance().resumeMusic(musicAudioRes);
                            SearchUserActivity.this.postDelayed(() -> connectToWebSocketServer(), 1200);

                        }

                    }
                });
    }

    /**
     * The timeout goes through the tracking postDelayed, so removeRunnables can cancel it as well
     * as cancelTimeOut.
     */
    private void enableTimeOut() {

        timeoutRunnable = () -> {
            try {
                if (noUserFound || userFound)
                    return;

                timedOut();
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
        postDelayed(timeoutRunnable, OPPONENT_SEARCH_TIME_OUT);
    }

    /**
     * Search timed out: detaches the service listener, schedules the disconnect and offers a retry
     * that reconnects. Once the versus page is up, it does nothing.
     */
    private void timedOut() {

        if (inVsPage)
            return;

        Logger.d(TAG, "timedOut()");

        GameSocketService.getInstance().setListenerDitached(true);
        Logger.d("SearchUserActivity", "Time out , listener ditached");
        disconnectAndDestroyWebSocketDelayed();
        MediaHelper.getInstance().pauseMusic(musicAudioRes);
        preventDialogLost();
        dismissDialog();

        currentDialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.error_in_receive,
                R.string.no_response_received_from_server_try_again, null, R.string.retry,
                false, false, new DialogButtonsClickListenerAdapter() {

                    @Override
                    public void onRightButtonClick() {

                        MediaHelper.getInstance().resumeMusic(musicAudioRes);
                        connectToWebSocketServer();
                    }
                });
    }

    /**
     * Only the latest timeoutRunnable is removed; an earlier one replaced by a later enableTimeOut
     * stays posted.
     */
    private void cancelTimeOut() {
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Sends MainActivity an intent with the logOut action and closes this screen.
     */
    private void logOut() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("logOut");
        startActivity(intent);
        finish();
    }

    /**
     * Polls every 200 ms until three things hold: our questions are ready, the enemy is ready, and
     * all question images are downloaded. A disconnect, an enemy change or the enemy leaving stops
     * the polling, as does running past START_GAME_TIMEOUT. The polling keeps running while paused
     * and is cleared at destroy.
     */
    private void runStartGameMonitor() {

        Logger.d(TAG, "runStartGameMonitor()");
        // Example: called at time t, the first poll is at t + 1.5 s, back is unlocked after t +
        // 16.5 s, and polling gives up after t + 31.5 s.
        long postTime = System.currentTimeMillis() + 1500;
        waitTimeStamp = postTime;
        final Runnable startGameRunnable = new Runnable() {

            @Override
            public void run() {

                // No re-post happens here, so polling ends for good once a disconnect is seen.
                if (socketDisconnected) {
                    Logger.d(TAG, "runStartGameMonitor: disconnectNotified, returning");

                    return;
                }

                if (changeEnemyCalled || enemyLeft) {

                    Logger.d(TAG, "runStartGameMonitor: changeEnemyCalled, returning");

                    if (enemyLeft)
                        Toaster.toast(SearchUserActivity.this, getString(R.string.user_leave));

                    MediaHelper.getInstance().resumeMusic(musicAudioRes);
                    repeatSearchUser(false);
                    return;
                }

                long currentTime = System.currentTimeMillis();

                if (currentTime > waitTimeStamp + RELEASE_BACK_LOCK_DELAY)
                    enableBack = true;

                // A robot match never gets a startGame flag, so readiness is granted here.
                if (!userFound && noUserFound)
                    enemyReady = true;

                if (iAmReady && enemyReady && allImagesDownloaded) {
                    // have the random words generated for both parties?
                    // both alive in the room?
                    // images are downloaded?
                    if (isRandomWordsValid()) {
                        // When the lists disagree, only the master re-sends its questions, and
                        // polling goes on until the timeout.
                        Logger.d(TAG, "both I & enemy are ready. starting the match");
                        startGame();
                        return;
                    } else if (master)
                        sendRandomWordsToOtherUser(randomQuestions);

                }
                // Re-posted through the tracking postDelayed; addRunnable stores this runnable
                // only once despite the repeats.
                if (currentTime < waitTimeStamp + START_GAME_TIMEOUT) {
                    Logger.d(TAG, "runStartGameMonitor: postponing");
                    postDelayed(this, 200);
                } else {
                    // The internet check decides which dialog explains the stall: opponent lost if
                    // online, own connection lost if offline.
                    SearchUserActivity.this.runOnUiThread(() -> SearchUserActivity.this.checkInternetOnLostUser());
                }
            }

        };

        // The first run is posted directly and is not tracked; later runs go through the tracking
        // postDelayed.
        handler.postDelayed(startGameRunnable, 1500);
    }

    /**
     * before going into GameActivity, we need to know that both of us got the
     * same random questions
     */
    private boolean isRandomWordsValid() {

        if (userFound) {
            // Titles are compared index by index up to this side's list length, so a longer peer
            // list can still match. For example, with seven questions each, a different title at
            // index 3 returns false.
            if (enemyRandomQuestions == null || enemyRandomQuestions.getQuestionList() == null
                    || enemyRandomQuestions.getQuestionList().size() < randomQuestions.getQuestionList().size()) {
                Logger.e("RandomQuestions:", "enemy randomQuestions is null");
                return false;
            }
            for (int i = 0; i < randomQuestions.getQuestionList().size(); i++) {
                Question question = (Question) randomQuestions.getQuestionList().get(i);
                if (!question.getTitle().equals(((Question) enemyRandomQuestions.getQuestionList().get(i)).getTitle())) {
                    return false;

                }
            }
            return true;

        }
        // Robot matches compare nothing and always pass.
        return true;
    }

    private void checkInternetOnLostUser() {
        GeneralHelper.checkInternet(onUserLostConnectionListener);
    }

    /**
     * userFound picks the multiplayer game screen; otherwise the robot game screen opens.
     */
    private void startGame() {
        if (userFound)
            startGameActivity();
        else
            startRobotGameActivity();
    }

    private void startGameActivity() {

        // Set before finish so the socket is kept open for GameActivity.
        startGameActivity = true;
        Intent intent = GameActivity.createIntent(this, startIntent, categoryId, randomQuestions, enemyUserInfo, startRoundReceivedFromSearchActivity);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
        finish();
        startActivity(intent);
    }

    private void startRobotGameActivity() {

        startGameActivity = true;
        Intent intent = RobotGameActivity.createIntent(this, startIntent, categoryId, randomQuestions, enemyUserInfo);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
        finish();
        startActivity(intent);
    }

    /**
     * Relaunches this screen with the same intent. If it is not in the foreground, it only
     * finishes, and the socket is still kept because isRecreatingActivity is set.
     */
    private void recreateActivity() {

        isRecreatingActivity = true;
        Logger.d(TAG, "search activity recreated . . .");
        finish();

        if (getIntent() != null && isActivityAlive)
            startActivity(getIntent());

    }

    /**
     * Without a live socket it finishes at once. Otherwise it sends the cancel and finishes 500 ms
     * later, so the cancel goes out before finish tears the socket down.
     */
    private void cancelAndFinish() {

        Logger.d(TAG, "cancelAndFinish");
        isFinished = true;

        if (!GameSocketService.isRunningAndConnected(this)) {
            finish();
            return;
        }

        sendCancelGameRequest();

        handler.postDelayed(() -> finish(), 500);
    }


    /**
     * The monitor re-posts the same runnable every 200 ms; the contains check keeps the list from
     * growing with each post.
     */
    private void addRunnable(Runnable runnable) {
        if (!runnables.contains(runnable))
            runnables.add(runnable);
    }

    private void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
        addRunnable(runnable);
    }

    /**
     * changeEnemyRunnable is posted with handler.post rather than the tracking helper, so it is
     * removed explicitly.
     */
    private void removeRunnables() {
        for (Runnable runnable : runnables)
            handler.removeCallbacks(runnable);

        handler.removeCallbacks(changeEnemyRunnable);
    }

    /**
     * Keeps the latest dialog that another screen could not show. Events older than this screen
     * and play-invite dialogs are ignored.
     */
    @Subscribe
    public void onDialogLost(DialogLostEvent dialogLostEvent) {

        if (dialogLostEvent.getTimeStamp() < activityStartTimeStamp)
            return;

        if (dialogLostEvent.getDialog() instanceof PlayInviteDialogFragment)
            return;

        this.dialogLostEvent = dialogLostEvent;

    }

    /**
     * An invite arriving during the search is answered with a message that this user is already
     * playing.
     */
    @Subscribe
    public void onInviteToPlayReceived(UserIsPlaying userIsPlaying) {

        try {
            InviteToPlayHelper.sendUserIsPlayingMessage(userIsPlaying.getOtherUserId(), "action_friend_is_playing",
                    userIsPlaying.getOtherUserOneSignalId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reference is cleared only if the show call succeeds.
     */
    private void showLostDialogIfAny() {

        if (dialogLostEvent != null) {
            try {
                dialogLostEvent.getDialog().show(getSupportFragmentManager(), dialogLostEvent.getTag());
                dialogLostEvent = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d("onWindowFocusChanged() called. hasFocues: " + hasFocus);

        super.onWindowFocusChanged(hasFocus);

        // System bars are hidden again each time the window regains focus.
        if (hasFocus) {
            ViewUtils.hideSystemUi(this);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        Logger.d(TAG, "onResume call");

        MediaHelper.getInstance().resumeMusic(musicAudioRes);
        PreferenceHandler.setInGame(SearchUserActivity.this, true);
        // Relaunching this screen and loading avatars are allowed only while this flag is true.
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
        MediaHelper.getInstance().pauseMusic(musicAudioRes);
        // Pending callbacks on the handler are kept, so the search timeout, the countdown, the
        // start-game monitor and delayed socket work carry on; clearResources drops them at destroy.
        PreferenceHandler.setInGame(SearchUserActivity.this, false);

        // clear keep screen on flag
        try {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once an opponent is found, back is ignored until enableBack is set. Otherwise it expires the
     * room, drops tracked callbacks and cancels the search.
     */
    @Override
    public void onBackPressed() {

        if (enemyfound && !enableBack)
            return;

        if (GameSocketService.getInstance() != null)
            sendExpireUserAndRoomRequest();

        removeRunnables();

        cancelAndFinish();

    }

    /**
     * Releases media and drops tracked callbacks. The socket is torn down unless a game screen or
     * a relaunch of this screen takes it over.
     */
    @Override
    public void finish() {

        isFinished = true;

        removeRunnables();
        MediaHelper.getInstance().release();

        if (!startGameActivity && !isRecreatingActivity) {
            Logger.d(TAG, "not starting GameActivity");
            disconnectAndDestroyWebSocketDelayed();
        } else {
            Logger.d(TAG, "starting GameActivity");
        }

        Logger.d(TAG, " finish called ");

        super.finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // removeCallbacksAndMessages(null) here also clears posts that removeRunnables does not
        // track, such as the robot-match delay and the first monitor run.
        clearResources();

        // clear keep screen on flag
        try {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void clearResources() {

        try {
            runnables.clear();
            imgRandomPhotos.clear();
            randomStroke.clear();
            for (ValueAnimator animator : infiniteAnimations)
                animator.cancel();
            handler.removeCallbacksAndMessages(null);

            infiniteAnimations.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * After a 1 s delay, slides the two panels in over 350 ms, then the info rows and center line
     * over 500 ms, then the hint. The end of the info step shows the change-opponent button and
     * category badge.
     */
    private void startVSAnimation() {

        AnimatorSet vsAnim = new AnimatorSet();

        // The top panel starts half its height above its place; the bottom panel starts offset by
        // half its width.
        vsAnim.playTogether(ObjectAnimator.ofFloat(topLayout, "translationY", -topLayout.getHeight() / 2, 0),
                ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getWidth() / 2, 0),
                ObjectAnimator.ofFloat(topLayout, "alpha", 0, 1),
                ObjectAnimator.ofFloat(bottomLayout, "alpha", 0, 1));

        vsAnim.setDuration(350);
        vsAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        vsAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {

                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);

                handler.postDelayed(() -> MediaHelper.getInstance().playSoundEffect(R.raw.vs, false), 300);
            }

        });

        // Stretches the line to screen width; for example, a 108 px line on a 1080 px screen
        // scales to 10 times.
        ObjectAnimator centerLineAnim = ObjectAnimator.ofFloat(centerLine, "scaleX", screenWidth / ((float) centerLine.getWidth()));
        centerLineAnim.setInterpolator(new DecelerateInterpolator(2));
        centerLineAnim.setDuration(200);
        centerLineAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                centerLine.setVisibility(View.VISIBLE);
            }
        });

        /*** this is for txt hint animation ***/
        final AnimatorSet thunderIconAnim = AnimUtils.getScaleFromCenterAnimation(txtHint);
        thunderIconAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                txtHint.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        hintIconContainer.setVisibility(View.VISIBLE);
                    }

                }).duration(300).playOn(hintIconContainer);

            }
        });

        thunderIconAnim.setInterpolator(new OvershootInterpolator());
        thunderIconAnim.setDuration(500);

        /*** this is for info container animation ***/

        AnimatorSet infoAnim = new AnimatorSet();

        infoAnim.playTogether(ObjectAnimator.ofFloat(userInfoLayout, "translationX", -screenWidth, 0),
                ObjectAnimator.ofFloat(enemyInfoLayout, "translationX", screenWidth, 0),
                centerLineAnim);

        infoAnim.setInterpolator(new OvershootInterpolator());
        infoAnim.setDuration(500);

        infoAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                userInfoLayout.setVisibility(View.VISIBLE);
                enemyInfoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                showChangeEnemyButton();
                showCategoryIcon();

            }

        });

        AnimatorSet set = new AnimatorSet();

        set.playSequentially(vsAnim, infoAnim);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                txtHint.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The hint bubble animates only when setHintText found a hint; with no
                            // cached hints, the bubble and icon are hidden.
                            if (!TextUtils.isEmpty(txtHint.getText().toString())) {
                                txtHint.setPivotX(txtHint.getWidth() / 2);
                                txtHint.setPivotY(txtHint.getHeight() / 2);
                                thunderIconAnim.start();

                            } else {
                                txtHint.setVisibility(View.INVISIBLE);
                                hintIconContainer.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

        set.setStartDelay(1000);
        set.start();
    }

    private void showCategoryIcon() {

        categoryIconContainer.post(new Runnable() {
            @Override
            public void run() {
                try {
                    YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                categoryIconContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).duration(500).playOn(categoryIconContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When the button has bounced in, the one-second countdown and the ring start together. The
     * cost label shows the decoded price.
     */
    private void showChangeEnemyButton() {
        YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                handler.post(changeEnemyRunnable);

                startProgressCounterAnimation();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                changeEnemyButton.setVisibility(View.VISIBLE);
                txtCounter.setText(FontUtils
                        .toPersianNumber(enemyChangeCountDownTime / 1000 + ""));

                TextView txtCost = (TextView) findViewById(R.id.txtCost);
                txtCost.setText(FontUtils
                        .toPersianNumber(EncodeUtils.decodeNumber(COIN_NUM_4_CHANGE_USER) + ""));
            }
        }).playOn(changeEnemyButton);
    }

    /**
     * Runs the ring from full to empty over the remaining countdown. At its end it sends the
     * start-game event, starts the monitor, slides the button out and shows the preparing
     * indicator 1.5 s later.
     */
    private void startProgressCounterAnimation() {

        Logger.w(TAG, "start progress counter animation . . .");

        progressCounter.setProgress(1f);

        progressCounterAnimator = ValueAnimator.ofFloat(1f, 0);
        // After the last tick the countdown can be −1000, so the duration is clamped at zero.
        progressCounterAnimator.setDuration(Math.max(0, enemyChangeCountDownTime));
        progressCounterAnimator.setInterpolator(new LinearInterpolator());
        progressCounterAnimator.addUpdateListener(animation -> progressCounter.setProgress((float) animation.getAnimatedValue()));
        progressCounterAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                sendStartGameEvent();
                runStartGameMonitor();

                YoYo.with(Techniques.SlideOutDown).withListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        changeEnemyButton.setVisibility(View.GONE);
                        // after 1.5 seconds, show the preparing indicator
                        handler.postDelayed(() -> YoYo.with(Techniques.FadeInUp).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                preparingContainer.setVisibility(View.VISIBLE);
                                preparingProgressView.postDelayed(() -> preparingProgressView.start(), 100);
                            }

                        }).duration(500).playOn(preparingContainer), 1500);
                    }

                }).duration(250).playOn(changeEnemyButton);

            }

        });
        progressCounterAnimator.start();

    }

    /**
     * Freezes the ring at the part still left, for example 0.6 after 40% has elapsed. With no
     * animator yet, the ring is set full.
     */
    private void pauseProgressCounterAnimation() {

        float progress = 1f;

        if (progressCounterAnimator != null) {
            progress = 1 - progressCounterAnimator.getAnimatedFraction();
            // The listeners are removed first, because cancel() would otherwise run the end
            // listener registered in startProgressCounterAnimation and send the start-game event
            // while the change is pending.
            progressCounterAnimator.removeAllListeners();
            progressCounterAnimator.cancel();
        }
        progressCounter.setProgress(progress);
    }

    private void hideChangeEnemyButton() {

        YoYo.with(Techniques.SlideOutDown).duration(500).playOn(changeEnemyButton);

    }

    /**
     * Posted on a fresh main-looper handler rather than the activity's handler, so clearResources
     * does not cancel it.
     */
    private void playSearchingTextBoxAnimation() {


        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ObjectAnimator searchTextBoxAnim = ObjectAnimator.ofFloat(searchingContainer, "translationY", -searchingContainer.getHeight(), 0);
            searchTextBoxAnim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    searchingContainer.setVisibility(View.VISIBLE);
                    searchingProgress.postDelayed(() -> searchingProgress.start(), 200);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    YoYo.with(Techniques.BounceInDown).withListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                            // The category is read without a null check, and its name is kept in
                            // questionPackName.
                            Category category = DataBaseManager.getInstance().getCategory(categoryId);
                            questionPackName = category.getName();
                            txtCategoryName.setText(getString(R.string.from_category_label,
                                    category.getName()));

                            txtCategoryIcon.setText(category.getIcon());
                            if (!TextUtils.isEmpty(category.getColor())) {

                                try {
                                    setTextViewBackground(txtCategoryIcon, Color.parseColor("#" + category.getColor()));

                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    txtCategoryIcon.setVisibility(View.GONE);

                                }
                            }

                            categoryNameContainer.setVisibility(View.VISIBLE);

                        }
                    }).duration(500).playOn(categoryNameContainer);
                }
            });

            searchTextBoxAnim.setDuration(350).start();
        }, 500);

    }

    /**
     * Loads avatars for the pins, at most once per screen. Inside the 90 min window and under the
     * reuse limit it uses the cache; otherwise it fetches and starts a new window with the counter
     * at 0.
     */
    private void getRandomPictures() {

        if (isRandomAvatarLoaded || isFinished)
            return;

        isRandomAvatarLoaded = true;
        int limitCount = CacheHelper.getInstance().getRandomAvatarLimitCount(this);
        long cacheTime = CacheHelper.getInstance().getRandomAvatarTime(this);

        if (cacheTime > System.currentTimeMillis() && limitCount <= GET_RANDOM_AVATAR_LIMIT_COUNT) {
            try {
                List<RandomAvatars> cachedPics = CacheHelper.getInstance().getRandomAvatars(this);
                if (cachedPics != null && cachedPics.size() > 0) {
                    loadRandomAvatar(cachedPics);
                    // Only a cached load that actually shows pictures counts toward the reuse
                    // limit; an empty cache falls back to the server without counting.
                    CacheHelper.getInstance().updateRandomAvatarLimitCount(this, limitCount + 1);
                } else
                    getRandomAvatarsFromServer();
            } catch (Exception e) {
                e.printStackTrace();
                getRandomAvatarsFromServer();
            }
        } else {
            getRandomAvatarsFromServer();
            CacheHelper.getInstance().updateRandomAvatarLimitCount(this, 0);
            CacheHelper.getInstance().setRandomAvatarTime(this, System.currentTimeMillis() + RANDOM_AVATAR_CACHE_MILLIS);
        }
    }

    /**
     * Success shows the avatars unless the screen is finishing, and caches the list in both cases.
     * Failure is only logged, so the pins simply stay empty.
     */
    private void getRandomAvatarsFromServer() {
        ServiceHelper.getInstance().getRandomPictures(new Callback<List<RandomAvatars>>() {
            @Override
            public void success(List<RandomAvatars> randomAvatarses, Response response) {
                try {
                    if (!isFinishing())
                        loadRandomAvatar(randomAvatarses);

                    CacheHelper.getInstance().cacheRandomAvatar(SearchUserActivity.this, randomAvatarses);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Logger.d("loading random avatars failed");
            }
        });
    }

    /**
     * Avatar i goes to pin i. Entries beyond the nine pins are skipped, and nothing is shown while
     * the screen is not in the foreground.
     */
    private void loadRandomAvatar(List<RandomAvatars> cachedPics) {

        for (int i = 0; i < cachedPics.size(); i++) {

            try {
                RandomAvatars userPhotos = cachedPics.get(i);

                String url = UserPicture.PREFIX + userPhotos.avatarLink;

                if (imgRandomPhotos.size() - 1 >= i && isActivityAlive) {
                    try {

                        if (!TextUtils.isEmpty(url)) {

                            ImageLoaderHelper.load(this, imgRandomPhotos.get(i), url, 0);
                            randomStroke.get(i).setVisibility(View.VISIBLE);
                            imgRandomPhotos.get(i).setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setHintText() {

        try {
            List<Hint> hints = CacheHelper.getInstance().getHints(this);
            Logger.d(TAG, "show hints");
            if (null != hints && hints.size() > 0) {
                // nextInt(size) picks an index from 0 to size − 1, so any cached hint can be
                // shown.
                int position = new Random().nextInt(hints.size());
                Logger.d(TAG, "show hints, position : " + position + " / " + hints.size());
                txtHint.setText(hints.get(position).getDescription());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts visits and refreshes the cached hints from the server every 20 visits, or whenever
     * none are cached. The counter is reset before the request, so a failed fetch waits for the
     * next cycle.
     */
    private void getHintsFromServer() {

        int hintInterValCounter = PreferenceHandler.getHintUpdateIntervalCount(this);
        List<Hint> hints = CacheHelper.getInstance().getHints(this);

        Logger.d(TAG, "hint interval : " + hintInterValCounter);

        if (hintInterValCounter >= UPDATE_HINT_INTERVAL || hints == null || hints.size() == 0) {
            Logger.d(TAG, "update hints from server");

            PreferenceHandler.setHintUpdateInterval(this, 0);
            ServiceHelper.getInstance().getHints(new Callback<List<Hint>>() {
                @Override
                public void success(List<Hint> hintList, Response response) {
                    try {
                        if (hintList != null && hintList.size() > 0) {
                            Logger.d(TAG, "hints updated successfully");
                            CacheHelper.getInstance().setHints(SearchUserActivity.this, hintList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            hintInterValCounter = hintInterValCounter + 1;
            PreferenceHandler.setHintUpdateInterval(this, hintInterValCounter);

        }
    }

    /**
     * Sets the background of the button with, in our case, icon and category name
     *
     * @param textView The category name target TextView - onto which we want to apply "background"
     * @param color    The color with which we want to "color" the given TextView's background.
     **/
    private void setTextViewBackground(TextView textView, int color) {
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.oval_shape_blue);
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the oval keeps its
        // shape in the category color.
        backgroundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        textView.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Sets the colored background of the category icon container
     *
     * @param view  The target view onto which we want to apply "background"
     * @param color The color with which we want to "color" the given view's background.
     **/
    private void setCategoryIconBg(View view, int color) {
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.seaerch_category_bg);
        // Same tinting as setTextViewBackground, applied to the category badge drawable.
        backgroundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Maps sex 1 to the blue gradient, 2 to the pink one, and any other value to the unknown
     * gradient; it returns the id without setting it.
     */
    private int setProfileBgGradiant(int sex) {
        int id;
        switch (sex) {
            case 1:
                id = R.drawable.gradient_blue;
                break;
            case 2:
                id = R.drawable.gradient_pink;
                break;
            default:
                id = R.drawable.gradiant_unknown;
        }
        return id;
    }

    /**
     * Receives ImageDownloader progress. Code 120 carries a progress count, and download counts as
     * done when it equals the number of image questions (for example 3 of 3). Code 230 shows an
     * error toast and the retry dialog.
     */
    private class DownloadReceiver extends ResultReceiver {
        private List<Question> questions = new ArrayList<Question>();

        public DownloadReceiver(Handler handler, List<Question> questions) {
            super(handler);
            this.questions = questions;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == 120) {
                int progress = resultData.getInt("progress");
                Logger.d(TAG, "receive image " + progress);
                if (progress == questions.size()) {
                    Logger.d(TAG, "receive complete ");
                    allImagesDownloaded = true;

                }
            }
            // The failure path shows a toast and also the retry dialog, whose retry relaunches the
            // screen.
            if (resultCode == 230) {
                Toast.makeText(SearchUserActivity.this, getString(R.string.error_in_receive_images), Toast.LENGTH_SHORT).show();
                errorInReceivingQuestionsImage();
            }
        }
    }


}
