/*
 * Runs one two-player quiz match of seven rounds against a remote opponent and hands the final
 * scores to the result screen. onCreate reads the intent extras, attaches a socket listener and
 * builds the views, then a splash leads into a start monitor that waits for the opponent. Each
 * round then runs nextRound, showQuestion, the staged choice animations, the timer, and then
 * either choiceSelected or onRoundTimedOut. Encoded score strings, lock flags and readiness flags
 * are shared across these steps. Socket callbacks and several polling Runnables on one main-thread
 * Handler set those flags and decide between win, loss and waiting, and finishGame or finish ends
 * every path.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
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
import ir.pellavo.anim.JumperAnimation;
import ir.pellavo.anim.RoundTimerAnimation;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.event.UserIsPlaying;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.InviteToPlayHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.websocket.CancelGame;
import ir.pellavo.model.websocket.GameEventFlag;
import ir.pellavo.model.websocket.UserAlive;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.service.gamesocket.GameSocketService;
import ir.pellavo.service.gamesocket.SocketListener;
import ir.pellavo.service.gamesocket.SocketListenerAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.dialogs.PlayInviteDialogFragment;
import ir.pellavo.ui.customui.dialogs.TimerDialogFragment;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.PurchaseHandler;
import ir.pellavo.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GameActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Encoded coin costs, turned into numbers only through EncodeUtils.decodeNumber for display
     * and comparison, and passed as they are to addUserCoin. They are static and not final because
     * onCreate may replace the help costs with values stored in preferences, and that replacement
     * then remains for later instances in the same process.
     */
    public static String KORI_COIN_COST = "jFgA#Gwle";
    public static String HELP_COIN_COST = "cPDM#Gwle";
    public static String HELP_TIME_COIN_COST = "DSfq#Aerh";

    /**
     * Encoded counterpart of the round length, decoded in showRightAnswer to measure how long the
     * user took; HELP_ADD_TIME is decoded and multiplied by 1000 to give the extra milliseconds
     * added by the time help.
     */
    public static final String ROUND_TIME_ENCODE = "wFyP#Gwle";
    public static final String HELP_ADD_TIME = "jFgA";


    /**
     * Shared duration for the intro slide and fade animations; the timer container and texts start
     * at half of it, that is 600 ms.
     */
    public static final int START_ANIM_DURATION = 1200;
    private static final float VOLUME_FLOAT = 0.8f;

    public static final float DEFAULT_VOLUME = 1f;
    public static final float BACKGORUND_SOUND_VOLUME = 0.5f;
    public static final float BACKGORUND_SOUND_VOLUME_LOW = 0.3f;
    /**
     * Index of the seventh and last question (indices run 0 to 6); getScore doubles the score when
     * currentQuestionIdx equals it.
     */
    private static final int MAX_QUESTION_INDEX = 6;
    /**
     * Round length in milliseconds given to each new RoundTimerAnimation, also sent as the time
     * when the round times out with no choice.
     */
    public static final int ROUND_TIME = 10 * 1000;
    private static final int QUESTION_ANIMATION_OFFSET = 10;
    private static final int QUESTION_ANIMATION_DURATION = 240;
    private static final int CHOOSE_ANIMATION_DURATION = 500;
    /**
     * Delay before the first choice fades in; with four choices at 500 ms each the timer starts
     * about 1250 + 4 * 500 = 3250 ms after showQuestion.
     */
    private static final int CHOOSE_ANIMATION_OFFSET = 1250;
    private static final int SHOW_SPLASH_FADEIN_TIME = 10;
    private static final int SHOW_SPLASH_STOP_TIME = 2000;
    private static final int SHOW_SPLASH_FADEOUT_TIME = 80;
    /**
     * Used both as the delay before resetRound clears the board and as the splash offset for every
     * round after the first, so the board is cleared before the next question is drawn.
     */
    private static final int RESET_ROUND_DELAY = 2500;
    /**
     * Intent extra keys written by createIntent and read back in extractIntentValue; the category
     * key is public so other screens can use it.
     */
    private static final String EXTRA_QUESTIONS = "questionList";
    private static final String EXTRA_ENEMY_INFO = "enemyInfo";
    private static final String EXTRA_START_ROUND_RECIEVED = "startRoundReceived";
    public static final String EXTRA_CATEGORY_ID = "categoryId";
    /**
     * Match log values passed to finishGame and forwarded to the result screen to say how the
     * match was forced to end.
     */
    public static final String FORCE_LOOSE = "forceLoose";
    public static final String FORCE_LOOSE_DECREASE = "forceLooseDecrease";
    public static final String FORCE_WIN = "forceWin";
    private static final int SHOW_SPLASH_OFFSET_TIME = 2500;
    private static final int SUMSCORE_DURATION = 2000;

    /**
     * Help type codes sent to the opponent through sendUseHelpRequest and switched on in
     * onUseHelp.
     */
    public static final String HELP_TYPE_REGULAR = "typeRegular";
    public static final String HELP_TYPE_TIME = "typeTime";

    /**
     * Voice codes sent with the kori request; getKoriText and getInfintiyId pick the dokhtarune
     * resources for WOMEN_VOICE and the pesarune resources for anything else.
     */
    private final int MEN_VOICE = 123;
    private final int WOMEN_VOICE = 124;
    /**
     * 50 s grace period after a disconnect or connection loss, and the countdown given to the
     * connection-lost banner.
     */
    private final int CONNECTION_LOST_TIMEOUT = 50000;
    /**
     * Both wait monitors give up once 30 s have passed since waitTimeStamp; the wait dialog
     * appears after 15 s, and the exit dialog and the forced-finish dialogs close after 15 s and
     * 10 s.
     */
    private final int ROUND_WAIT_TIMEOUT = 30000;
    private final int ROUND_WAIT_DIALOG_DELAY = 15000;
    private final int EXIT_DIALOG_TIMEOUT = 15000;
    private final int FINISH_DIALOG_TIMEOUT = 10000;
    /**
     * Poll interval of the start monitor; the other two monitors use a literal 200 ms.
     */
    private final long START_ROUND_MONITOR_INTERVAL = 200L;
    private final String TAG = GameActivity.class.getSimpleName();
    private RelativeLayout rootLayout;
    private TextView userSumScoreView;
    private TextView userAddScoreView;
    private TextView enemySumScoreView;
    private TextView enemyAddScoreView;
    private TextView questionView;
    private TextView questionSenderView;
    private List<Question> questions;
    private ImageView questionImage;
    private TextView chooseView0;
    private TextView chooseView1;
    private TextView chooseView2;
    private TextView chooseView3;
    private TextView userChoice0Triangle;
    private TextView userChoice1Triangle;
    private TextView userChoice2Triangle;
    private TextView userChoice3Triangle;
    private TextView enemyChoice0Triangle;
    private TextView enemyChoice1Triangle;
    private TextView enemyChoice2Triangle;
    private TextView enemyChoice3Triangle;
    private FrameLayout userJumperLayout;
    private FrameLayout enemyJumperLayout;
    private View userJumperBack;
    private View userJumperJump;
    private View userJumperScore;
    private View userJumperError;
    private View enemyJumperBack;
    private View enemyJumperJump;
    private View enemyJumperScore;
    private View enemyJumperError;
    private PicHolder userPic;
    private PicHolder enemyPic;
    private TextView userNameView;
    private TextView enemyNameView;
    private View choicesLayout;
    private RelativeLayout imageQuestionContainer;
    private LinearLayout textQuestionContainer;
    private RelativeLayout timerContainer;
    private MagicProgressCircle timerProgress;
    private MagicProgressCircle secondTimer;
    private MagicProgressCircle thirdTimer;
    private TextView timerText;
    private RoundTimerAnimation progressAnimation;
    private View helpLayout;
    private View timeHelpLayout;
    private View koriLayout;
    private View lockView;
    private AppCompatImageView helpLayoutBtn;
    private AppCompatImageView timeHelpLayoutBtn;
    private AppCompatImageView koriLayoutBtn;
    private View helpIcon;
    private View timeHelpIcon;
    private View koriIcon;
    private TextView helpCoinCount;
    private TextView timeHelpCoinCount;
    private TextView koriCoinCount;
    private TextView splashText;
    private ir.pellavo.model.db.Profile profile;
    /**
     * Per-choice lock flags: true once a choice has a final look for this round (green right
     * answer, red wrong pick, or removed by help). hideButtons leaves locked choices alone and
     * showEnemyAnswer only adds a triangle to them; resetRound clears all four.
     */
    private boolean btn0Lock;
    private boolean btn1Lock;
    private boolean btn2Lock;
    private boolean btn3Lock;
    /**
     * Connection state flags set by socket callbacks; the 50 s runnables read them to choose
     * between a loss and a win.
     */
    private boolean iAmOnline;
    private boolean enemyIsOnline;
    private Category category;
    private LinearLayout connectionLostBanner;
    private TextView connectionLostDescription;
    private ProgressView connectionLostCounterProgress;
    private UserSerializer enemyInfo;
    private boolean iWasOffline;
    private TextView enemyKoriText;
    private RelativeLayout enemyKoriTextContainer;
    private View enemyVersusIconContainer;
    private View enemyBlackCircle;
    private View enemyBlackCircleDark;
    private View enemyRedCircle;
    private TextView enemySpeakerIcon;
    private RelativeLayout userKoriTextContainer;
    private View userVersusIconContainer;
    private View userBlackCircle;
    private View userBlackCircleDark;
    private View userRedCircle;
    private TextView userSpeakerIcon;
    private TextView userKoriText;
    private int categoryId;
    /**
     * Raw resource ids passed to MediaHelper; backgroundSound is also the key for pausing,
     * resuming and changing volume.
     */
    private int backgroundSound = R.raw.match_background_sound;
    private int rightAnswerSound = R.raw.rightanswer_sound;
    private int clockSound = R.raw.clock_sound;
    public boolean isSmallPhone;
    /**
     * Encoded running sum of the time the user spent per round; finishGame divides it by 7 to get
     * an average.
     */
    private String userSumGuessTime = EncodeUtils.getZero();
    private boolean userBackedPressed = false;
    private boolean enemyBackedPressed = false;
    private boolean isTimerDialogShowed = false;
    private boolean isQuitDialogShowed = false;
    private boolean vibrateAllow;
    private Vibrator vibrator;
    /**
     * One encoded score per round index 0 to 6; the opponent array is written only when
     * isValidRoundIndex accepts the index received from the socket.
     */
    private String[] userRoundScore = new String[7];
    private String[] enemyRoundScore = new String[7];
    /**
     * Cache file paths of the per-round screenshots, passed to the result screen as an array.
     */
    private List<String> screenShotPaths = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so every posted Runnable here, including the
     * polling monitors, runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Runnables posted through the local postDelayed helper, kept so finish can remove them; a
     * Runnable is added once even if posted many times.
     */
    private List<Runnable> runnables = new ArrayList<>();
    private List<ValueAnimator> infiniteAnimations = new ArrayList<>();
    /**
     * Set by a startRound flag or any ping from the opponent; the start monitor begins round one
     * once this or startRoundReceivedFromSearchActivity is true.
     */
    private boolean enemyIsReady;
    private boolean startRoundBannerShowed;
    private CharSequence userLastChoice;
    /**
     * Duration of the last kori sound started, read from MediaHelper and used as the length of the
     * pulsing circle animation.
     */
    private int INFINITY_DURATION;
    /**
     * Lets changeTextAnimation bounce the help buttons only once per round; afterChooseAnimWork
     * sets it back to true.
     */
    private boolean midTimeFlag = true;
    /**
     * Encoded total scores; the opponent total is replaced by the sum the opponent sends, while
     * this user's total is built up in setUserAnswerCorrect.
     */
    private String userSumScore;
    private String enemySumScore;
    /**
     * Index of the question on screen, -1 before the first round; nextRound raises it, and the
     * value 7 means the match is over.
     */
    private int currentQuestionIdx;
    /**
     * True when the opponent's start flag already arrived before this screen opened, which lets
     * the start monitor begin at once.
     */
    private boolean startRoundReceivedFromSearchActivity;
    /**
     * Index of the choice whose fade-in is running in the showChooseViews chain.
     */
    int chooseAnimCounter = 0;
    /**
     * Set by finishGame to the opposite of userBackedPressed; finish and onDestroy use it to
     * record whether the last game was broken.
     */
    private boolean IFinishedGameSuccessfully;
    private boolean enemyWaitedTooLong;
    /**
     * Keeps the wait dialog to one showing; cleared only when the start monitor begins the first
     * round.
     */
    private boolean startRoundDialogShowed;
    private DialogFragment waitDialog;
    private DialogFragment exitDialog;
    /**
     * Start time of the running wait monitor; each monitor resets it when it starts.
     */
    private long waitTimeStamp;
    private DialogFragment dialog;
    private boolean enemyFinishedGameSuccessfully;
    /**
     * Round handshake flags: nextRound clears both, sending a choice sets the first, and the
     * opponent's choice sets the second and stores its text in enemyChoice.
     */
    private boolean userChoiceSent;
    private boolean enemyChoiceReceived;
    private CharSequence enemyChoice;
    private boolean isReconnected;
    /**
     * True once a wait monitor has given up and a new opponent search begins; finish then skips
     * the socket disconnect and onDestroy skips the cancel request.
     */
    private boolean retryingSearchUser;
    /**
     * Gates the timer callbacks: only while true does the timer ending call onRoundTimedOut and
     * pause the clock sound, so an answered or reset round never times out.
     */
    private boolean progressAnimationEnabled;
    /**
     * Dialog reported lost through EventBus and held until it can be shown again; while set, the
     * connection-loss paths finish the match at once if the screen is resumed.
     */
    private DialogLostEvent dialogLostEvent;
    /**
     * Guards the coin requests so only one is in flight; each callback clears it before anything
     * else.
     */
    private boolean isCallingServer;
    private boolean isResumed;

    /**
     * Fills the given intent with the question list, opponent info, category id and early start
     * flag and points it at this activity, returning the same intent object.
     */
    public static Intent createIntent(Context context, Intent intent, int categoryId, RandomQuestions questionList, UserSerializer enemyInfo, boolean startRoundReceived) {
        intent.putExtra(EXTRA_QUESTIONS, questionList);
        intent.putExtra(EXTRA_ENEMY_INFO, enemyInfo);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_START_ROUND_RECIEVED, startRoundReceived);
        intent.setClass(context, GameActivity.class);
        return intent;
    }

    /**
     * Order matters here: the window feature must be requested before setContentView, and the
     * intent extras are read before anything uses questions or enemyInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // no title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        extractIntentValue();
        // A saved state means the system rebuilt this screen after killing it; the match cannot go
        // on, so the user is marked as having left and the game is finished as a loss before any
        // view is built.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
            Logger.d(TAG, "activity was destroyed & recreated due to low memory. finishing Game...");
            Toaster.toast(this, R.string.you_left_the_game_start_again);
            userBackedPressed = true;
            finishGame(FORCE_LOOSE);

            return;
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        setContentView(R.layout.activity_game);
        // Keep Awake
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventBus.getDefault().register(this);

        isSmallPhone = ViewUtils.isSmallPhone(this);

        profile = (DataBaseManager.getInstance().getProfile());

        // Costs stored in preferences replace the default encoded costs when they are not empty;
        // initView shows them, so this must run before it.
        try {
            if (!TextUtils.isEmpty(PreferenceHandler.getHelpCoinCount(this))) {
                HELP_COIN_COST = PreferenceHandler.getHelpCoinCount(this);
            }

            if (!TextUtils.isEmpty(PreferenceHandler.getTimeHelpCoinCount(this))) {
                HELP_TIME_COIN_COST = PreferenceHandler.getTimeHelpCoinCount(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The socket listener is attached and the pinger started before the views exist, so
        // callbacks that come early only set flags that the monitors read later.
        bindToWebSocket();
        getSettings();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // initView runs before resetGame, so currentQuestionIdx still has its default 0 here and
        // prepareChoicesLayout picks the layout for the first question; resetGame then sets it to
        // -1.
        initView();
        resetGame();
        startMatch();

        if (GeneralHelper.isJellyBean() || GeneralHelper.isKitKat()) {
            ViewUtils.HideSystemUiOnVisibilityChange(this);
        }

        // Clears the stored result-updated status for the match that starts now.
        PreferenceHandler.setResultUpdatedStatus(this, false);

    }

    /**
     * get game settings
     */
    public void getSettings() {
        //------- get vibrate allow status -------
        vibrateAllow = PreferenceHandler.isVibrateAllowed(this);
    }

    /**
     * Reads opponent, questions, category and the early start flag from the extras; any failure,
     * such as missing extras, sends the user back to the main screen with category 0.
     */
    private void extractIntentValue() {
        try {
            Bundle bundle = getIntent().getExtras();
            enemyInfo = (UserSerializer) bundle.getSerializable(EXTRA_ENEMY_INFO);
            questions = ((RandomQuestions) bundle.getSerializable(EXTRA_QUESTIONS)).getQuestionList();
            categoryId = bundle.getInt(EXTRA_CATEGORY_ID, 0);
            category = DataBaseManager.getInstance().getCategory(categoryId);
            startRoundReceivedFromSearchActivity = getIntent().getBooleanExtra(EXTRA_START_ROUND_RECIEVED, false);
        } catch (Exception e) {
            e.printStackTrace();
            finishAndBackToMain(0);
        }
    }

    /**
     * The listener is set on GameSocketService statically, so this activity receives every game
     * event until another listener replaces it; failures are only logged.
     */
    private void bindToWebSocket() {
        Logger.d("Match2player", " bindToWebSocket method called");
        try {
            GameSocketService.setSocketListener(socketListener);
            GameSocketService.getInstance().setReconnectEnabled(true);
            startPinger();
        } catch (Exception e) {
            Logger.d(TAG, "bind to websocket failed");
            e.printStackTrace();
        }
    }

    /**
     * initial view
     */
    private void initView() {

        // Background music starts as soon as the views are built and loops; the media calls
        // further down change its volume or pause it by this same id.
        MediaHelper.getInstance().playMusic(backgroundSound, true);

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        lockView = findViewById(R.id.match_freezeView);

        // set view
        userSumScoreView = (TextView) findViewById(R.id.matchActivity_userSumScore);
        userAddScoreView = (TextView) findViewById(R.id.matchActivity_userAddScore);
        enemySumScoreView = (TextView) findViewById(R.id.matchActivity_enemySumScore);
        enemyAddScoreView = (TextView) findViewById(R.id.matchActivity_enemyAddScore);
        questionView = (TextView) findViewById(R.id.matchActivity_question);
        questionSenderView = (TextView) findViewById(R.id.matchActivity_question_sender);
        helpLayout = findViewById(R.id.matchActivity_help_Layout);
        timeHelpLayout = findViewById(R.id.matchActivity_time_help_Layout);
        koriLayout = findViewById(R.id.matchActivity_kori_Layout);
        helpLayoutBtn = (AppCompatImageView) findViewById(R.id.regular_help_btn);
        timeHelpLayoutBtn = (AppCompatImageView) findViewById(R.id.time_help_btn);
        koriLayoutBtn = (AppCompatImageView) findViewById(R.id.kori_help_btn);
        helpIcon = findViewById(R.id.regular_help_disable);
        timeHelpIcon = findViewById(R.id.time_help_disable);
        koriIcon = findViewById(R.id.kori_help_disable);
        helpCoinCount = (TextView) findViewById(R.id.help_coin_count);
        // The encoded costs are decoded and shown in Persian digits inside the coin_count string.
        helpCoinCount.setText(getString(R.string.coin_count, FontUtils.toPersianNumber(EncodeUtils.decodeNumber(HELP_COIN_COST))));
        timeHelpCoinCount = (TextView) findViewById(R.id.time_help_coin_count);
        timeHelpCoinCount.setText(getString(R.string.coin_count, FontUtils.toPersianNumber(EncodeUtils.decodeNumber(HELP_TIME_COIN_COST))));
        koriCoinCount = (TextView) findViewById(R.id.kori_coin_count);

        // A registered user whose golden package end time is still after now sees a package label
        // instead of a kori price, matching the free path in playKoriForOtherUser.
        if (!profile.isGuest() && profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0) {
            koriCoinCount.setText(getString(R.string.kori_special_package));
        } else {
            koriCoinCount.setText(getString(R.string.coin_count, FontUtils.toPersianNumber(EncodeUtils.decodeNumber(KORI_COIN_COST))));
        }

        setSmallPhoneSize();

        userPic = (PicHolder) findViewById(R.id.matchActivity_userImage);
        enemyPic = (PicHolder) findViewById(R.id.matchActivity_enemyImage);
        userNameView = (TextView) findViewById(R.id.matchActivity_userName);
        enemyNameView = (TextView) findViewById(R.id.matchActivity_enemyName);

        // The choice layout is inflated apart from the rest and added to the root with the layout
        // params of the placeholder container, so it takes the placeholder's position.
        choicesLayout = getLayoutInflater().inflate(R.layout.component_text_choices, null);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.matchActivity_choiceContainer).getLayoutParams();
        rootLayout.addView(choicesLayout, layoutParams);
        imageQuestionContainer = (RelativeLayout) findViewById(R.id.matchActivity_withImage_container);
        textQuestionContainer = (LinearLayout) findViewById(R.id.matchActivity_onlyText_container);
        prepareChoicesLayout();
        timerContainer = (RelativeLayout) findViewById(R.id.matchActivity_timer_container);
        timerProgress = (MagicProgressCircle) findViewById(R.id.matchActivity_total_progressWheel);
        secondTimer = (MagicProgressCircle) findViewById(R.id.matchActivity_second_progressWheel);
        thirdTimer = (MagicProgressCircle) findViewById(R.id.matchActivity_third_progressWheel);
        timerText = (TextView) findViewById(R.id.matchActivity_timer_text);
        splashText = (TextView) findViewById(R.id.matchActivity_splashText);

        splashText.setVisibility(View.GONE);
        timerContainer.setVisibility(View.INVISIBLE);
        userSumScoreView.setVisibility(View.INVISIBLE);
        // Choices and help buttons stay disabled until afterChooseAnimWork, so nothing can be
        // tapped before the round timer runs.
        chooseView0.setEnabled(false);
        chooseView1.setEnabled(false);
        chooseView2.setEnabled(false);
        chooseView3.setEnabled(false);
        helpLayout.setEnabled(false);
        timeHelpLayout.setEnabled(false);
        helpLayoutBtn.setEnabled(false);
        timeHelpLayoutBtn.setEnabled(false);

        // Each help button and its layout share one handler: the click animation plays on the
        // layout and then runs the action.
        helpLayout.setOnClickListener(v -> AnimationHelper.clickAnimation(helpLayout, this::regularHelpUser));
        helpLayoutBtn.setOnClickListener(v -> AnimationHelper.clickAnimation(helpLayout, this::regularHelpUser));

        timeHelpLayout.setOnClickListener(v -> AnimationHelper.clickAnimation(timeHelpLayout, this::timeHelpUser));
        timeHelpLayoutBtn.setOnClickListener(v -> AnimationHelper.clickAnimation(timeHelpLayout, this::timeHelpUser));

        koriLayout.setOnClickListener(v -> AnimationHelper.clickAnimation(koriLayout, this::playKoriForOtherUser));
        koriLayoutBtn.setOnClickListener(v -> AnimationHelper.clickAnimation(koriLayout, this::playKoriForOtherUser));

        userJumperLayout = (FrameLayout) findViewById(R.id.user_jumperBarContainer);
        userJumperLayout.setVisibility(View.INVISIBLE);
        userJumperBack = findViewById(R.id.user_jumperBarBack);
        userJumperJump = findViewById(R.id.user_jumperBarJump);
        userJumperScore = findViewById(R.id.user_jumperBarScore);
        userJumperError = findViewById(R.id.user_jumperBarError);

        enemyJumperLayout = (FrameLayout) findViewById(R.id.enemy_jumperBarContainer);
        enemyJumperLayout.setVisibility(View.INVISIBLE);
        enemyJumperBack = findViewById(R.id.enemy_jumperBarBack);
        enemyJumperJump = findViewById(R.id.enemy_jumperBarJump);
        enemyJumperScore = findViewById(R.id.enemy_jumperBarScore);
        enemyJumperError = findViewById(R.id.enemy_jumperBarError);

        userPic.setBackground(R.drawable.round_white);
        enemyPic.setBackground(R.drawable.round_white);

        // load images
        Profile user = DataBaseManager.getInstance().getProfile();
        ImageLoaderHelper.load(this, userPic, user.avatarLink, user.getSex());
        userNameView.setText(user.getDisplayName());

        // Reads the opponent again from the extras; initView uses it right away for the picture
        // and name.
        enemyInfo = (UserSerializer) getIntent().getExtras().getSerializable(EXTRA_ENEMY_INFO);

        ImageLoaderHelper.load(this, enemyPic, enemyInfo.getAvatarLink(), enemyInfo.getSex());
        enemyNameView.setText(enemyInfo.getDisplayName());
        // ----- lock all view -----
        lockMatchView();

        connectionLostBanner = (LinearLayout) findViewById(R.id.connectionLostBannerContainer);
        connectionLostDescription = (TextView) findViewById(R.id.connectionLostDescription);
        connectionLostCounterProgress = (ProgressView) findViewById(R.id.connectionLostCounterProgress);
        // The banner's progress indicator is started once here; showConnectionLostBanner starts it
        // again each time the banner is shown.
        connectionLostCounterProgress.start();
        enemyKoriTextContainer = (RelativeLayout) findViewById(R.id.koriTextContainer);
        enemyVersusIconContainer = findViewById(R.id.game_kalkal_container);
        enemyBlackCircle = findViewById(R.id.game_kalkal_back_circle);
        enemyBlackCircleDark = findViewById(R.id.game_kalkal_back_circle_dark);
        enemyRedCircle = findViewById(R.id.game_kalkal_red_circle);
        enemySpeakerIcon = (TextView) findViewById(R.id.game_kalkal_speaker);
        enemyKoriText = (TextView) findViewById(R.id.koriText);
        userKoriTextContainer = (RelativeLayout) findViewById(R.id.userKoriTextContainer);
        userVersusIconContainer = findViewById(R.id.user_kalkal_container);
        userBlackCircle = findViewById(R.id.user_kalkal_back_circle);
        userBlackCircleDark = findViewById(R.id.user_kalkal_back_circle_dark);
        userRedCircle = findViewById(R.id.user_kalkal_red_circle);
        userSpeakerIcon = (TextView) findViewById(R.id.user_kalkal_speaker);
        userKoriText = (TextView) findViewById(R.id.userKoriText);
    }

    /**
     * On small screens the help labels drop to 11 dip and the coin counts to 9 dip.
     */
    private void setSmallPhoneSize() {
        if (ViewUtils.isSmallPhone(this)) {
            ((TextView) findViewById(R.id.regular_help_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            ((TextView) findViewById(R.id.time_help_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            helpCoinCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            timeHelpCoinCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            koriCoinCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        }
    }

    /**
     * Binds the choice fields to either the image-mode or the text-mode views; afterwards every
     * other method reaches the current mode's views through the same chooseView and triangle
     * fields.
     */
    private void prepareChoicesLayout() {
        Logger.d("load choose layout again");
        if (isCurrentQuestionImage()) {
            loadImageContainer();
        } else {
            loadTextContainer();
        }
    }

    /**
     * The question image is looked up inside the inflated choice layout, while the buttons and
     * triangles are looked up in the activity; all four choices are hidden until the fade-in chain
     * shows them.
     */
    private void loadImageContainer() {
        imageQuestionContainer.setVisibility(View.VISIBLE);
        textQuestionContainer.setVisibility(View.INVISIBLE);

        questionImage = (ImageView) choicesLayout.findViewById(R.id.questionImage);
        questionImage.setVisibility(View.INVISIBLE);

        chooseView0 = (TextView) findViewById(R.id.image_chooseBtn_0);
        chooseView1 = (TextView) findViewById(R.id.image_chooseBtn_1);
        chooseView2 = (TextView) findViewById(R.id.image_chooseBtn_2);
        chooseView3 = (TextView) findViewById(R.id.image_chooseBtn_3);

        userChoice0Triangle = (TextView) findViewById(R.id.image_chooseBtn_0_yourChoose);
        userChoice1Triangle = (TextView) findViewById(R.id.image_chooseBtn_1_yourChoose);
        userChoice2Triangle = (TextView) findViewById(R.id.image_chooseBtn_2_yourChoose);
        userChoice3Triangle = (TextView) findViewById(R.id.image_chooseBtn_3_yourChoose);

        enemyChoice0Triangle = (TextView) findViewById(R.id.image_chooseBtn_0_enemyChoose);
        enemyChoice1Triangle = (TextView) findViewById(R.id.image_chooseBtn_1_enemyChoose);
        enemyChoice2Triangle = (TextView) findViewById(R.id.image_chooseBtn_2_enemyChoose);
        enemyChoice3Triangle = (TextView) findViewById(R.id.image_chooseBtn_3_enemyChoose);

        chooseView0.setOnClickListener(this);
        chooseView1.setOnClickListener(this);
        chooseView2.setOnClickListener(this);
        chooseView3.setOnClickListener(this);

        // --- close visibility
        chooseView0.setVisibility(View.INVISIBLE);
        chooseView1.setVisibility(View.INVISIBLE);
        chooseView2.setVisibility(View.INVISIBLE);
        chooseView3.setVisibility(View.INVISIBLE);
    }

    /**
     * Text-mode counterpart of loadImageContainer, with the same listeners and the same hidden
     * starting state.
     */
    private void loadTextContainer() {
        imageQuestionContainer.setVisibility(View.INVISIBLE);
        textQuestionContainer.setVisibility(View.VISIBLE);

        chooseView0 = (TextView) findViewById(R.id.text_chooseBtn_0);
        chooseView1 = (TextView) findViewById(R.id.text_chooseBtn_1);
        chooseView2 = (TextView) findViewById(R.id.text_chooseBtn_2);
        chooseView3 = (TextView) findViewById(R.id.text_chooseBtn_3);

        userChoice0Triangle = (TextView) findViewById(R.id.text_chooseBtn_0_yourChoose);
        userChoice1Triangle = (TextView) findViewById(R.id.text_chooseBtn_1_yourChoose);
        userChoice2Triangle = (TextView) findViewById(R.id.text_chooseBtn_2_yourChoose);
        userChoice3Triangle = (TextView) findViewById(R.id.text_chooseBtn_3_yourChoose);

        enemyChoice0Triangle = (TextView) findViewById(R.id.text_chooseBtn_0_enemyChoose);
        enemyChoice1Triangle = (TextView) findViewById(R.id.text_chooseBtn_1_enemyChoose);
        enemyChoice2Triangle = (TextView) findViewById(R.id.text_chooseBtn_2_enemyChoose);
        enemyChoice3Triangle = (TextView) findViewById(R.id.text_chooseBtn_3_enemyChoose);

        chooseView0.setOnClickListener(this);
        chooseView1.setOnClickListener(this);
        chooseView2.setOnClickListener(this);
        chooseView3.setOnClickListener(this);

        // --- close visibility
        chooseView0.setVisibility(View.INVISIBLE);
        chooseView1.setVisibility(View.INVISIBLE);
        chooseView2.setVisibility(View.INVISIBLE);
        chooseView3.setVisibility(View.INVISIBLE);
    }

    /**
     * start match
     */
    private void startMatch() {
        // set current round in service
        GameSocketService.getInstance().setCurrentGameRound(0);

        // The intro animations and the splash start together; the splash uses next state 0, so
        // when it fades out the start monitor begins waiting for the opponent.
        introAnimations();

        //--------- show match start splash ---------
        showSplash(getString(R.string.match_start), 0, 0, 500, SHOW_SPLASH_STOP_TIME, 500);
    }

    /**
     * reset game
     */
    private void resetGame() {
        // Jump and score bars start at height 0, and the jumpers later add to these heights each
        // round.
        userJumperScore.getLayoutParams().height = 0;
        userJumperJump.getLayoutParams().height = 0;
        enemyJumperScore.getLayoutParams().height = 0;
        enemyJumperJump.getLayoutParams().height = 0;
        userSumGuessTime = EncodeUtils.getZero();
        enemySumScore = EncodeUtils.getZero();
        userSumScore = EncodeUtils.getZero();
        userSumScoreView.setText(FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(userSumScore))));
        enemySumScoreView.setText(FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(enemySumScore))));
        // -1 so the first nextRound call lands on index 0.
        currentQuestionIdx = -1;
        iAmOnline = true;
        enemyIsOnline = true;
        enemyIsReady = false;
        startRoundBannerShowed = false;
    }

    /**
     * Starts the four intro effects together; they differ only in offsets and direction.
     */
    private void introAnimations() {
        jumperSlideAnimation();
        picHolderSlideAnimation();
        roundProgressFadeAnimation();
        textsFadeAnimation();
    }

    /**
     * The two jumper bars slide 50 px inward from opposite sides over START_ANIM_DURATION.
     */
    private void jumperSlideAnimation() {
        Animation animation = new TranslateAnimation(-50f, 0, 0, 0);
        animation.setDuration(START_ANIM_DURATION);
        userJumperLayout.startAnimation(animation);
        userJumperLayout.setVisibility(View.VISIBLE);

        animation = new TranslateAnimation(50f, 0, 0, 0);
        animation.setDuration(START_ANIM_DURATION);
        enemyJumperLayout.startAnimation(animation);
        enemyJumperLayout.setVisibility(View.VISIBLE);

    }

    /**
     * One TranslateAnimation object drives both pictures, so they drop 100 px into place in step.
     */
    private void picHolderSlideAnimation() {
        Animation animation = new TranslateAnimation(0, 0, -100f, 0);
        animation.setDuration(START_ANIM_DURATION);
        userPic.startAnimation(animation);
        userPic.setVisibility(View.VISIBLE);

        enemyPic.startAnimation(animation);
        enemyPic.setVisibility(View.VISIBLE);

    }

    /**
     * The timer container fades in after half the intro duration, and becomes visible when its
     * fade starts.
     */
    private void roundProgressFadeAnimation() {
        handler.postDelayed(() -> {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    timerContainer.setVisibility(View.VISIBLE);
                }
            }).duration(START_ANIM_DURATION).playOn(timerContainer);
        }, START_ANIM_DURATION / 2);
    }

    /**
     * One shared AlphaAnimation with fillAfter fades in scores, help layouts and name labels
     * together after a 600 ms offset.
     */
    private void textsFadeAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setStartOffset(START_ANIM_DURATION / 2);
        animation.setDuration(START_ANIM_DURATION);
        animation.setFillAfter(true);
        userSumScoreView.startAnimation(animation);
        userSumScoreView.setVisibility(View.VISIBLE);

        enemySumScoreView.startAnimation(animation);
        enemySumScoreView.setVisibility(View.VISIBLE);

        helpLayout.startAnimation(animation);
        timeHelpLayout.startAnimation(animation);
        koriLayout.startAnimation(animation);

        findViewById(R.id.matchActivity_userName).startAnimation(animation);
        findViewById(R.id.matchActivity_enemyName).startAnimation(animation);
        findViewById(R.id.matchActivity_userScore).startAnimation(animation);
        findViewById(R.id.matchActivity_enemyScore).startAnimation(animation);
    }

    /**
     * Fades the splash text in after startOffset, then hands nextState and the hold and fade-out
     * times to hideSplash. Example: the match start uses offset 0, 500 ms in, a 2000 ms hold and
     * 500 ms out.
     */
    private void showSplash(String text, int nextState, int startOffset, int durationIn, int stopTime, int durationOut) {
        handler.postDelayed(() -> {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    splashText.setText(text);
                    splashText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    hideSplash(nextState, stopTime, durationOut);
                }
            }).duration(durationIn).playOn(splashText);
        }, startOffset);
    }

    /**
     * After the hold time it fades the splash out; once gone, state 0 starts the opponent wait
     * monitor and state 1 shows the current question.
     */
    private void hideSplash(int nextState, int stopTime, int duration) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        splashText.setVisibility(View.GONE);
                        switch (nextState) {
                            // match start: wait for the opponent
                            case 0: {
                                runStartGameMonitor();
                                break;
                            }
                            // round start
                            case 1: {
                                showQuestion();
                                break;
                            }
                        }
                    }
                }).duration(duration).
                        playOn(splashText);
            }
        }, stopTime);
    }

    /**
     * A new RoundTimerAnimation is built every round with ROUND_TIME. Its first callback pauses
     * the clock sound and its end calls onRoundTimedOut, and both act only while
     * progressAnimationEnabled is true.
     */
    private void showQuestion() {
        progressAnimation = new RoundTimerAnimation(timerProgress, timerText, GameActivity.ROUND_TIME,
                () -> {
                    if (progressAnimationEnabled) {
                        MediaHelper.getInstance().pauseSoundEffect(clockSound);
                    }
                },
                () -> {
                });

        progressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (progressAnimationEnabled) {
                    Logger.w(TAG, "on progress animation end , call onRoundTimedOut");
                    onRoundTimedOut();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Question currentQuestion = getCurrentQuestion();

        // A right-to-left mark is put in front of the title so mixed text is laid out right to
        // left.
        questionView.setText("\u200F" + currentQuestion.getTitle());

        if (!TextUtils.isEmpty(currentQuestion.getSenderName())) {
            questionSenderView.setText(getString(R.string.question_sender, currentQuestion.getSenderName()));
        }
        // The four choice texts come from getShuffledChoices, and later answer checks compare
        // button text with question strings, so the choices must all differ.
        ArrayList<String> shuffledChoices = currentQuestion.getShuffledChoices();

        Logger.d("Set choose buttons texts . . .");
        chooseView0.setText(shuffledChoices.get(0));
        chooseView1.setText(shuffledChoices.get(1));
        chooseView2.setText(shuffledChoices.get(2));
        chooseView3.setText(shuffledChoices.get(3));

        // In image mode the image loads with rounded corners of the list item radius and the
        // choice layout takes the image-mode height.
        if (isCurrentQuestionImage()) {
            int radius = getResources().getDimensionPixelSize(R.dimen.app_listItem_radius);
            ImageLoaderHelper.configureCacheableImage(this, questionImage, getCurrentQuestion().getNormalImage(), R.drawable.default_question_image, null, radius);
            // edit choice layout size for image mode
            choicesLayout.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.choose_layout_height_imageMode);
        }

        GameActivity.this.questionViewAnimate();
        chooseViewAnimate();
    }

    /**
     * Bounces each help button that is still enabled, once per round, because midTimeFlag is
     * cleared after the first call.
     */
    public void changeTextAnimation() {
        if (midTimeFlag) {
            if (helpLayout.isEnabled()) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                }).duration(500).playOn(helpLayoutBtn);
            }
            if (timeHelpLayout.isEnabled()) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                }).duration(500).playOn(timeHelpLayoutBtn);
            }
            midTimeFlag = false;
        }
    }

    // seven rounds, the last one counting double
    private int getMaxMatchPoint() {
        // Example: a category score of 10 gives 8 * 10 = 80, the ceiling used both for bar growth
        // and for the check in finishGame.
        return 8 * category.getCategoryScore();
    }

    /**
     * Fades the question in over 240 ms after 10 ms. On start it also fades in the sender line if
     * it has text, and on end it fades in the question image in image mode.
     */
    @SuppressWarnings("deprecation")
    private void questionViewAnimate() {
        Animation animation;
        animation = new AlphaAnimation(0, 1);
        animation.setStartOffset(QUESTION_ANIMATION_OFFSET);
        animation.setDuration(QUESTION_ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    if (!TextUtils.isEmpty(questionSenderView.getText().toString())) {
                        YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                questionSenderView.setVisibility(View.VISIBLE);
                            }
                        }).duration(500).playOn(questionSenderView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // ----- show image -----
                if (isCurrentQuestionImage()) {
                    YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            questionImage.setVisibility(View.VISIBLE);
                        }
                    }).duration(500).playOn(questionImage);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        questionView.startAnimation(animation);
    }

    /**
     * After 1250 ms it starts the choice fade-in chain at the first view.
     */
    @SuppressWarnings("deprecation")
    private void chooseViewAnimate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chooseAnimCounter = 0;
                showChooseViews(getChooseViews().get(chooseAnimCounter), false);
            }
        }, CHOOSE_ANIMATION_OFFSET);
    }

    /**
     * Fades one choice in and chains to the next on end; lastView becomes true when the counter
     * reaches the list end. With four views the calls pass false, false, false, true, and the last
     * call starts the timer.
     */
    private void showChooseViews(View view, boolean lastView) {
        YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setEnabled(false);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (lastView)
                    GameActivity.this.afterChooseAnimWork();
                else {
                    chooseAnimCounter++;
                    List<View> chooseViews = getChooseViews();
                    showChooseViews(chooseViews.get(chooseAnimCounter), chooseViews.size() == chooseAnimCounter + 1);
                }
            }
        }).duration(CHOOSE_ANIMATION_DURATION).playOn(view);
    }

    /**
     * Builds a fresh list of the four current choice fields each call, so it always reflects the
     * last prepareChoicesLayout.
     */
    private List<View> getChooseViews() {
        List<View> views = new ArrayList<>();
        views.add(chooseView0);
        views.add(chooseView1);
        views.add(chooseView2);
        views.add(chooseView3);
        return views;
    }

    /**
     * Runs once all choices are visible: starts the timer, enables it to time out, and enables
     * choices, help and kori buttons. The kori button stays usable only until disableKoriButton
     * replaces its click handlers.
     */
    private void afterChooseAnimWork() {
        timerProgress.startAnimation(progressAnimation);
        progressAnimationEnabled = true;
        unlockButtons();
        helpLayout.setEnabled(true);
        helpLayoutBtn.setEnabled(true);
        timeHelpLayout.setEnabled(true);
        timeHelpLayoutBtn.setEnabled(true);
        koriLayout.setEnabled(true);
        koriLayoutBtn.setEnabled(true);
        midTimeFlag = true;
    }

    /**
     * Asks the server to charge HELP_COIN_COST. Only a success whose coin field is a Double
     * updates the stored coins, plays the pay sound and removes two choices. A failure shows one
     * of two toasts depending on whether the server answered that payment is required.
     */
    private void regularHelpUser() {
        if (isCallingServer) {
            Toaster.toast(this, getString(R.string.please_be_patient));
            return;
        }
        isCallingServer = true;
        ServiceHelper.getInstance().addUserCoin(HELP_COIN_COST, false, new Callback<CoinResponse>() {
            @Override
            public void success(CoinResponse coinResponse, Response response) {
                isCallingServer = false;
                // Any other coin type in a success response is ignored, so no help is given and no
                // coins are stored.
                if (coinResponse.coin instanceof Double) {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.getCoinAndHelpUser), Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse), coinResponse.getTimedCoin());
                        MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                        removeChoiceButton();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isCallingServer = false;
                // ----- if server not confirm coin pin -----
                if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.getCoinAfterGame));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ----- network error -----
                } else {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same charging flow as regularHelpUser but with HELP_TIME_COIN_COST; on success it tells the
     * opponent and then lengthens this user's timer.
     */
    private void timeHelpUser() {
        if (isCallingServer) {
            Toaster.toast(this, getString(R.string.please_be_patient));
            return;
        }
        isCallingServer = true;
        ServiceHelper.getInstance().addUserCoin(HELP_TIME_COIN_COST, false, new Callback<CoinResponse>() {
            @Override
            public void success(CoinResponse coinResponse, Response response) {
                isCallingServer = false;
                if (coinResponse.coin instanceof Double) {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.getCoinAndTime, FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(HELP_ADD_TIME)))), Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse), coinResponse.getTimedCoin());
                        MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                        // The opponent is told first; addUserTime then lengthens the running timer
                        // and greys out the time help button.
                        sendUseTimeHelp();
                        addUserTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isCallingServer = false;
                // ----- if server not confirm coin pin -----
                if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.getCoinAfterGame));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ----- network error -----
                } else {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Three paths decide how the kori is paid for. A guest pays from locally stored guest coins
     * when the balance is at least the decoded cost. An active golden package sends the kori
     * without charge. Any other user pays through the server like the helps.
     */
    private void playKoriForOtherUser() {
        // The guest branch decreases the local guest balance and plays the pay sound, then returns
        // in either case.
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            if (PreferenceHandler.getGuestCoin(this) >= EncodeUtils.decodeNumber(KORI_COIN_COST)) {
                try {
                    Toaster.toast(this, getString(R.string.getCoinAndPlayKori), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PreferenceHandler.decreaseGuestCoin(this, KORI_COIN_COST);
                MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
            } else {
                Toaster.toast(this, getString(R.string.getCoinAfterGame));
            }
            return;
        }
        // Registered users with package time left skip the server call and the isCallingServer
        // guard.
        if (profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0) {
            Toaster.toast(this, getString(R.string.getCoinAndPlayKori), Toast.LENGTH_LONG);
            sendPlayKoriEvent();
            return;
        }
        if (isCallingServer) {
            Toaster.toast(this, getString(R.string.please_be_patient));
            return;
        }
        isCallingServer = true;
        ServiceHelper.getInstance().addUserCoin(KORI_COIN_COST, false, new Callback<CoinResponse>() {
            @Override
            public void success(CoinResponse coinResponse, Response response) {
                isCallingServer = false;
                if (coinResponse.coin instanceof Double) {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.getCoinAndPlayKori), Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse), coinResponse.getTimedCoin());
                        MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                        sendPlayKoriEvent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isCallingServer = false;
                // ----- if server not confirm coin pin -----
                if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.getCoinAfterGame));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ----- network error -----
                } else {
                    try {
                        Toaster.toast(GameActivity.this, getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Picks a level from 1 to 11 with nextInt(11) + 1 and a voice from the opponent's sex, plays
     * it here, and sends the same level and voice so the opponent plays the same clip. The button
     * is disabled first so it cannot fire twice.
     */
    private void sendPlayKoriEvent() {
        disableKoriButton();
        int level = new Random().nextInt(11) + 1;
        int sex = enemyInfo.getSex() == Profile.SEX_TYPE_FEMALE ? WOMEN_VOICE : MEN_VOICE;
        doUserInfinity(sex, level);
        GameSocketService.getInstance().sendPlayKoriRequest(level, sex);
    }

    /**
     * Plays the opponent's kori on this screen. The picture fades out at once, and after 1000 ms
     * the text, the sound and the pulsing circles appear. Background music is paused here and
     * resumed when the pulse ends.
     */
    private void doEnemyInfinity(int sex, int level) {
        try {
            MediaHelper.getInstance().pauseMusic(backgroundSound);
            handler.postDelayed(() -> {
                try {
                    setEnemyKoriTextAndShow(getKoriText(sex, level));
                    MediaHelper.getInstance().playMusic(getInfintiyId(sex, level), false);
                    INFINITY_DURATION = MediaHelper.getInstance().getMediaDuration();
                    enemyVersusIconContainer.setVisibility(View.VISIBLE);
                    vibrateEnemyBlackCircle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1000);

            // Runs right away, before the delayed block, so the picture is gone by the time the
            // circles appear.
            hideEnemyImageBg();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Same sequence as doEnemyInfinity but on this user's side of the screen.
     */
    private void doUserInfinity(int sex, int level) {
        try {
            MediaHelper.getInstance().pauseMusic(backgroundSound);
            handler.postDelayed(() -> {
                try {
                    setUserKoriTextAndShow(getKoriText(sex, level));
                    MediaHelper.getInstance().playMusic(getInfintiyId(sex, level), false);
                    INFINITY_DURATION = MediaHelper.getInstance().getMediaDuration();
                    userVersusIconContainer.setVisibility(View.VISIBLE);
                    vibrateUserBlackCircle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1000);

            hideUserImageBg();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the opponent picture out over 500 ms; these four helpers wrap every step in try/catch
     * so an animation error never stops the match.
     */
    private void hideEnemyImageBg() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        enemyPic.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(enemyPic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the opponent picture back in once the kori pulse ends.
     */
    private void showEnemyImageBg() {
        try {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        enemyPic.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(enemyPic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * User-side counterpart of hideEnemyImageBg.
     */
    private void hideUserImageBg() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        userPic.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(userPic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * User-side counterpart of showEnemyImageBg.
     */
    private void showUserImageBg() {
        try {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        userPic.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(userPic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps voice and level to a kori caption. For WOMEN_VOICE, levels 2 to 11 have their own
     * string and anything else gives dokhtarune1. For other voices, levels 2 to 11 map to pesarune
     * strings and any other level keeps the starting pesarune1.
     */
    private String getKoriText(int sex, int level) {
        int text = R.string.pesarune1;
        if (sex == WOMEN_VOICE) {
            switch (level) {
                case 2:
                    text = R.string.dokhtarune2;
                    break;
                case 3:
                    text = R.string.dokhtarune3;
                    break;
                case 4:
                    text = R.string.dokhtarune4;
                    break;
                case 5:
                    text = R.string.dokhtarune5;
                    break;
                case 6:
                    text = R.string.dokhtarune6;
                    break;
                case 7:
                    text = R.string.dokhtarune7;
                    break;
                case 8:
                    text = R.string.dokhtarune8;
                    break;
                case 9:
                    text = R.string.dokhtarune9;
                    break;
                case 10:
                    text = R.string.dokhtarune10;
                    break;
                case 11:
                    text = R.string.dokhtarune11;
                    break;
                default:
                    text = R.string.dokhtarune1;
                    break;
            }
        } else {
            switch (level) {
                case 2:
                    text = R.string.pesarune2;
                    break;
                case 3:
                    text = R.string.pesarune3;
                    break;
                case 4:
                    text = R.string.pesarune4;
                    break;
                case 5:
                    text = R.string.pesarune5;
                    break;
                case 6:
                    text = R.string.pesarune6;
                    break;
                case 7:
                    text = R.string.pesarune7;
                    break;
                case 8:
                    text = R.string.pesarune8;
                    break;
                case 9:
                    text = R.string.pesarune9;
                    break;
                case 10:
                    text = R.string.pesarune10;
                    break;
                case 11:
                    text = R.string.pesarune11;
                    break;
            }
        }
        return getString(text);
    }

    /**
     * Pulses three circles by animating scaleX and scaleY through the same 18 keyframes at a
     * linear pace, stretched over INFINITY_DURATION. On end it hides the icon, resumes music,
     * brings back the picture and hides the caption.
     */
    private void vibrateEnemyBlackCircle() {
        AnimatorSet animSetXY = new AnimatorSet();
        ObjectAnimator kalkalBlackAnim = ObjectAnimator.ofFloat(enemyBlackCircle, "scaleX", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f);
        ObjectAnimator kalkalBlackDarkAnim = ObjectAnimator.ofFloat(enemyBlackCircleDark, "scaleX", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f);
        ObjectAnimator kalkalRedAnim = ObjectAnimator.ofFloat(enemyRedCircle, "scaleX", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f);
        animSetXY.playTogether(kalkalBlackAnim,
                ObjectAnimator.ofFloat(enemyBlackCircle, "scaleY", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                        1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f), kalkalBlackDarkAnim,
                ObjectAnimator.ofFloat(enemyBlackCircleDark, "scaleY", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                        1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f), kalkalRedAnim,
                ObjectAnimator.ofFloat(enemyRedCircle, "scaleY", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                        1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f));
        // The duration is whatever MediaHelper reported for the clip that was just started, so the
        // pulse lasts as long as the sound.
        animSetXY.setDuration(Math.round(INFINITY_DURATION));
        animSetXY.setInterpolator(new LinearInterpolator());
        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                enemySpeakerIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                enemyVersusIconContainer.setVisibility(View.INVISIBLE);
                MediaHelper.getInstance().resumeMusic(backgroundSound);
                showEnemyImageBg();
                hideEnemyKoriText();
            }
        });
        animSetXY.start();
    }

    /**
     * User-side pulse; it reads the same shared INFINITY_DURATION, which holds the length of the
     * most recently started clip.
     */
    private void vibrateUserBlackCircle() {
        AnimatorSet animSetXY = new AnimatorSet();
        ObjectAnimator kalkalBlackAnim = ObjectAnimator.ofFloat(userBlackCircle, "scaleX", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f);
        ObjectAnimator kalkalBlackDarkAnim = ObjectAnimator.ofFloat(userBlackCircleDark, "scaleX", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f);
        ObjectAnimator kalkalRedAnim = ObjectAnimator.ofFloat(userRedCircle, "scaleX", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f);
        animSetXY.playTogether(kalkalBlackAnim,
                ObjectAnimator.ofFloat(userBlackCircle, "scaleY", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                        1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f), kalkalBlackDarkAnim,
                ObjectAnimator.ofFloat(userBlackCircleDark, "scaleY", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                        1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f), kalkalRedAnim,
                ObjectAnimator.ofFloat(userRedCircle, "scaleY", 1.1f, 0.8f, 1.2f, 1f, 0.9f,
                        1.1f, 0.9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, 0.9f, 1.1f, 0.9f, 1.1f, 1f));
        animSetXY.setDuration(Math.round(INFINITY_DURATION));
        animSetXY.setInterpolator(new LinearInterpolator());
        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                userSpeakerIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                userVersusIconContainer.setVisibility(View.INVISIBLE);
                MediaHelper.getInstance().resumeMusic(backgroundSound);
                showUserImageBg();
                hideUserKoriText();
            }
        });
        animSetXY.start();
    }

    /**
     * Sets the caption and drops its container in with a 500 ms bounce, making it visible at the
     * start.
     */
    private void setEnemyKoriTextAndShow(String text) {
        try {
            enemyKoriText.setText(text);
            YoYo.with(Techniques.BounceInDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        enemyKoriTextContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(enemyKoriTextContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the opponent caption out and hides the container only when the fade has ended.
     */
    private void hideEnemyKoriText() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        enemyKoriTextContainer.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).
                    playOn(enemyKoriTextContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * User-side counterpart of setEnemyKoriTextAndShow.
     */
    private void setUserKoriTextAndShow(String text) {
        try {
            userKoriText.setText(text);
            YoYo.with(Techniques.BounceInDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        userKoriTextContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(userKoriTextContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * User-side counterpart of hideEnemyKoriText.
     */
    private void hideUserKoriText() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        userKoriTextContainer.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).
                    playOn(userKoriTextContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides and locks each choice whose text equals either of the first two help strings of the
     * question; locking keeps hideButtons and showEnemyAnswer from bringing it back. It then marks
     * the help as used and tells the opponent.
     */
    private void removeChoiceButton() {
        ArrayList<String> helpStrings = getCurrentQuestion().getHelp();
        if (chooseView0.getText().toString().equals(helpStrings.get(0)) || chooseView0.getText().toString().equals(helpStrings.get(1))) {
            chooseView0.setVisibility(View.INVISIBLE);
            btn0Lock = true;
        }
        if (chooseView1.getText().toString().equals(helpStrings.get(0)) || chooseView1.getText().toString().equals(helpStrings.get(1))) {
            chooseView1.setVisibility(View.INVISIBLE);
            btn1Lock = true;
        }
        if (chooseView2.getText().toString().equals(helpStrings.get(0)) || chooseView2.getText().toString().equals(helpStrings.get(1))) {
            chooseView2.setVisibility(View.INVISIBLE);
            btn2Lock = true;
        }
        if (chooseView3.getText().toString().equals(helpStrings.get(0)) || chooseView3.getText().toString().equals(helpStrings.get(1))) {
            chooseView3.setVisibility(View.INVISIBLE);
            btn3Lock = true;
        }
        // Greying out the button here, after a paid success, keeps the help to one use per round;
        // resetRound enables it again.
        helpButtonUsed();
        sendUseRegularHelp();
    }

    /**
     * Sets the running timer to ROUND_TIME plus the decoded HELP_ADD_TIME seconds in milliseconds.
     * It also runs when the opponent uses time help, so the time help button here is greyed out in
     * that case too.
     */
    private void addUserTime() {
        final int addTimeSecond = EncodeUtils.decodeNumber(HELP_ADD_TIME);
        progressAnimation.updateDuration(ROUND_TIME + addTimeSecond * 1000);
        timeHelpButtonUsed();
    }

    /**
     * Used by resetRound to make help available again each round by enabling the button and hiding
     * the disabled icon.
     */
    private void enableHelpButton() {
        helpLayoutBtn.setEnabled(true);
        helpIcon.setVisibility(View.INVISIBLE);
    }

    private void enableTimeHelpButton() {
        timeHelpLayoutBtn.setEnabled(true);
        timeHelpIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Disables layout and button and shows the disabled icon; the time help counterpart below
     * works the same way.
     */
    private void helpButtonUsed() {
        helpLayout.setEnabled(false);
        helpLayoutBtn.setEnabled(false);
        helpIcon.setVisibility(View.VISIBLE);
    }

    private void timeHelpButtonUsed() {
        timeHelpLayout.setEnabled(false);
        timeHelpLayoutBtn.setEnabled(false);
        timeHelpIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Besides disabling, it swaps both click handlers for a toast, and afterChooseAnimWork does
     * not restore them, so kori can be played once per match.
     */
    private void disableKoriButton() {
        koriLayout.setEnabled(false);
        koriLayoutBtn.setEnabled(false);
        koriIcon.setVisibility(View.VISIBLE);
        koriLayoutBtn.setOnClickListener(v -> Toaster.toast(this, getString(R.string.kori_used_once)));
        koriLayout.setOnClickListener(v -> Toaster.toast(this, getString(R.string.kori_used_once)));
    }

    /**
     * Throws when currentQuestionIdx is -1 or past the list; callers such as
     * isCurrentQuestionImage catch this.
     */
    private Question getCurrentQuestion() {
        Logger.d(TAG, "get current question, index is : " + currentQuestionIdx);
        return questions.get(currentQuestionIdx);
    }

    /**
     * True only on index 6, the seventh round, which gets the last-round splash and double score.
     */
    private boolean isLastQuestion() {
        return currentQuestionIdx == MAX_QUESTION_INDEX;
    }

    /**
     * One-based round number for the splash text, for example index 2 shows round 3.
     */
    private int getQuestionNumber() {
        return currentQuestionIdx + 1;
    }

    /**
     * Image mode is chosen when the question has a non-empty image; if the lookup throws, for
     * example with no questions loaded, it falls back to image mode.
     */
    private boolean isCurrentQuestionImage() {
        boolean empty;
        try {
            empty = TextUtils.isEmpty(getCurrentQuestion().getImage());
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return !empty;
    }

    /**
     * Called from the timer end while progressAnimationEnabled is true. It treats the round as a
     * miss: it reveals the right answer, marks the user wrong without a chosen view, and sends an
     * empty choice with the full round time.
     */
    private void onRoundTimedOut() {
        Logger.w(TAG, "onRound time out called");

        disableView(chooseView0, chooseView1, chooseView2, chooseView3, helpLayout, timeHelpLayout, helpLayoutBtn, timeHelpLayoutBtn);
        showRightAnswer(null);
        hideButtons();
        setUserAnswerWrong(null);
        // The empty choice still sets userChoiceSent, so a later reconnection resends it.
        sendUserChoice("", ROUND_TIME, userSumScore, currentQuestionIdx);

        // If the opponent already answered, the round ends now and the wait runnable is removed;
        // otherwise the wait monitor polls until the opponent's choice comes or the wait times
        // out.
        if (enemyChoiceReceived) {
            progressAnimation.stop();
            showEnemyAnswer();
            hideButtons();

            // -- remove wait for enemy choice runnable
            handler.removeCallbacksAndMessages(waitForOtherUser);

            nextRound(false);
        } else {
            Logger.w(TAG, "onRoundTimedOut, wait for receiving enemy choice . . . ");
            hideButtons();
            runWaitForOtherUserOnRoundMonitor();
        }
    }

    /**
     * Disables each given view; used to freeze choices and help buttons once the user has answered
     * or time is up.
     */
    private void disableView(View... views) {
        for (View v : views)
            v.setEnabled(false);
    }

    /**
     * Fades out every unlocked choice, so only the right answer, the user's wrong pick and the
     * opponent's pick stay on screen.
     */
    private void hideButtons() {
        if (!btn0Lock) {
            hideView(chooseView0);
        }
        if (!btn1Lock) {
            hideView(chooseView1);
        }
        if (!btn2Lock) {
            hideView(chooseView2);
        }
        if (!btn3Lock) {
            hideView(chooseView3);
        }
    }

    /**
     * The view is set invisible at once, while the alpha animation makes it look as if it stays
     * for 1100 ms and then fades over 360 ms.
     */
    private void hideView(View chooseView) {
        Animation hideAnim = new AlphaAnimation(1, 0);
        hideAnim.setStartOffset(1100);
        hideAnim.setDuration(360);
        chooseView.startAnimation(hideAnim);
        chooseView.setVisibility(View.INVISIBLE);
    }

    /**
     * Enables and shows all four current choice views.
     */
    private void unlockButtons() {
        chooseView0.setEnabled(true);
        chooseView1.setEnabled(true);
        chooseView2.setEnabled(true);
        chooseView3.setEnabled(true);
        chooseView0.setVisibility(View.VISIBLE);
        chooseView1.setVisibility(View.VISIBLE);
        chooseView2.setVisibility(View.VISIBLE);
        chooseView3.setVisibility(View.VISIBLE);
    }

    /**
     * Captures the whole window from the drawing cache as a JPEG at quality 90, saved under a name
     * built from the cache path and the current time. The path is recorded before writing, so it
     * is listed even if the write fails.
     */
    private void takeScreenShot() {
        // create bitmap screen capture
        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);
        String mPath = getCacheDir().getPath() + "screenShot" + System.currentTimeMillis();
        screenShotPaths.add(mPath);

        File imageFile = new File(mPath);

        FileOutputStream fout;
        try {
            fout = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.flush();
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every choice view uses this activity as its click listener.
     */
    @Override
    public void onClick(View v) {
        choiceSelected(v);
    }

    /**
     * Handles the user's pick. It disables input and stops the timer from timing out, scores the
     * answer, and sends the choice with the timer's current value and the updated total. It then
     * ends the round or waits, depending on whether the opponent has already answered.
     */
    private void choiceSelected(View v) {
        Logger.w(TAG, "on User select choice");

        disableView(chooseView0, chooseView1, chooseView2, chooseView3, helpLayout, timeHelpLayout, helpLayoutBtn, timeHelpLayoutBtn);

        MediaHelper.getInstance().pauseSoundEffect(clockSound);
        // Cleared before the answer is handled so the timer ending later cannot also run
        // onRoundTimedOut.
        progressAnimationEnabled = false;

        CharSequence choice = ((TextView) v).getText();

        checkUserAnswer(v);
        sendUserChoice(choice, progressAnimation.getNowTime(), userSumScore, currentQuestionIdx);

        // Opponent already answered: thirdTimer keeps the percent at which both answers were in,
        // and the round ends now.
        if (enemyChoiceReceived) {
            thirdTimer.setPercent(timerProgress.getPercent());
            progressAnimation.stop();
            showEnemyAnswer();
            hideButtons();

            // -- remove wait for enemy choice runnable
            handler.removeCallbacksAndMessages(waitForOtherUser);

            nextRound(false);
        } else {
            Logger.w(TAG, "enemy choice not received yet, wait for receiving");
            // User answered first: secondTimer keeps the percent at that moment while the timer
            // keeps running until the opponent answers.
            secondTimer.setPercent(timerProgress.getPercent());
            runWaitForOtherUserOnRoundMonitor();
        }
    }

    /**
     * Compares the tapped text with the question answer, updates score or error display, and then
     * always reveals the right answer.
     */
    private void checkUserAnswer(View v) {
        CharSequence text = ((TextView) v).getText();
        boolean isAnswer = getCurrentQuestion().isAnswer(text.toString());

        if (isAnswer) {
            setUserAnswerCorrect();
        } else {
            setUserAnswerWrong(v);
        }
        showRightAnswer(v);
    }

    /**
     * Stores the round score and plays the right-answer sound with the music turned down. It
     * raises the jumper bar, adds the score to the encoded total, and animates a "+score" label
     * that updates the total when it ends.
     */
    private void setUserAnswerCorrect() {
        String score = getScore();
        userRoundScore[currentQuestionIdx] = score;
        // The music is lowered for the effect and set back to the normal background volume right
        // after the effect starts.
        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME_LOW);
        MediaHelper.getInstance().playMusic(rightAnswerSound, DEFAULT_VOLUME, false, false);

        jumpUserScore(EncodeUtils.decodeNumber(score));

        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME);

        // ----- animate add userSumScore -----
        userAddScoreView.setText("+" + FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(score))));

        // Decodes, adds and encodes again; the label on screen changes only when the animation
        // ends.
        userSumScore = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(userSumScore) + EncodeUtils.decodeNumber(score));

        // The "+score" label shrinks from three times its size to normal, fades out and moves one
        // label height down over 2000 ms after 300 ms.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(SUMSCORE_DURATION);
        animationSet.setStartOffset(300);
        animationSet.setInterpolator(new DecelerateInterpolator(4f));

        int from = 1, to = 0;
        AlphaAnimation alphaAnimation = new AlphaAnimation(from, to);
        animationSet.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(3, 1, 3, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(scaleAnimation);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.5f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);

        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.d(TAG, "User score added ...");
                userSumScoreView.setText(FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(userSumScore))));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        userAddScoreView.startAnimation(animationSet);
    }

    /**
     * Full category score when getNowTime is within 1 of 10; otherwise half the score plus half
     * scaled by getNowTime / 10. Example with a decoded category score of 20 and getNowTime 6: 10
     * + (int)(10 * 0.6) = 16, and on the last round 32.
     */
    private String getScore() {
        String score;

        // ----- score depend on user timing and round time -----
        if (Math.abs(progressAnimation.getNowTime() - 10) <= 1) {
            score = category.getCategoryScoreEncoded();
        } else {
            score = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(category.getCategoryScoreEncoded()) / 2
                    + (int) (EncodeUtils.decodeNumber(category.getCategoryScoreEncoded()) / 2 * ((float) (progressAnimation.getNowTime()) / 10)));
        }

        // The last round counts double, which is why getMaxMatchPoint allows eight category scores
        // for seven rounds.
        if (isLastQuestion()) {
            return EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(score) * 2);
        } else {
            return score;
        }
    }

    /**
     * Records a zero round score and flashes the error bar. When a view is given, it turns that
     * choice red and locks it so it stays visible, and shows the user's triangle under it. With
     * null, as on a timeout, only the score and error bar change.
     */
    private void setUserAnswerWrong(View v) {
        userRoundScore[currentQuestionIdx] = EncodeUtils.getZero();

        // The error bar is made visible for the fade and then set GONE right away, so it shows
        // only while the 600 ms fade runs.
        userJumperError.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(600);
        userJumperError.startAnimation(alphaAnimation);
        userJumperError.setVisibility(View.GONE);

        if (v != null) {
            final TextView userChoice = (TextView) v;
            userChoice.setTextColor(Color.WHITE);
            v.setBackgroundResource(R.drawable.list_item_bg_red);

            Logger.d("Check user answer => view = " + userChoice.getText() + " | choice 0 = " + chooseView0.getText());

            if (userChoice.getText().equals(chooseView0.getText())) {
                btn0Lock = true;
                userChoice0Triangle.setVisibility(View.VISIBLE);
            } else if (userChoice.getText().equals(chooseView1.getText())) {
                btn1Lock = true;
                userChoice1Triangle.setVisibility(View.VISIBLE);
            } else if (userChoice.getText().equals(chooseView2.getText())) {
                btn2Lock = true;
                userChoice2Triangle.setVisibility(View.VISIBLE);
            } else if (userChoice.getText().equals(chooseView3.getText())) {
                btn3Lock = true;
                userChoice3Triangle.setVisibility(View.VISIBLE);
            }
            v.setVisibility(View.VISIBLE);
        }
        if (vibrateAllow) {
            vibrator.vibrate(300);
        }
    }

    private void showRightAnswer(View v) {
        String rightAnswer = questions.get(currentQuestionIdx).getAnswer();

        if (chooseView0.getText().toString().equals(rightAnswer)) {
            if (v != null && ((TextView) v).getText().equals(chooseView0.getText())) {
                animateQuestionItem(v);
                userChoice0Triangle.setVisibility(View.VISIBLE);
            }
            chooseView0.setTextColor(Color.WHITE);
            chooseView0.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView0.setVisibility(View.VISIBLE);
            btn0Lock = true;
        } else if (chooseView1.getText().toString().equals(rightAnswer)) {
            if (v != null && ((TextView) v).getText().equals(chooseView1.getText())) {
                animateQuestionItem(v);
                userChoice1Triangle.setVisibility(View.VISIBLE);
            }
            chooseView1.setTextColor(Color.WHITE);
            chooseView1.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView1.setVisibility(View.VISIBLE);
            btn1Lock = true;
        } else if (chooseView2.getText().toString().equals(rightAnswer)) {
            if (v != null && ((TextView) v).getText().equals(chooseView2.getText())) {
                animateQuestionItem(v);
                userChoice2Triangle.setVisibility(View.VISIBLE);
            }
            chooseView2.setTextColor(Color.WHITE);
            chooseView2.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView2.setVisibility(View.VISIBLE);
            btn2Lock = true;
        } else if (chooseView3.getText().toString().equals(rightAnswer)) {
            if (v != null && ((TextView) v).getText().equals(chooseView3.getText())) {
                animateQuestionItem(v);
                userChoice3Triangle.setVisibility(View.VISIBLE);
            }
            chooseView3.setTextColor(Color.WHITE);
            chooseView3.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView3.setVisibility(View.VISIBLE);
            btn3Lock = true;
        }

        // ----- calculate total guess Time -----
        int nowTime = Math.abs(progressAnimation.getNowTime() - EncodeUtils.decodeNumber(ROUND_TIME_ENCODE));
        // The gap between the timer value and the decoded round time is added to the running sum,
        // which finishGame later divides by 7.
        userSumGuessTime = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(userSumGuessTime) + nowTime);
    }

    /**
     * A 250 ms pulse on the user's correct choice.
     */
    public void animateQuestionItem(View v) {
        YoYo.with(Techniques.Pulse).duration(250).playOn(v);
    }

    /**
     * Plays the answer sound and scores the opponent's pick against the current question. The
     * opponent's total is taken as sent, and questionId only picks which round slot to fill.
     */
    public void checkEnemyAnswer(CharSequence enemyInput, int enemyId, String newSumScore, int questionId) {
        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME_LOW);
        MediaHelper.getInstance().playMusic(rightAnswerSound, DEFAULT_VOLUME, false, false);
        boolean isAnswer = getCurrentQuestion().isAnswer(enemyInput.toString());
        if (isAnswer) {
            setEnemyAnswerCorrect(newSumScore, questionId);
        } else {
            setEnemyAnswerWrong(newSumScore, questionId);
        }
        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME);
    }

    /**
     * The round score is the new total minus the old one. Example: old total 30, new total 46
     * gives +16, which drives the bar growth and the label before the total is stored.
     */
    private void setEnemyAnswerCorrect(String newSumScore, int questionId) {
        String roundScore = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(newSumScore) - EncodeUtils.decodeNumber(enemySumScore));
        if (isValidRoundIndex(questionId)) {
            enemyRoundScore[questionId] = roundScore;
        }
        final int enemyAddScore = EncodeUtils.decodeNumber(roundScore);
        enemySumScore = newSumScore;

        jumpEnemyScore(enemyAddScore);
        enemyAddScoreView.setText("+" + FontUtils.toPersianNumber(String.valueOf(enemyAddScore)));
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(SUMSCORE_DURATION);
        animationSet.setStartOffset(300);
        animationSet.setInterpolator(new DecelerateInterpolator(4f));

        int from = 1, to = 0;
        AlphaAnimation alphaAnimation = new AlphaAnimation(from, to);
        animationSet.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(3, 1, 3, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(scaleAnimation);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.5f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);

        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.d(TAG, "enemy score added");
                enemySumScoreView.setText(FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(enemySumScore))));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        enemyAddScoreView.startAnimation(animationSet);
    }

    /**
     * Stores a zero round score and takes the sent total as it is, then flashes the opponent error
     * bar the same way as for the user.
     */
    private void setEnemyAnswerWrong(String newSumScore, int questionId) {
        if (isValidRoundIndex(questionId)) {
            enemyRoundScore[questionId] = EncodeUtils.getZero();
        }
        enemySumScore = newSumScore;

        enemyJumperError.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(600);
        enemyJumperError.startAnimation(alphaAnimation);
        enemyJumperError.setVisibility(View.GONE);
    }

    /**
     * Accepts only indices 0 to 6, so an out-of-range round index from the socket cannot write
     * past the array.
     */
    private boolean isValidRoundIndex(int questionId) {
        return questionId >= 0 && questionId < enemyRoundScore.length;
    }

    /**
     * Marks the opponent's pick by matching its text with the four choices. A locked choice
     * already has its color, so it only gets the opponent triangle. An unlocked one is colored
     * green or red by correctness and then locked.
     */
    private void showEnemyAnswer() {
        if (enemyChoice == null) {
            Logger.d(TAG, "enemy choice is null . . .");
            return;
        }

        Logger.d("Check enemy answer => enemy choice = " + enemyChoice.toString());

        if (enemyChoice.equals(chooseView0.getText())) {
            if (btn0Lock) {
                enemyChoice0Triangle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(this.enemyChoice.toString())) {
                    chooseView0.setTextColor(Color.WHITE);
                    chooseView0.setBackgroundResource(R.drawable.list_item_bg_green);
                } else {
                    chooseView0.setTextColor(Color.WHITE);
                    chooseView0.setBackgroundResource(R.drawable.list_item_bg_red);
                }
                enemyChoice0Triangle.setVisibility(View.VISIBLE);
                btn0Lock = true;
            }
        } else if (enemyChoice.equals(chooseView1.getText())) {
            if (btn1Lock) {
                enemyChoice1Triangle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(this.enemyChoice.toString())) {
                    chooseView1.setTextColor(Color.WHITE);
                    chooseView1.setBackgroundResource(R.drawable.list_item_bg_green);
                } else {
                    chooseView1.setTextColor(Color.WHITE);
                    chooseView1.setBackgroundResource(R.drawable.list_item_bg_red);
                }

                enemyChoice1Triangle.setVisibility(View.VISIBLE);
                btn1Lock = true;
            }
        } else if (enemyChoice.equals(chooseView2.getText())) {
            if (btn2Lock) {
                enemyChoice2Triangle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(this.enemyChoice.toString())) {
                    chooseView2.setTextColor(Color.WHITE);
                    chooseView2.setBackgroundResource(R.drawable.list_item_bg_green);
                } else {
                    chooseView2.setTextColor(Color.WHITE);
                    chooseView2.setBackgroundResource(R.drawable.list_item_bg_red);
                }

                enemyChoice2Triangle.setVisibility(View.VISIBLE);
                btn2Lock = true;
            }
        } else if (enemyChoice.equals(chooseView3.getText())) {
            if (btn3Lock) {
                enemyChoice3Triangle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(this.enemyChoice.toString())) {
                    chooseView3.setTextColor(Color.WHITE);
                    chooseView3.setBackgroundResource(R.drawable.list_item_bg_green);
                } else {
                    chooseView3.setTextColor(Color.WHITE);
                    chooseView3.setBackgroundResource(R.drawable.list_item_bg_red);
                }

                enemyChoice3Triangle.setVisibility(View.VISIBLE);
                btn3Lock = true;
            }
        }
    }

    /**
     * Bar growth is the back bar height times score divided by the match maximum. Example: height
     * 400 px, score 16, maximum 80 gives 80 px. The jump view animates over 400 ms and the score
     * bar grows by the same amount after 600 ms.
     */
    private void jumpEnemyScore(int score) {
        final int bottom = ((FrameLayout.LayoutParams) enemyJumperJump.getLayoutParams()).height;
        final int growth = enemyJumperBack.getHeight() * score / getMaxMatchPoint();

        enemyJumperJump.startAnimation(
                new JumperAnimation(enemyJumperJump, bottom, bottom + growth, 400));

        handler.postDelayed(() -> {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) enemyJumperScore.getLayoutParams();
            layoutParams.height += growth;
            enemyJumperScore.setLayoutParams(layoutParams);
        }, 600);

    }

    /**
     * User-side counterpart of jumpEnemyScore; multiplying before dividing keeps small scores from
     * rounding down to zero growth.
     */
    private void jumpUserScore(int score) {
        final int bottom = ((FrameLayout.LayoutParams) userJumperJump.getLayoutParams()).height;
        final int growth = userJumperBack.getHeight() * score / getMaxMatchPoint();

        userJumperJump.startAnimation(
                new JumperAnimation(userJumperJump, bottom, bottom + growth, 400));

        handler.postDelayed(() -> {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) userJumperScore.getLayoutParams();
            layoutParams.height += growth;
            userJumperScore.setLayoutParams(layoutParams);
        }, 600);

    }

    /**
     * Ends one round and starts the next. It clears the handshake flags, unlocks the board, and
     * takes a screenshot except before the first round. It then schedules the board reset, raises
     * the index, and either shows the round splash or waits for the opponent to finish.
     */
    private void nextRound(boolean gameStart) {
        Logger.w(TAG, "start next round ...");
        enemyChoiceReceived = false;
        userChoiceSent = false;
        unLockMatchView();
        if (!gameStart) {
            takeScreenShot();
        }

        // resetRound only posts its work, so the index raised below is already in place when the
        // delayed reset picks the choice layout.
        resetRound();

        // update question number
        currentQuestionIdx++;
        Logger.e(TAG, "current question index : " + currentQuestionIdx);
        setCurrentGameRound();

        // The first round waits 500 ms. Its question appears after about 500 + 10 + 2000 + 80 =
        // 2590 ms, so the 2500 ms reset still runs before it; later rounds wait 2500 ms.
        int wait = gameStart ? 500 : RESET_ROUND_DELAY;

        // Index 7 means all seven questions are played, so the match enters the end monitor
        // instead of another splash.
        if (isQuestionEnds()) {
            runEndGameMonitor();
        } else {
            showSplash(isLastQuestion() ?
                            getString(R.string.lastRound)
                            : getString(R.string.round, FontUtils.toPersianNumber(String.valueOf(getQuestionNumber()))),
                    1,
                    wait,
                    SHOW_SPLASH_FADEIN_TIME,
                    SHOW_SPLASH_STOP_TIME,
                    SHOW_SPLASH_FADEOUT_TIME);
        }
    }

    /**
     * 7 is one past MAX_QUESTION_INDEX.
     */
    private boolean isQuestionEnds() {
        return currentQuestionIdx == 7;
    }

    /**
     * Disables the timer callbacks at once, then after RESET_ROUND_DELAY clears timers, texts,
     * colors, triangles and locks and enables the help buttons again for the next question.
     */
    private void resetRound() {
        progressAnimationEnabled = false;
        userJumperError.setVisibility(View.INVISIBLE);
        enemyJumperError.setVisibility(View.INVISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerProgress.setPercent(0f);
                timerText.setText(FontUtils.toPersianNumber(String.valueOf(ROUND_TIME / 1000)));
                secondTimer.setPercent(0f);
                thirdTimer.setPercent(0f);
                questionView.setText("");
                questionSenderView.setText("");
                questionSenderView.setVisibility(View.INVISIBLE);
                // Runs after the index has been raised, so the choice fields are rebound to the
                // layout of the coming question before they are reset.
                prepareChoicesLayout();
                chooseView0.setTextColor(Color.BLACK);
                chooseView1.setTextColor(Color.BLACK);
                chooseView2.setTextColor(Color.BLACK);
                chooseView3.setTextColor(Color.BLACK);
                chooseView0.setBackgroundResource(R.drawable.list_item_bg_white_selector);
                chooseView1.setBackgroundResource(R.drawable.list_item_bg_white_selector);
                chooseView2.setBackgroundResource(R.drawable.list_item_bg_white_selector);
                chooseView3.setBackgroundResource(R.drawable.list_item_bg_white_selector);
                chooseView0.setVisibility(View.INVISIBLE);
                chooseView1.setVisibility(View.INVISIBLE);
                chooseView2.setVisibility(View.INVISIBLE);
                chooseView3.setVisibility(View.INVISIBLE);
                userChoice0Triangle.setVisibility(View.INVISIBLE);
                userChoice1Triangle.setVisibility(View.INVISIBLE);
                userChoice2Triangle.setVisibility(View.INVISIBLE);
                userChoice3Triangle.setVisibility(View.INVISIBLE);
                enemyChoice0Triangle.setVisibility(View.INVISIBLE);
                enemyChoice1Triangle.setVisibility(View.INVISIBLE);
                enemyChoice2Triangle.setVisibility(View.INVISIBLE);
                enemyChoice3Triangle.setVisibility(View.INVISIBLE);
                btn0Lock = false;
                btn1Lock = false;
                btn2Lock = false;
                btn3Lock = false;

                enableHelpButton();
                enableTimeHelpButton();
            }
        }, RESET_ROUND_DELAY);
    }

    /**
     * Shows the freeze overlay on the UI thread, so socket callbacks may call it from any thread.
     */
    private void lockMatchView() {
        runOnUiThread(() -> {
            if (lockView != null)
                try {
                    lockView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        });
    }

    /**
     * Hides the freeze overlay; a missing view is only logged.
     */
    private void unLockMatchView() {
        try {
            if (lockView != null) {
                lockView.setVisibility(View.INVISIBLE);
                Logger.d(TAG, "Match View UnLocked . . . ");
            } else {
                Logger.d(TAG, "Lock View is null, can not unlocking !!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d(TAG, "there is a exception in unlocking match view !!!");
        }
    }

    /**
     * The opponent dropped: the room is expired, pings stop and further socket events are ignored.
     * A non-cancelable dialog lets the user leave as winner, and the same finish runs by itself
     * after 10 s unless the button removes it first.
     */
    private void enemyLostConnectionAndYouWin() {
        isQuitDialogShowed = true;
        Logger.d("enemyLostConnectionAndYouWin(). iAmOnline:" + iAmOnline + " enemyIsOnline:" + enemyIsOnline + " iWasOffline:" + iWasOffline);

        // pause ping
        GameSocketService.getInstance().sendExpireUserAndRoomRequest(true);
        GameSocketService.getInstance().stopPinger();

        Logger.d("GameActivity", "enemy lost connection , listener ditached");
        GameSocketService.getInstance().setListenerDitached(true);

        //--------- show dialog --------
        dismissDialog(dialog);
        try {
            dialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.connection_lost, R.string.enemyLostConnectionYouWin,
                    null, R.string.exite_match, false, false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onRightButtonClick() {
                            try {
                                userBackedPressed = false;
                                finishGame(FORCE_WIN);
                                handler.removeCallbacksAndMessages(finishGameOnEnemyDisconnected);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setCancelable(false);

        handler.postDelayed(finishGameOnEnemyDisconnected, FINISH_DIALOG_TIMEOUT);
    }

    /**
     * This user lost the connection: reconnects are turned off, events ignored and the socket
     * closed after 400 ms. A dialog leads to a forced loss, and the same loss runs by itself after
     * 10 s.
     */
    private void youLostConnectionAndYouLoose() {
        isQuitDialogShowed = true;
        Logger.d("youLostConnectionAndYouLoose()");

        // Reconnect is turned off before disconnecting so the service does not reconnect into the
        // game that is being ended.
        GameSocketService.getInstance().setReconnectEnabled(false);

        GameSocketService.getInstance().setListenerDitached(true);
        Logger.d("GameActivity", "i lost connection , listener ditached");

        disconnectWebSocketDelayed();

        //--------- show dialog --------
        dismissDialog(dialog);
        try {
            dialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.connection_lost, R.string.youLostConnectionYouLoose,
                    null, R.string.exite_match, false, false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onRightButtonClick() {
                            try {
                                userBackedPressed = true;
                                finishGame(FORCE_LOOSE);
                                handler.removeCallbacksAndMessages(finishGameOnInternetFail);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            dialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(finishGameOnInternetFail, FINISH_DIALOG_TIMEOUT);

        // If a dialog was lost and the screen is in front, the dialog route is skipped and the
        // match ends as a loss right away.
        if (isDialogLost() && isResumed) {
            Toaster.toast(this, R.string.youLostConnectionYouLoose);
            userBackedPressed = true;
            finishGame(FORCE_LOOSE);
        }
    }

    /**
     * The opponent backed out: events are ignored and the socket closed. A dialog leads to a win
     * that also expires the room, with the same finish after 10 s.
     */
    private void enemyLeftTheGameYouWin() {
        isQuitDialogShowed = true;

        Logger.d("GameActivity", "enemy left the game , listener ditached");
        GameSocketService.getInstance().setListenerDitached(true);

        disconnectWebSocketDelayed();

        //--------- show dialog ---------
        dismissDialog(dialog);
        try {
            dialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.end_game, R.string.enemy_leave_game, null,
                    R.string.exite_match, false, false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onRightButtonClick() {
                            try {
                                sendExpireUserAndRoomRequest();
                                userBackedPressed = false;
                                finishGame(FORCE_WIN);
                                handler.removeCallbacksAndMessages(finishGameOnEnemyBackPressed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
            dialog.setCancelable(false);

            handler.postDelayed(finishGameOnEnemyBackPressed, FINISH_DIALOG_TIMEOUT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a lost dialog pending while resumed, this path ends at once as a loss marked as
        // this user backing out, unlike the dialog's win.
        if (isDialogLost() && isResumed) {
            Toaster.toast(this, R.string.enemy_leave_game);
            userBackedPressed = true;
            finishGame(FORCE_LOOSE);
        }

    }

    /**
     * Fallback finishes posted with a 10 s delay by the three end dialogs; each dialog button
     * removes its own fallback so the finish does not run twice.
     */
    private Runnable finishGameOnEnemyDisconnected = () -> {
        try {
            userBackedPressed = false;
            finishGame(FORCE_WIN);
            Toaster.toast(this, R.string.enemyLostConnectionYouWin, Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private Runnable finishGameOnInternetFail = () -> {
        try {
            userBackedPressed = true;
            finishGame(FORCE_LOOSE);
            Toaster.toast(this, R.string.youLostConnectionYouLoose, Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private Runnable finishGameOnEnemyBackPressed = () -> {
        try {
            sendExpireUserAndRoomRequest();
            userBackedPressed = false;
            finishGame(FORCE_WIN);
            Toaster.toast(this, R.string.enemy_leave_game, Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
        }

    };

    /**
     * Shows the banner for a connection loss on either side with a 50 s countdown;
     * isTimerDialogShowed makes showReconnected announce the recovery.
     */
    public void showConnectionLostDialog() {
        dismissDialog(dialog);
        isTimerDialogShowed = true;
        try {
            showConnectionLostBanner(getString(R.string.players_connection_lost_desc), CONNECTION_LOST_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showConnectionLostDialog but with the weak-connection text, used when this side
     * disconnects.
     */
    public void showYouAreOfflineDialog() {
        dismissDialog(dialog);
        isTimerDialogShowed = true;
        try {
            showConnectionLostBanner(getString(R.string.weak_internet_desc), CONNECTION_LOST_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the banner and shows the reconnected toast only if one of the connection banners had
     * been shown.
     */
    public void showReconnected() {
        isQuitDialogShowed = false;
        hideConnectionLostBanner();
        try {
            if (isTimerDialogShowed)
                Toaster.toast(this, getString(R.string.player_connection_reconnected), Toast.LENGTH_SHORT);
            isTimerDialogShowed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks the board only when forceLock is true; both socket callbacks pass false, so they leave
     * the board usable.
     */
    private void pauseGame(boolean forceLock) {
        if (forceLock) {
            lockMatchView();
        }
    }

    /**
     * Hides the freeze overlay when the connection comes back.
     */
    private void resumeGame() {
        try {
            Logger.d(TAG, "resume game called . . . ");
            unLockMatchView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends this side's start flag and polls every 200 ms until the opponent is ready, then starts
     * round one. After 2 s it shows a banner and after 15 s a wait dialog. At 30 s it gives up and
     * returns to the main screen to search again in the same category.
     */
    private void runStartGameMonitor() {
        sendStartRoundGameEvent();
        Logger.d("runStartRoundMonitor()");
        waitTimeStamp = System.currentTimeMillis();
        if (!isQuitDialogShowed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("Start round Monitor Running . . .");
                    // The opponent announced it waited too long, so this side is the one treated
                    // as disconnected.
                    if (enemyWaitedTooLong) {
                        youLostConnectionAndYouLoose();
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // Either flag is enough; all three start flags are cleared after the first
                    // round begins.
                    if (enemyIsReady || startRoundReceivedFromSearchActivity) {
                        Logger.d(TAG, "both I & enemy are ready. starting the match");
                        hideConnectionLostBanner();
                        dismissDialog(waitDialog);
                        Logger.d("Match2player", "on Game start receive");
                        nextRound(true);
                        enemyIsReady = false;
                        startRoundReceivedFromSearchActivity = false;
                        startRoundDialogShowed = false;
                        removeRunnable(this);
                    } else if (now - waitTimeStamp < ROUND_WAIT_TIMEOUT) {

                        if (now - waitTimeStamp > 2 * 1000 && !startRoundBannerShowed) {
                            startRoundBannerShowed = true;
                            showConnectionLostBanner(getString(R.string.connecting_to_enemy), ROUND_WAIT_TIMEOUT);
                        }
                        // Re-posted through the helper so the loop is tracked and removed when the
                        // activity finishes.
                        postDelayed(this, START_ROUND_MONITOR_INTERVAL);
                        if (now - waitTimeStamp > ROUND_WAIT_DIALOG_DELAY && !startRoundDialogShowed) {
                            startRoundDialogShowed = true;
                            try {
                                waitDialog = DialogHelper.showTimerDialog(getSupportFragmentManager(), R.string.waiting_for_opponent, R.string.please_be_patient, ROUND_WAIT_DIALOG_DELAY);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Sets retryingSearchUser before finishing so finish and onDestroy neither
                        // disconnect the socket nor report a cancelled game, because the search
                        // screen reuses the connection.
                        retryingSearchUser = true;
                        sendWaitedTooLongFlag();
                        GameSocketService.getInstance().sendExpireUserAndRoomRequest(false);
                        handler.postDelayed(() -> {
                            GameActivity.this.finish();
                            try {
                                finishAndBackToMain(categoryId);
                                Toaster.toast(GameActivity.this, R.string.opponent_lost_researching_user);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    /**
     * Starts the round wait loop unless an end dialog is already on screen.
     */
    private void runWaitForOtherUserOnRoundMonitor() {
        Logger.d("runWaitForOtherUserOnRoundMonitor()");
        waitTimeStamp = System.currentTimeMillis();
        if (!isQuitDialogShowed) {
            handler.post(waitForOtherUser);
        }
    }

    /**
     * Polls every 200 ms for the opponent's choice after this side has answered or timed out. Once
     * the choice arrives it reveals it and moves on. While waiting and online it shows a banner
     * after 10 s and a dialog after 15 s.
     */
    private Runnable waitForOtherUser = new Runnable() {
        @Override
        public void run() {
            Logger.d("Wait for other user for finish round Monitor Running . . .");
            if (enemyWaitedTooLong) {
                youLostConnectionAndYouLoose();
                return;
            }

            Logger.w(TAG, "wait for enemy choice, " + enemyChoiceReceived);

            long now = System.currentTimeMillis();
            // The opponent's choice arrived: the banner and dialog are cleared and the board ends
            // the round as in choiceSelected.
            if (enemyChoiceReceived) {
                Logger.d(TAG, "both I & enemy are ready. starting the next Round");

                handler.removeCallbacksAndMessages(waitForOtherUser);
                hideConnectionLostBanner();
                dismissDialog(waitDialog);

                progressAnimation.stop();
                showEnemyAnswer();
                hideButtons();
                nextRound(false);
                enemyWaitedTooLong = false;

                Logger.e(TAG, "Wait Runnable removed");
            } else if (now - waitTimeStamp < ROUND_WAIT_TIMEOUT) {

                // The banner and dialog appear only while this side thinks it is online; when
                // offline the connection banners already explain the wait.
                if (iAmOnline) {
                    if (now - waitTimeStamp > 10 * 1000 && !startRoundBannerShowed) {
                        startRoundBannerShowed = true;
                        showConnectionLostBanner(getString(R.string.connecting_to_enemy), ROUND_WAIT_TIMEOUT);
                    }

                    if (now - waitTimeStamp > ROUND_WAIT_DIALOG_DELAY && !startRoundDialogShowed) {
                        startRoundDialogShowed = true;
                        try {
                            waitDialog = DialogHelper.showTimerDialog(getSupportFragmentManager(), R.string.waiting_for_opponent,
                                    R.string.please_be_patient, ROUND_WAIT_DIALOG_DELAY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                postDelayed(waitForOtherUser, 200);
            } else {
                // After 30 s it tells the opponent and expires the room, then a network check
                // decides: online means the opponent left and this user wins; offline means this
                // user loses.
                retryingSearchUser = true;
                sendWaitedTooLongFlag();
                GameSocketService.getInstance().sendExpireUserAndRoomRequest(false);
                checkInternetOnRound();
            }
        }
    };

    /**
     * Opens the main screen with the playAgain action and the category id, then closes this
     * screen.
     */
    private void finishAndBackToMain(int categoryId) {
        Intent intent = new Intent(GameActivity.this, MainActivity.class);
        intent.setAction("playAgain");
        intent.putExtra("catId", categoryId);
        startActivity(intent);
        finish();
    }

    /**
     * Tells the opponent this side finished and polls every 200 ms for the opponent's end signal.
     * When it comes, the game finishes normally with an empty log. After 30 s without it the user
     * is given a forced win.
     */
    private void runEndGameMonitor() {
        Logger.d(TAG, "send end round request on end game");
        sendEndRoundRequest();
        waitTimeStamp = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Set by onEndGameReceived; the wait dialog is dismissed before the result screen
                // opens.
                if (enemyFinishedGameSuccessfully) {
                    try {
                        userBackedPressed = false;
                        dismissDialog(waitDialog);
                        finishGame("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (now - waitTimeStamp < ROUND_WAIT_TIMEOUT) {
                    postDelayed(this, 200);

                    try {
                        if (now - waitTimeStamp > ROUND_WAIT_DIALOG_DELAY && !startRoundDialogShowed) {
                            startRoundDialogShowed = true;
                            try {
                                waitDialog = DialogHelper.showTimerDialog(getSupportFragmentManager(), R.string.waiting_for_opponent, R.string.please_be_patient, ROUND_WAIT_DIALOG_DELAY);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Timeout path: a missing end signal from the opponent counts as a win for
                    // this user.
                    Logger.d(TAG, "someone went offline at the end of the game . . .");
                    try {
                        userBackedPressed = false;
                        finishGame(FORCE_WIN);
                        Logger.d(TAG, "its online , and i was online, force win");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Closes the socket after 400 ms through the service.
     */
    private void disconnectWebSocketDelayed() {
        Logger.d(TAG, " WebSocket disconnect called ");
        disconnectWebSocketDelayed(400);
    }

    /**
     * disconnect from WebSocket
     *
     * @param timeout for call
     */
    private void disconnectWebSocketDelayed(final int timeout) {
        // Hands the close and teardown of the socket service to GameSocketService with the given
        // delay.
        Logger.d(TAG, " WebSocket disconnect called ");
        GameSocketService.disconnectAndDestroyDelayed(this, timeout);
    }

    /**
     * Pauses the socket service once the match has ended or a duplicate login is seen.
     */
    private void pauseWebSocket() {
        Logger.d(TAG, " WebSocket pause called ");
        GameSocketService.getInstance().pause();
    }

    /**
     * Records that a choice was sent and keeps its text so reconnection handlers can resend it
     * with time 0.
     */
    private void sendUserChoice(CharSequence choice, int nowTime, String sumScore, int currentQuestionIdx) {
        Logger.d(TAG, "sending user choice, current round : " + currentQuestionIdx + ", choice : " + choice);
        userChoiceSent = true;
        userLastChoice = choice;
        GameSocketService.getInstance().sendUserChoice(choice, nowTime, sumScore, currentQuestionIdx);
    }

    /**
     * Keeps the service's round counter in step with the question index after each nextRound.
     */
    private void setCurrentGameRound() {
        GameSocketService.getInstance().setCurrentGameRound(currentQuestionIdx);
    }

    /**
     * start the websocket pinger
     */
    private void startPinger() {
        // Starts the service's periodic ping.
        Logger.d(TAG, " Starting websocket pinger");
        // send ping by WebSocket io
        GameSocketService.getInstance().startPinger();
    }

    /**
     * Socket callbacks; they mostly set flags or start end paths, while the polling monitors
     * decide when rounds advance.
     */
    private SocketListener socketListener = new SocketListenerAdapter() {
        @Override
        public void onGameFlagRecieved(GameEventFlag flagEvent) {
            Logger.d(TAG, "onGameFlagRecieved: " + flagEvent.toString());
            switch (flagEvent) {
                case startRound:
                    enemyIsReady = true;
                    break;
                case waitedTooLong:
                    enemyWaitedTooLong = true;
                    break;
            }

        }

        // Scores the opponent's pick before storing it. Then, if this side already answered, the
        // timer stops with the percent kept in thirdTimer; otherwise secondTimer keeps the current
        // percent while this user still plays.
        @Override
        public void onUserChoose(CharSequence enemyInput, int enemyId, String newSumScore, int questionId) {
            Logger.w(TAG, "enemy choice received . . .");

            checkEnemyAnswer(enemyInput, enemyId, newSumScore, questionId);
            enemyChoiceReceived = true;
            enemyChoice = enemyInput;

            if (userChoiceSent) {
                thirdTimer.setPercent(timerProgress.getPercent());
                progressAnimation.stop();
            } else {
                secondTimer.setPercent(timerProgress.getPercent());
            }
        }

        // Sets the flag read by the end monitor.
        @Override
        public void onEndGameReceived() {
            Logger.d(TAG, "onEndRoundReceived . . . ");
            enemyFinishedGameSuccessfully = true;
        }

        // Acts only when the loser id is -1 or the opponent's id. A back-button cause means the
        // opponent left; an alive-check timeout means this user lost the connection; any other
        // cause counts as the opponent's drop. The socket is paused after any of these.
        @Override
        public void onEndGame(String endCause, int loosedUserId, String targetPageId) {
            Logger.d(TAG, " End Game");
            Logger.d(TAG, "enemy user id  is " + loosedUserId);
            Logger.d(TAG, "end game target page" + targetPageId);
            // other user finished game
            if (loosedUserId == -1 || (enemyInfo != null && loosedUserId == enemyInfo.id)) {
                if (endCause.equals(CancelGame.EndCause.userBackButton.toString())) {
                    enemyBackedPressed = true;
                    enemyLeftTheGameYouWin();
                } else if (endCause.equals(CancelGame.EndCause.aliveCheckTimeOutUserCause.toString())) { // i lost connection
                    youLostConnectionAndYouLoose();
                    Logger.d("onDisconnect", "1974 , called");
                } else {
                    enemyLostConnectionAndYouWin();
                }
                // pause WebSocket
                pauseWebSocket();
            }
        }

        // Reconnection reported by the server is handled like a local reconnection.
        @Override
        public void onUserRecconected() {
            Logger.d("onUser Reconnected");
            onReconnected();
        }

        // Only shows a toast for the opponent's regular help; for time help it also lengthens this
        // device's timer through addUserTime.
        @Override
        public void onUseHelp(String type){
            switch (type){
            case HELP_TYPE_REGULAR:
                Toaster.toast(GameActivity.this, getString(R.string.enemyUseRegularHelp));
                break;
            case HELP_TYPE_TIME:
                Toaster.toast(GameActivity.this, getString(R.string.enemyUseTimerHelp));
                addUserTime();
                break;
            }
        }

        // Plays the opponent's kori with the voice and level it sent.
        @Override
        public void onPlayKori(int sex, int level) {
            doEnemyInfinity(sex, level);
        }

        // The opponent is back: the banner is hidden and, if this round's choice was sent, it is
        // sent again with time 0 so the opponent does not keep waiting.
        @Override
        public void onUserAlive(UserAlive aliveModel, boolean sendBack) {
            Logger.d("Other user is Alive");
            try {
                hideConnectionLostBanner();
                // Resends this round's choice with time 0, only once it has been sent.
                if (userChoiceSent) {
                    sendUserChoice(userLastChoice, 0, userSumScore, currentQuestionIdx);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any ping counts as opponent readiness for the start monitor. If either side was marked
        // offline it also runs the reconnection handling, and it clears the dialog and banner.
        @Override
        public void onPingReceived() {
            if (!enemyIsOnline || !iAmOnline) {
                Logger.d("onPingReceived");
                onReconnected();
            }
            enemyIsReady = true;
            Logger.d(TAG, "ping received , enemy is ready . . . ");
            if (dialog != null) dismissDialog(dialog);
            hideConnectionLostBanner();
        }

        // Another login with the same account: the socket is paused and a dialog logs the user out
        // and restarts at the splash screen in a cleared task.
        @Override
        public void onDuplicateUser() {
            pauseWebSocket();
            dismissDialog(dialog);
            try {
                dialog = DialogHelper.showDialog(getSupportFragmentManager(), R.string.illegal_login,
                        R.string.user_account_is_duplicated, R.string.ok, null, false, false, new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                                try {
                                    Profile.logOut();
                                    GameActivity.this.finish();
                                    Intent intent = new Intent(GameActivity.this, SplashActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLostEventSent() {

        }

        @Override
        public void onChatReceived(String roomId) {

        }

        // Joins the room on every connection; the banner is hidden and the board unlocked only on
        // a first connection, since reconnections go through onReconnected.
        @Override
        public void onConnected(boolean isReconnect) {
            isQuitDialogShowed = false;
            Logger.d("onConnected");
            if (!isReconnect) {
                hideConnectionLostBanner();
                resumeGame();
            }
            GameSocketService.getInstance().joinToRoom();
        }

        // This side went offline: the weak-connection banner shows, and a 50 s runnable makes the
        // match a loss unless onReconnected sets isReconnected first.
        @Override
        public void onDisconnected() {
            Logger.d("onDisconnected()");
            iWasOffline = true;
            iAmOnline = false;
            isReconnected = false;
            Logger.d(TAG, "isReconnected : " + isReconnected);
            pauseGame(false);
            dismissDialog(dialog);
            showYouAreOfflineDialog();

            // Kept in a field so onReconnected can remove it; posted through the helper so finish
            // also removes it.
            disconnectRunnable = () -> {
                if (!isReconnected) {
                    youLostConnectionAndYouLoose();
                }
            };

            postDelayed(disconnectRunnable, CONNECTION_LOST_TIMEOUT);
        }

        // Marks both sides offline and shows the banner. It checks the network at once and arms a
        // 50 s runnable that gives a loss if this side is still offline and not reconnected, or a
        // win if only the opponent is still offline.
        @Override
        public void onConnectionLost() {
            Logger.d("onConnectionLost()");
            showConnectionLostDialog();
            pauseGame(false);
            iAmOnline = false;
            enemyIsOnline = false;

            // The immediate check also ends the match: a working network counts as the opponent
            // leaving, no network as this user losing.
            runOnUiThread(() -> checkInternetOnDisconnect());

            connLostRunnable = () -> {
                if (!iAmOnline && !isReconnected) {
                    youLostConnectionAndYouLoose();
                } else if (!enemyIsOnline) {
                    enemyLostConnectionAndYouWin();
                }
            };

            postDelayed(connLostRunnable, CONNECTION_LOST_TIMEOUT);

        }

        // Cancels both 50 s timeouts and marks both sides online. It then resends this round's
        // choice, if already sent, with time 0 and announces this user as alive.
        public void onReconnected() {
            Logger.d("onReconnected()");
            isQuitDialogShowed = false;
            isReconnected = true;
            Logger.d(TAG, "isReconnected : " + isReconnected);

            // Removes the pending timeouts from the handler; they stay in the runnables list, so
            // finish removes them again harmlessly.
            if (connLostRunnable != null)
                removeRunnable(connLostRunnable);
            if (disconnectRunnable != null)
                removeRunnable(disconnectRunnable);

            showReconnected();
            resumeGame();

            iAmOnline = true;
            enemyIsOnline = true;

            if (userChoiceSent) {
                sendUserChoice(userLastChoice, 0, userSumScore, currentQuestionIdx);
            }
            GameSocketService.getInstance().sendUserAlive();

        }
    };

    /**
     * Network check callbacks: coming online only marks this side online, while going offline
     * changes the text of the current dialog if it is a timer dialog.
     */
    private ConnectionListener onDisconnectCheckConnectionListener = new ConnectionListener() {
        @Override
        public void onOnline() {
            iAmOnline = true;
        }

        @Override
        public void onOffline() {
            iWasOffline = true;
            try {
                ((TimerDialogFragment) dialog).setDescription(R.string.checkInternetConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Round-timeout decision: a working network means the opponent is gone and this user wins, no
     * network means this user loses.
     */
    private ConnectionListener onRoundCheckConnectionListener = new ConnectionListener() {
        @Override
        public void onOnline() {
            enemyLeftTheGameYouWin();
        }

        @Override
        public void onOffline() {
            youLostConnectionAndYouLoose();
        }
    };
    private Runnable connLostRunnable;
    private Runnable disconnectRunnable;

    /**
     * Uses the device's own network state to decide who is at fault; checkInternetOnRound below
     * applies the same rule.
     */
    private void checkInternetOnDisconnect() {
        if (GeneralHelper.isOnline(this)) {
            enemyLeftTheGameYouWin();
        } else {
            youLostConnectionAndYouLoose();
        }
    }

    private void checkInternetOnRound() {
        if (GeneralHelper.isOnline(this)) {
            enemyLeftTheGameYouWin();
        } else {
            youLostConnectionAndYouLoose();
        }
    }

    /**
     * Wraps the cancel request so a socket error cannot break the exit path.
     */
    private void sendCancelGameRequest() {
        try {
            GameSocketService.getInstance().sendCancelGameRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expires the room and clears the stored last room id, so a finished game is not offered again
     * as a broken game.
     */
    private void sendExpireUserAndRoomRequest() {
        GameSocketService.getInstance().sendExpireUserAndRoomRequest(false);
        PreferenceHandler.setLastRoomId(this, null);

    }

    /**
     * The flags sent here match the ones handled in onGameFlagRecieved: startRound marks readiness
     * and waitedTooLong makes the receiver take the loss.
     */
    private void sendStartRoundGameEvent() {
        try {
            GameSocketService.getInstance().sendGameFlagRequest(GameEventFlag.startRound);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendWaitedTooLongFlag() {
        try {
            GameSocketService.getInstance().sendGameFlagRequest(GameEventFlag.waitedTooLong);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the opponent this side finished all rounds; the opponent's onEndGameReceived sets its
     * end flag.
     */
    private void sendEndRoundRequest() {
        try {
            GameSocketService.getInstance().sendEndGameRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both help notices reach the opponent's onUseHelp, which shows a toast and, for time help,
     * extends its timer.
     */
    private void sendUseRegularHelp(){
        try {
            GameSocketService.getInstance().sendUseHelpRequest(HELP_TYPE_REGULAR);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendUseTimeHelp(){
        try {
            GameSocketService.getInstance().sendUseHelpRequest(HELP_TYPE_TIME);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Dismisses only a dialog that is showing, and allows state loss so this also works after the
     * activity state was saved.
     */
    private void dismissDialog(DialogFragment mDialog) {
        try {
            if (mDialog != null && mDialog.isVisible()) {
                Logger.d(TAG, "dialog dismissed . . . ");
                try {
                    mDialog.dismissAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the banner and all three tracked dialogs before leaving the screen.
     */
    private void dismissDialogs() {
        try {
            hideConnectionLostBanner();
            dismissDialog(dialog);
            dismissDialog(exitDialog);
            dismissDialog(waitDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the match and opens the result screen. The outcome recorded by finish depends on
     * userBackedPressed set beforehand, and the result screen gets totals, average guess time, the
     * match log, question ids and screenshot paths.
     */
    private void finishGame(String matchLog) {
        Logger.d(TAG, "finishGame(). backed=" + userBackedPressed + " & matchLog=" + matchLog);
        // Must be set before finish runs, since finish and onDestroy read it to mark the game
        // broken.
        IFinishedGameSuccessfully = !userBackedPressed;

        dismissDialogs();

        // a score above the maximum reachable one is treated as cheating
        if (EncodeUtils.decodeNumber(userSumScore) > getMaxMatchPoint()) {
            userSumScore = EncodeUtils.getZero();
            Toaster.toast(this, getString(R.string.hecker_detection_text));
        }

        // average guess time over the seven rounds
        String guessTime = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(userSumGuessTime) / 7);

        // Question ids keep the order of the received list.
        int[] questionIds = new int[questions.size()];
        for (int i = 0; i < questions.size(); i++) {
            questionIds[i] = questions.get(i).getId();
        }

        // set Result Activity extra
        Intent resultIntent = ResultActivity.createIntent(this, categoryId,
                userSumScore, guessTime, enemySumScore, enemyInfo,
                matchLog, userBackedPressed, enemyBackedPressed, questionIds,
                screenShotPaths.toArray(new String[screenShotPaths.size()]),
                false);

        // The result screen opens before this activity finishes, so the user moves straight to it.
        startActivity(resultIntent);
        finish();
    }

    /**
     * Asks whether to leave the match: yes cancels the game on the server and finishes as a
     * forfeit, no just closes the dialog.
     */
    private void showExitDialog() {
        try {
            exitDialog = (DialogHelper.showDialog(getSupportFragmentManager(), R.string.exite_match, R.string.doyouwant_exit,
                    R.string.yes,
                    R.string.no,
                    false,
                    false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            try {
                                // if user want to exit, S/he is looser!
                                sendCancelGameRequest();
                                userBackedPressed = true;
                                finishGame(FORCE_LOOSE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The question closes by itself after 15 s if still showing, so it cannot stay over a
        // running round.
        postDelayed(() -> {
            try {
                if (exitDialog != null && exitDialog.isVisible()) {
                    exitDialog.dismiss();
                    exitDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, EXIT_DIALOG_TIMEOUT);
    }

    /**
     * Avoids duplicate entries, since the monitors re-post the same Runnable every 200 ms.
     */
    private void addRunnable(Runnable runnable) {
        if (!runnables.contains(runnable))
            runnables.add(runnable);
    }

    /**
     * All delayed posts that must die with the activity go through here; plain handler.postDelayed
     * calls are not tracked.
     */
    private void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
        addRunnable(runnable);
    }

    /**
     * Removes every tracked Runnable from the handler but keeps the list.
     */
    private void removeRunnables() {
        for (Runnable r : runnables) {
            handler.removeCallbacks(r);
        }
    }

    /**
     * Removes pending posts of one Runnable without touching the list.
     */
    private void removeRunnable(Runnable r) {
        handler.removeCallbacks(r);
    }

    /**
     * EventBus subscriber: keeps a dialog that could not be shown and tries to show it now; invite
     * dialogs are ignored here.
     */
    @Subscribe
    public void onDialogLost(DialogLostEvent event) {
        if (event.getDialog() instanceof PlayInviteDialogFragment)
            return;
        dialogLostEvent = event;
        try {
            showLostDialogIfAny();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a play invite by telling the inviter this user is in a match.
     */
    @Subscribe
    public void onInviteToPlayReceived(UserIsPlaying event) {
        try {
            InviteToPlayHelper.sendUserIsPlayingMessage(event.getOtherUserId(), "action_friend_is_playing", event.getOtherUserOneSignalId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored dialog once and clears it, whether the show succeeded or not.
     */
    private void showLostDialogIfAny() {
        if (dialogLostEvent != null) {
            try {
                dialogLostEvent.getDialog().show(getSupportFragmentManager(), dialogLostEvent.getTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogLostEvent = null;
        }
    }

    /**
     * True while a lost dialog waits to be shown; the connection-loss paths use it to finish at
     * once instead of showing their own dialog.
     */
    private boolean isDialogLost() {
        return dialogLostEvent != null;
    }

    /**
     * Back never leaves directly; it always asks first.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Resumes the music and marks the user as in a game while the screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        Logger.d(TAG, "onResume() called");
        MediaHelper.getInstance().resumeMusic(backgroundSound);

        try {
            PreferenceHandler.setInGame(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the fragment state is restored, so a stored dialog can be shown safely.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        showLostDialogIfAny();
    }

    /**
     * Pauses music, clears the in-game flag and removes the keep-awake and lock-screen window
     * flags.
     */
    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
        MediaHelper.getInstance().pauseMusic(backgroundSound);

        PreferenceHandler.setInGame(this, false);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Every exit path runs through here: pending tracked posts are removed, media released and the
     * broken-game state stored with the room id. The socket is closed after 1 s unless a new
     * opponent search is starting.
     */
    @Override
    public void finish() {
        Logger.d(TAG, "finish()");

        removeRunnables();
        MediaHelper.getInstance().release();

        // A game not finished successfully is stored as broken along with the service's room id.
        if (IFinishedGameSuccessfully)
            PreferenceHandler.setLastGameBroken(this, false);
        else {
            PreferenceHandler.setLastGameBroken(this, true);
            PreferenceHandler.setLastRoomId(this, GameSocketService.roomId);
        }
        if (!retryingSearchUser) disconnectWebSocketDelayed(1000);
        super.finish();
    }

    /**
     * Handles teardown without a normal finish: unless a search is retrying or the game ended
     * cleanly, it stores the broken state and sends a cancel. It then unregisters from EventBus
     * and clears the handler and animations.
     */
    @Override
    protected void onDestroy() {
        if (!retryingSearchUser && !IFinishedGameSuccessfully) {

            try {
                PreferenceHandler.setLastGameBroken(this, true);
                PreferenceHandler.setLastRoomId(this, GameSocketService.roomId);
                sendCancelGameRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            EventBus.getDefault().unregister(this);

            clearResources();
        } catch (Exception e) {
            e.printStackTrace();
        }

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

    /**
     * Removing callbacks with a null token clears every post on the handler, tracked or not, so no
     * monitor runs after destruction.
     */
    private void clearResources() {
        try {
            handler.removeCallbacksAndMessages(null);
            runnables.clear();
            disconnectRunnable = null;
            connLostRunnable = null;
            if (infiniteAnimations != null && infiniteAnimations.size() > 0) {
                for (ValueAnimator valueAnimator : infiniteAnimations) {
                    try {
                        valueAnimator.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                infiniteAnimations.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the opponent-left flag from the saved state; onCreate calls this directly when the
     * screen is rebuilt.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        enemyBackedPressed = savedInstanceState.getBoolean("enemyBackPressed");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hides the system bars each time the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d("onWindowFocusChanged() called. hasFocues: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            ViewUtils.hideSystemUi(this);
    }

    /**
     * Shows the blue banner with a message; empty messages are ignored. If the banner is hidden it
     * slides in, otherwise only the text changes. The progress indicator restarts after 500 ms
     * either way, and the timeout argument is not used here.
     */
    private void showConnectionLostBanner(String message, int timeout) {
        if (TextUtils.isEmpty(message))
            return;

        runOnUiThread(() -> {
            try {
                connectionLostBanner.setBackgroundResource(R.drawable.rect_blue_bottom_rounded);
                if (connectionLostBanner.getVisibility() != View.VISIBLE) {
                    connectionLostDescription.setText(message);
                    connectionLostCounterProgress.postDelayed(connectionLostCounterProgress::start, 500);
                    animateConnectionLostBanner();
                } else {
                    connectionLostDescription.setText(message);
                    connectionLostCounterProgress.postDelayed(connectionLostCounterProgress::start, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Slides the banner down over 500 ms only when it is not already visible.
     */
    private void animateConnectionLostBanner() {
        if (connectionLostBanner != null && connectionLostBanner.getVisibility() != View.VISIBLE) {
            try {
                YoYo.with(Techniques.SlideInDown).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            connectionLostBanner.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(
                        connectionLostBanner);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also dismisses the wait dialog, so every caller that hides the banner clears that dialog
     * too.
     */
    private void hideConnectionLostBanner() {
        dismissDialog(waitDialog);
        if (connectionLostBanner != null && connectionLostBanner.getVisibility() == View.VISIBLE) {
            try {
                YoYo.with(Techniques.SlideOutUp).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // The background is reset when the banner is hidden, so it starts the
                            // same way next time.
                            ViewUtils.setBackground(getResources(), connectionLostBanner, R.color.app_blue_light, R.drawable.rect_blue_bottom_rounded);
                            connectionLostBanner.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(
                        connectionLostBanner);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sound counterpart of getKoriText with the same mapping: levels 2 to 11 per voice,
     * dokhtarune1 as the women's default, and pesarune1 kept for any other men's level.
     */
    private int getInfintiyId(int sex, int level) {
        int soundId = R.raw.pesarune1;
        if (sex == WOMEN_VOICE) {
            switch (level) {
                case 2:
                    soundId = R.raw.dokhtarune2;
                    break;
                case 3:
                    soundId = R.raw.dokhtarune3;
                    break;
                case 4:
                    soundId = R.raw.dokhtarune4;
                    break;
                case 5:
                    soundId = R.raw.dokhtarune5;
                    break;
                case 6:
                    soundId = R.raw.dokhtarune6;
                    break;
                case 7:
                    soundId = R.raw.dokhtarune7;
                    break;
                case 8:
                    soundId = R.raw.dokhtarune8;
                    break;
                case 9:
                    soundId = R.raw.dokhtarune9;
                    break;
                case 10:
                    soundId = R.raw.dokhtarune10;
                    break;
                case 11:
                    soundId = R.raw.dokhtarune11;
                    break;
                default:
                    soundId = R.raw.dokhtarune1;
                    break;
            }
        } else {
            switch (level) {
                case 2:
                    soundId = R.raw.pesarune2;
                    break;
                case 3:
                    soundId = R.raw.pesarune3;
                    break;
                case 4:
                    soundId = R.raw.pesarune4;
                    break;
                case 5:
                    soundId = R.raw.pesarune5;
                    break;
                case 6:
                    soundId = R.raw.pesarune6;
                    break;
                case 7:
                    soundId = R.raw.pesarune7;
                    break;
                case 8:
                    soundId = R.raw.pesarune8;
                    break;
                case 9:
                    soundId = R.raw.pesarune9;
                    break;
                case 10:
                    soundId = R.raw.pesarune10;
                    break;
                case 11:
                    soundId = R.raw.pesarune11;
                    break;
            }
        }
        return soundId;
    }

    /**
     * Maps a profile sex to an oval gradient drawable: male to the boy gradient, female to the
     * girl gradient, any other value to the unknown one.
     */
    private int setSexBackground(int sex) {
        int resource;
        switch (sex) {
            case Profile.SEX_TYPE_MALE:
                resource = R.drawable.boy_oval_gradiant;
                break;
            case Profile.SEX_TYPE_FEMALE:
                resource = R.drawable.girl_oval_gradiant;
                break;
            default:
                resource = R.drawable.unknown_oval_gradiant;
                break;
        }
        return resource;
    }
}
