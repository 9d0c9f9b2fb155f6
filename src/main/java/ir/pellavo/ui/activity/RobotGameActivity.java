/*
 * Runs one seven-round quiz match between the local player and a computer opponent, with animated
 * views for the question, the choices, the timer and two score bars. onCreate reads the questions,
 * opponent and category from the intent, and startMatch shows a splash whose end calls nextRound;
 * each round splash then calls showQuestion, whose chain of choice fades ends in
 * afterChooseAnimWork, which starts the timer and schedules enemyChooseRunnable. A round closes
 * when both sides are done: the player by tapping a choice or running out of time, the robot by
 * its delayed runnable, and whichever finishes second calls nextRound. Scores and guess times are
 * held as strings through EncodeUtils, and three helps are charged from local coins for guests and
 * through ServiceHelper for others, unless a golden package covers the kori help. Once the index
 * passes the last question, finishGame opens ResultActivity with the totals, the average guess
 * time, the question ids and one screenshot per finished round.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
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

import ir.pellavo.R;
import ir.pellavo.anim.JumperAnimation;
import ir.pellavo.anim.RoundTimerAnimation;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.event.UserIsPlaying;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.InviteToPlayHelper;
import ir.pellavo.model.Robot;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.dialogs.PlayInviteDialogFragment;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.PurchaseHandler;
import ir.pellavo.util.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is its own click listener only for the four choice views; the help panels and their
 * buttons get lambdas in initViews instead.
 */
public class RobotGameActivity extends BaseFragmentActivity implements View.OnClickListener {

    public static final String TAG = "RobotGameActivity";
    /**
     * Passed as the log message to finishGame when the player confirms the exit dialog.
     */
    public static final String FORCE_LOOSE = "forceLoose";
    public static final String FORCE_WIN = "forceWin";
    /**
     * Round length in milliseconds; dividing by 1000 gives the 10 seconds that getScore, the timer
     * label and the robot's remaining time are measured in.
     */
    public static final int ROUND_TIME = 10 * 1000;
    /**
     * Encoded number; showRightAnswer decodes it and takes the absolute difference from the
     * timer's getNowTime to get the round's guess time.
     */
    public static final String ROUND_TIME_ENCODE = "wFyP#Gwle";
    public static final float BACKGORUND_SOUND_VOLUME = 0.5f;
    public static final float DEFAULT_VOLUME = 1f;

    /**
     * Index of the last question. With indices 0 to 6 the match has seven rounds: isLastQuestion
     * is true at 6 and isQuestionEnds at 7.
     */
    private static final int MAX_QUESTION_INDEX = 6;
    public static final float BACKGORUND_SOUND_VOLUME_LOW = 0.3f;
    private static final int SUMSCORE_DURATION = 2000;
    private static final float VOLUME_FLOAT = 0.8f;
    /**
     * 2500 ms. resetRound waits this long before clearing the round's views, and nextRound uses it
     * as the splash start offset, or a fifth of it (500 ms) for the first round.
     */
    private static final int RESET_ROUND_DELAY = (int) (2.5 * 1000);
    private static final int QUESTION_ANIMATION_DURATION = 240;
    private static final int QUESTION_ANIMATION_OFFSET = 10;
    /**
     * Wait after showQuestion before the first choice starts fading in; with four 500 ms fades the
     * timer starts about 1250 + 4 × 500 = 3250 ms after showQuestion runs.
     */
    private static final int CHOOSE_ANIMATION_OFFSET = 1250;
    private static final int CHOOSE_ANIMATION_DURATION = 500;
    public static final int START_ANIM_DURATION = 1200;
    private static final int SHOW_SPLASH_FADEIN_TIME = 10;
    private static final int SHOW_SPLASH_FADEOUT_TIME = 80;
    private static final int SHOW_SPLASH_OFFSET_TIME = (int) (2.5 * 1000);
    private static final int SHOW_SPLASH_STOP_TIME = 2000;


    private static final String EXTRA_ENEMY_INFO = "enemyInfo";
    private static final String EXTRA_QUESTIONS = "questionList";
    public static final String EXTRA_CATEGORY_ID = "categoryId";
    /**
     * Category id from the intent, 0 when the extra is absent; passed on to ResultActivity.
     */
    private int categoryId;
    /**
     * Looked up from categoryId in extractIntentValue; getScore and getMaxMatchPoint read its
     * score, so all scoring depends on this lookup.
     */
    private Category category;
    /**
     * Zero-based index of the question on screen. It holds its default 0 while initViews runs,
     * resetGame sets it to -1, and each nextRound increments it before showing a round.
     */
    private int currentQuestionIdx;
    private RelativeLayout rootLayout;
    private TextView questionView, questionSenderView;
    private TextView chooseView0;
    private TextView chooseView1;
    private TextView chooseView2;
    private TextView chooseView3;
    /**
     * Text of the option the robot picked this round, set by enemyChooseRunnable and read by
     * whichever of choiceSelected, onRoundTimedOut or the runnable itself closes the round.
     */
    private CharSequence enemyChoice;
    private TextView timerText;
    private MagicProgressCircle timerProgress;
    /**
     * Round timer, rebuilt for every question in showQuestion and started in afterChooseAnimWork;
     * its getNowTime feeds both scoring and guess time.
     */
    private RoundTimerAnimation progressAnimation;
    /**
     * Exit confirmation dialog; showExitDialog dismisses it after EXIT_DIALOG_TIMEOUT (15 s) and
     * finishGame dismisses it if it is still visible.
     */
    private DialogFragment exitDialog;
    private final int EXIT_DIALOG_TIMEOUT = 15000;


    private View helpLayout, timeHelpLayout, koriLayout;
    private View helpIcon, timeHelpIcon, koriIcon;
    private AppCompatImageView helpLayoutBtn, timeHelpLayoutBtn, koriLayoutBtn;
    private TextView helpCoinCount, timeHelpCoinCount, koriCoinCount;
    private RelativeLayout timerContainer;
    private FrameLayout userJumperLayout;
    private View userJumperBack, userJumperError, userJumperJump, userJumperScore;
    private FrameLayout enemyJumperLayout;
    private View enemyJumperBack, enemyJumperError, enemyJumperJump, enemyJumperScore;

    private boolean vibrateAllow;
    private Vibrator vibrator;

    private PicHolder userPic, enemyPic;
    private TextView userNameView, userSumScoreView, userAddScoreView;
    private TextView enemyNameView, enemySumScoreView, enemyAddScoreView;
    private TextView enemyChoice0Triganle, enemyChoice1Triganle, enemyChoice2Triganle, enemyChoice3Triganle;
    private TextView userChoice0Triganle, userChoice1Triganle, userChoice2Triganle, userChoice3Triganle;
    private TextView splashText;
    private View choicesLayout;
    private ImageView questionImage;
    private LinearLayout textQuestionContainer;
    private RelativeLayout imageQuestionContainer;
    /**
     * Extra rings frozen at the main timer's percent when a side answers: secondTimer for the
     * first side to finish, thirdTimer for the second.
     */
    private MagicProgressCircle secondTimer, thirdTimer;
    private RelativeLayout userKoriTextContainer;
    private View userVersusIconContainer;
    private View userBlackCircle, userBlackCircleDark, userRedCircle;
    private TextView userSpeakerIcon, userKoriText;
    /**
     * A locked choice keeps its look when the round closes, because hideButoons fades out only
     * unlocked ones. Locks are set for the correct answer, a wrong pick, the robot's pick and
     * choices removed by the help, and resetRound clears them.
     */
    private boolean btn0Lock, btn1Lock, btn2Lock, btn3Lock;
    public boolean isSmallPhone;
    private boolean isTablet;

    private int backgroundSound = R.raw.match_background_sound;
    private int rightAnswerSound = R.raw.rightanswer_sound;
    private int clockSound = R.raw.clock_sound;
    private DialogLostEvent dialogLostEvent;
    /**
     * Encoded running sum of per-round guess times; finishGame divides it by 7 for the average.
     */
    private String userSumGuessTime = EncodeUtils.getZero();
    private String userSumScore;
    private UserSerializer enemyInfo;
    private String enemySumScore;
    /**
     * Set while a coin request is in flight. All three helps share it, so one pending request
     * makes the others show a wait toast.
     */
    private boolean isCallingServer;
    private boolean userBackedPressed = false;
    private boolean enemyBackedPressed = false;
    /**
     * Encoded score per question index 0 to 6; only rounds the player answers correctly are
     * written, and the others stay null.
     */
    private String[] userRoundScore = new String[7];

    @SuppressWarnings("ReturnOfCollectionOrArrayField")
    private List<String> screenShotPaths = new ArrayList<String>();
    /**
     * Posts all delayed UI steps. It is created with the activity, so its runnables run on the
     * main thread; clearResources removes everything it holds.
     */
    private Handler handler = new Handler();
    /**
     * Runnables posted through postDelayed, kept so that finish can remove them.
     */
    private List<Runnable> runnables = new ArrayList<Runnable>();
    private Robot robot;
    /**
     * Lets changeTextAnimation bounce the help buttons only once per round; afterChooseAnimWork
     * sets it back to true.
     */
    private boolean midTimeFlag = true;
    /**
     * True only while the timer is live for the player. choiceSelected and resetRound clear it, so
     * the timer's end listener treats only a real run-out as a timeout.
     */
    private boolean progressAnimationEnabled;
    /**
     * Robot answer delay in whole seconds. It is scaled by 1000 for the handler, and the round
     * length minus it is passed to getScore as the robot's remaining time.
     */
    private int enmeyChooseTime;
    /**
     * Together these record which side has finished the round; the side that finishes second sees
     * the other flag set and closes the round. nextRound clears both.
     */
    private boolean enemyChoiceReceived;
    private boolean userChoiceSent;

    /**
     * Fills the caller's intent with the questions, the opponent and the category and points it at
     * this activity; the same intent object is returned. The two objects go in as Serializable
     * extras so extractIntentValue can read them back with getSerializable.
     */
    public static Intent createIntent(final Context context, final Intent activityIntent,
                                      final int categoryId, final RandomQuestions questions, final UserSerializer enemyInfo) {
        activityIntent.putExtra(EXTRA_QUESTIONS, (java.io.Serializable) questions);
        activityIntent.putExtra(EXTRA_ENEMY_INFO, (java.io.Serializable) enemyInfo);
        activityIntent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        activityIntent.setClass(context, RobotGameActivity.class);
        return activityIntent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: the intent values must be read before initViews, which picks the choice
        // layout from the first question and shows the opponent. resetGame must come after
        // initViews because it sets view heights, and before startMatch because it sets the index
        // to -1.
        super.onCreate(savedInstanceState);
        extractIntentValue();
        isTablet = ViewUtils.isTablet(this);
        robot = new Robot(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);

        // The coin costs in GameActivity are static, so values stored in preferences replace them
        // for every screen that reads them; this must run before initViews displays the costs.
        try {
            if (!TextUtils.isEmpty(PreferenceHandler.getHelpCoinCount(this)))
                GameActivity.HELP_COIN_COST = PreferenceHandler.getHelpCoinCount(this);
            if (!TextUtils.isEmpty(PreferenceHandler.getTimeHelpCoinCount(this)))
                GameActivity.HELP_TIME_COIN_COST = PreferenceHandler.getTimeHelpCoinCount(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
        getSettings();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        resetGame();
        startMatch();
        PreferenceHandler.setResultUpdatedStatus(this, false);
    }

    public void getSettings() {
        vibrateAllow = PreferenceHandler.isVibrateAllowed(this);
    }

    @SuppressWarnings("unchecked")
    private void extractIntentValue() {
        // Any missing or wrongly typed extra is caught and logged, leaving that field and the ones
        // after it at their defaults.
        final Bundle extras = getIntent().getExtras();
        try {
            enemyInfo = (UserSerializer) extras.getSerializable(EXTRA_ENEMY_INFO);
            questions = ((RandomQuestions) extras.getSerializable(EXTRA_QUESTIONS)).getQuestionList();
            categoryId = extras.getInt(EXTRA_CATEGORY_ID, 0);
            category = DataBaseManager.getInstance().getCategory(categoryId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds all views, shows the help costs, both players' names and pictures, attaches the choice
     * layout, wires the help buttons and starts the background music.
     */
    private void initViews() {

        //Top View & Second Layer
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        userSumScoreView = (TextView) findViewById(R.id.matchActivity_userSumScore);
        userAddScoreView = (TextView) findViewById(R.id.matchActivity_userAddScore);
        enemySumScoreView = (TextView) findViewById(R.id.matchActivity_enemySumScore);
        enemyAddScoreView = (TextView) findViewById(R.id.matchActivity_enemyAddScore);

        //Question View & Choice Layout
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

        // Costs are stored encoded; they are decoded and passed through FontUtils.toPersianNumber
        // before display.
        helpCoinCount.setText(getString(R.string.coin_count, FontUtils.toPersianNumber(EncodeUtils.decodeNumber(GameActivity.HELP_COIN_COST))));

        timeHelpCoinCount = (TextView) findViewById(R.id.time_help_coin_count);

        timeHelpCoinCount.setText(getString(R.string.coin_count, FontUtils.toPersianNumber(EncodeUtils.decodeNumber(GameActivity.HELP_TIME_COIN_COST))));

        koriCoinCount = (TextView) findViewById(R.id.kori_coin_count);
        Profile profile = DataBaseManager.getInstance().getProfile();
        // The golden package time left is compared with the current time, so it acts as an end
        // time in milliseconds. Guests and expired packages see the kori cost, everyone else sees
        // the package text.
        if (profile.isGuest() || profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() <= 0) {
            koriCoinCount.setText(getString(R.string.coin_count, FontUtils.toPersianNumber(EncodeUtils.decodeNumber(GameActivity.KORI_COIN_COST))));
        } else {
            koriCoinCount.setText(getString(R.string.kori_special_package));
        }
        // Called only after the three coin-count views are bound, since it resizes them.
        setSmallPhoneSize();

        //Players Info

        userPic = (PicHolder) findViewById(R.id.matchActivity_userImage);
        enemyPic = (PicHolder) findViewById(R.id.matchActivity_enemyImage);
        userNameView = (TextView) findViewById(R.id.matchActivity_userName);
        enemyNameView = (TextView) findViewById(R.id.matchActivity_enemyName);

        //Layers
        choicesLayout = getLayoutInflater().inflate(R.layout.component_text_choices, null);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.matchActivity_choiceContainer).getLayoutParams();
        rootLayout.addView(choicesLayout, layoutParams);

        imageQuestionContainer = (RelativeLayout) findViewById(R.id.matchActivity_withImage_container);
        textQuestionContainer = (LinearLayout) findViewById(R.id.matchActivity_onlyText_container);

        // At this point the index still holds its default 0, so the container matches the first
        // question.
        prepareChoicesLayout();

        //Timer

        timerContainer = (RelativeLayout) findViewById(R.id.matchActivity_timer_container);
        timerProgress = (MagicProgressCircle) findViewById(R.id.matchActivity_total_progressWheel);
        secondTimer = (MagicProgressCircle) findViewById(R.id.matchActivity_second_progressWheel);
        thirdTimer = (MagicProgressCircle) findViewById(R.id.matchActivity_third_progressWheel);
        timerText = (TextView) findViewById(R.id.matchActivity_timer_text);

        //Splashing
        splashText = (TextView) findViewById(R.id.matchActivity_splashText);
        splashText.setVisibility(View.GONE);

        // The timer and the player's total start hidden; the intro animations reveal them.
        timerContainer.setVisibility(View.INVISIBLE);
        userSumScoreView.setVisibility(View.INVISIBLE);

        // The panel and its button both run the same click animation on the panel and then call
        // the same help action.
        helpLayout.setOnClickListener(view -> AnimationHelper.clickAnimation(helpLayout, () -> regularHelpUser()));
        helpLayoutBtn.setOnClickListener(view -> AnimationHelper.clickAnimation(helpLayout, () -> regularHelpUser()));

        timeHelpLayout.setOnClickListener(view -> AnimationHelper.clickAnimation(timeHelpLayout, () -> timeHelpUser()));
        timeHelpLayoutBtn.setOnClickListener(view -> AnimationHelper.clickAnimation(timeHelpLayout, () -> timeHelpUser()));

        koriLayout.setOnClickListener(view -> AnimationHelper.clickAnimation(koriLayout, () -> playKoriForOtherUser()));
        koriLayoutBtn.setOnClickListener(view -> AnimationHelper.clickAnimation(koriLayout, () -> playKoriForOtherUser()));

        //Jumper Views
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

        //user profile information
        userPic.setBackground(R.drawable.round_white);
        Profile userProfile = DataBaseManager.getInstance().getProfile();
        ImageLoaderHelper.load(this, userPic, userProfile.avatarLink, userProfile.getSex());
        userNameView.setText(userProfile.getDisplayName());

        //opponent profile information
        UserSerializer user = (UserSerializer) getIntent().getExtras().getSerializable("enemyInfo");
        this.enemyInfo = user;
        ImageLoaderHelper.load(this, enemyPic, enemyInfo.getAvatarLink(), enemyInfo.getSex());
        enemyNameView.setText(enemyInfo.getDisplayName());

        // Background music starts looped; onPause and onResume pause and resume it, and the kori
        // clip pauses it while it plays.
        MediaHelper.getInstance().playMusic(backgroundSound, true);
        userKoriTextContainer = (RelativeLayout) findViewById(R.id.userKoriTextContainer);
        userVersusIconContainer = findViewById(R.id.user_kalkal_container);
        userBlackCircle = findViewById(R.id.user_kalkal_back_circle);
        userBlackCircleDark = findViewById(R.id.user_kalkal_back_circle_dark);
        userRedCircle = findViewById(R.id.user_kalkal_red_circle);
        userSpeakerIcon = (TextView) findViewById(R.id.user_kalkal_speaker);
        userKoriText = (TextView) findViewById(R.id.userKoriText);

    }

    /**
     * On small phones, shrinks the help labels to 11 dip and the coin counts to 9 dip.
     */
    private void setSmallPhoneSize() {
        if (ViewUtils.isSmallPhone(this)) {
            TextView regularText = (TextView) findViewById(R.id.regular_help_text);
            regularText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            TextView timeText = (TextView) findViewById(R.id.time_help_text);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            helpCoinCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            timeHelpCoinCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            koriCoinCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        }

    }

    /**
     * Rebinds the choice views to the image or text set depending on the current question, so
     * later code can use chooseView0 to chooseView3 without knowing the mode.
     */
    private void prepareChoicesLayout() {
        if (isCurrentQuestionImage()) {
            loadImageContainer();
        } else {
            loadTextContainer();
        }
    }

    /**
     * Shows the image container, hides the text one, and rebinds the choices and both triangle
     * sets to the image ids. The choices start invisible and get this activity as their click
     * listener.
     */
    private void loadImageContainer() {
        imageQuestionContainer.setVisibility(View.VISIBLE);
        textQuestionContainer.setVisibility(View.INVISIBLE);

        //Question Image
        questionImage = (ImageView) choicesLayout.findViewById(R.id.questionImage);
        questionImage.setVisibility(View.INVISIBLE);

        chooseView0 = (TextView) findViewById(R.id.image_chooseBtn_0);
        chooseView1 = (TextView) findViewById(R.id.image_chooseBtn_1);
        chooseView2 = (TextView) findViewById(R.id.image_chooseBtn_2);
        chooseView3 = (TextView) findViewById(R.id.image_chooseBtn_3);

        userChoice0Triganle = (TextView) findViewById(R.id.image_chooseBtn_0_yourChoose);
        userChoice1Triganle = (TextView) findViewById(R.id.image_chooseBtn_1_yourChoose);
        userChoice2Triganle = (TextView) findViewById(R.id.image_chooseBtn_2_yourChoose);
        userChoice3Triganle = (TextView) findViewById(R.id.image_chooseBtn_3_yourChoose);

        enemyChoice0Triganle = (TextView) findViewById(R.id.image_chooseBtn_0_enemyChoose);
        enemyChoice1Triganle = (TextView) findViewById(R.id.image_chooseBtn_1_enemyChoose);
        enemyChoice2Triganle = (TextView) findViewById(R.id.image_chooseBtn_2_enemyChoose);
        enemyChoice3Triganle = (TextView) findViewById(R.id.image_chooseBtn_3_enemyChoose);

        chooseView0.setOnClickListener(this);
        chooseView1.setOnClickListener(this);
        chooseView2.setOnClickListener(this);
        chooseView3.setOnClickListener(this);

        chooseView0.setVisibility(View.INVISIBLE);
        chooseView1.setVisibility(View.INVISIBLE);
        chooseView2.setVisibility(View.INVISIBLE);
        chooseView3.setVisibility(View.INVISIBLE);
    }

    /**
     * Text-mode counterpart of loadImageContainer, binding the same fields to the text ids.
     */
    private void loadTextContainer() {

        imageQuestionContainer.setVisibility(View.INVISIBLE);
        textQuestionContainer.setVisibility(View.VISIBLE);

        chooseView0 = (TextView) findViewById(R.id.text_chooseBtn_0);
        chooseView1 = (TextView) findViewById(R.id.text_chooseBtn_1);
        chooseView2 = (TextView) findViewById(R.id.text_chooseBtn_2);
        chooseView3 = (TextView) findViewById(R.id.text_chooseBtn_3);

        userChoice0Triganle = (TextView) findViewById(R.id.text_chooseBtn_0_yourChoose);
        userChoice1Triganle = (TextView) findViewById(R.id.text_chooseBtn_1_yourChoose);
        userChoice2Triganle = (TextView) findViewById(R.id.text_chooseBtn_2_yourChoose);
        userChoice3Triganle = (TextView) findViewById(R.id.text_chooseBtn_3_yourChoose);

        enemyChoice0Triganle = (TextView) findViewById(R.id.text_chooseBtn_0_enemyChoose);
        enemyChoice1Triganle = (TextView) findViewById(R.id.text_chooseBtn_1_enemyChoose);
        enemyChoice2Triganle = (TextView) findViewById(R.id.text_chooseBtn_2_enemyChoose);
        enemyChoice3Triganle = (TextView) findViewById(R.id.text_chooseBtn_3_enemyChoose);

        chooseView0.setOnClickListener(this);
        chooseView1.setOnClickListener(this);
        chooseView2.setOnClickListener(this);
        chooseView3.setOnClickListener(this);

        chooseView0.setVisibility(View.INVISIBLE);
        chooseView1.setVisibility(View.INVISIBLE);
        chooseView2.setVisibility(View.INVISIBLE);
        chooseView3.setVisibility(View.INVISIBLE);
    }

    /**
     * The start splash uses state 0, so its end calls nextRound(true): 0 ms offset, 500 ms
     * fade-in, 2000 ms hold and 500 ms fade-out, about 3 s after the intro animations begin.
     */
    private void startMatch() {
        introAnimations();
        showSplash(getString(R.string.match_start), 0, 0, 500, SHOW_SPLASH_STOP_TIME, 500);
    }

    /**
     * @param state 0 => startGame,
     *              1 => start round
     */
    private void showSplash(final String title, final int state, int offset, int fadeinTime, int stopTime, final int fadeoutTime) {

        // Timeline: fade in after the offset, hold for stopTime as the fade-out's start offset,
        // then fade out; only at the very end is the text hidden and the state dispatched. A later
        // round splash takes delay + 10 + 2000 + 80 ms.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setStartOffset(offset);
        fadeIn.setDuration(fadeinTime);
        fadeIn.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out is built in the fade-in's end callback, so the hold is counted from
                // the moment the text is fully shown.
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setStartOffset(stopTime);
                fadeOut.setDuration(fadeoutTime);
                splashText.startAnimation(fadeOut);

                fadeOut.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        splashText.setVisibility(View.GONE);
                        // State 0 starts the first round and state 1 shows the question; any other
                        // value only hides the text.
                        switch (state) {
                            case 0:
                                nextRound(true);
                                break;
                            case 1:
                                showQuestion();
                                break;
                            default:
                                break;

                        }

                    }
                });

            }
        });

        splashText.setText(title);
        splashText.setVisibility(View.VISIBLE);
        splashText.startAnimation(fadeIn);
    }

    /**
     * Sets up the round: a new timer, the question text and sender, the four shuffled choices and
     * the image if there is one, then starts the question and choice animations. The timer itself
     * starts later in afterChooseAnimWork.
     */
    private void showQuestion() {
        // The first callback pauses the clock sound only while the round is live; the second does
        // nothing.
        progressAnimation = new RoundTimerAnimation(timerProgress, timerText, ROUND_TIME, () -> {
            if (progressAnimationEnabled)
                MediaHelper.getInstance().pauseSoundEffect(R.raw.clock_sound);
        }, () -> {

        });

        progressAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ignored once the player has answered or the round was reset, since both clear
                // progressAnimationEnabled before the timer is stopped.
                if (progressAnimationEnabled) {
                    onRoundTimedOut();
                }
            }
        });

        final Question currentQuestion = getCurrentQuestion();

        questionView.setText("\u200f" + currentQuestion.getTitle());
        if (!TextUtils.isEmpty(currentQuestion.getSenderName())) {
            questionSenderView.setText(getString(R.string.question_sender,
                    currentQuestion.getSenderName()));
        }
        // getShuffledChoices must return at least four entries, one for each choice view.
        ArrayList<String> choices = currentQuestion.getShuffledChoices();
        chooseView0.setText(choices.get(0));
        chooseView1.setText(choices.get(1));
        chooseView2.setText(choices.get(2));
        chooseView3.setText(choices.get(3));

        // Image questions load the picture with rounded corners and a default drawable, and the
        // choice layout's height param is set to the image-mode size.
        if (isCurrentQuestionImage()) {
            final int radius = getResources().getDimensionPixelSize(R.dimen.app_listItem_radius);
            ImageLoaderHelper.configureCacheableImage(this, questionImage, getCurrentQuestion().getNormalImage(),
                    R.drawable.default_question_image, null, radius);
            ViewGroup.LayoutParams layoutParams = choicesLayout.getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.choose_layout_height_imageMode);
        }
        questionViewAnimate();
        chooseViewAnimate();

    }

    /**
     * Fades the question text in over 240 ms after a 10 ms offset. Its start also fades in the
     * sender line when that has text; its end fades in the image for image questions.
     */
    private void questionViewAnimate() {

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setStartOffset(QUESTION_ANIMATION_OFFSET);
        fadeIn.setDuration(QUESTION_ANIMATION_DURATION);
        fadeIn.setAnimationListener(new AnimationListener() {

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
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isCurrentQuestionImage()) {
                    YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            questionImage.setVisibility(View.VISIBLE);
                        }
                    }).duration(500).playOn(questionImage);

                }
            }
        });

        questionView.startAnimation(fadeIn);
    }

    /**
     * Position of the choice being faded in by showChooseViews; reset to 0 at the start of each
     * chain.
     */
    int chooseAnimCounter = 0;

    /**
     * Starts the choice fade chain with chooseView0, 1250 ms after the question is shown.
     */
    private void chooseViewAnimate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chooseAnimCounter = 0;
                showChooseViews(getChooseViews().get(0),false);
            }
        }, CHOOSE_ANIMATION_OFFSET);
    }

    /**
     * Fades the choice views in one after another; the last one starts the round.
     */
    private void showChooseViews(final View viewToAnimate,final boolean lastOne) {

        // Each view is disabled and shown as its fade starts, so taps before the timer starts are
        // ignored until unlockButtons. Trace: view0 ends and the counter becomes 1, so view1
        // fades; then 2 and view2; then 3 and view3 with 4 == 3 + 1 true, so view3's end calls
        // afterChooseAnimWork.
        YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewToAnimate.setEnabled(false);
                viewToAnimate.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (lastOne){
                    afterChooseAnimWork();
                }else {
                    chooseAnimCounter++;
                    final List<View> allChooseViews = getChooseViews();
                    showChooseViews(allChooseViews.get(chooseAnimCounter),allChooseViews.size()==chooseAnimCounter+1);
                }
            }
        }).duration(CHOOSE_ANIMATION_DURATION).playOn(viewToAnimate);
    }

    /**
     * Builds a fresh list of the current four choice fields on each call, so it follows the
     * rebinding done by prepareChoicesLayout.
     */
    private List<View> getChooseViews() {
        List<View> chooseList = new ArrayList<View>();
        chooseList.add(chooseView0);
        chooseList.add(chooseView1);
        chooseList.add(chooseView2);
        chooseList.add(chooseView3);
        return chooseList;
    }

    /**
     * Opens the round for input: starts the timer, marks it live, enables the choices, schedules
     * the robot's answer and enables all help panels and buttons.
     */
    private void afterChooseAnimWork() {
        timerProgress.startAnimation(progressAnimation);
        progressAnimationEnabled = true;
        unlockButtons();
        // Drawn fresh each round; enemyChooseRunnable reads the same field to compute the robot's
        // remaining time, so it must not change before the runnable fires.
        enmeyChooseTime = robot.getRandomChooserTime();
        handler.postDelayed(enemyChooseRunnable, enmeyChooseTime * 1000);
        // The kori panel and button are enabled here too, but once it has been used their click
        // listeners only show a toast, so it stays usable once per match.
        helpLayout.setEnabled(true);
        helpLayoutBtn.setEnabled(true);
        timeHelpLayout.setEnabled(true);
        timeHelpLayoutBtn.setEnabled(true);
        koriLayout.setEnabled(true);
        koriLayoutBtn.setEnabled(true);
        midTimeFlag = true;
    }

    /**
     * Removes two wrong choices for a coin cost. Guests pay from local coins with no server call;
     * others go through addUserCoin, and the choices are removed only when the response's coin
     * value is a Double.
     */
    private void regularHelpUser() {
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            if (PreferenceHandler.getGuestCoin(this) >= EncodeUtils.decodeNumber(GameActivity.HELP_COIN_COST)) {
                try {
                    Toaster.toast(this, getString(R.string.getCoinAndHelpUser), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PreferenceHandler.decreaseGuestCoin(this, GameActivity.HELP_COIN_COST);
                MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                removeChoiceButton();
            } else {
                Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAfterGame));
            }
            return;
        }
        // Blocks a second tap while a request is pending; both callbacks clear the flag.
        if (isCallingServer) {
            Toaster.toast(this, getString(R.string.please_be_patient));
            return;
        }
        isCallingServer = true;
        // On success the stored coin count is updated from the response before the choices are
        // removed; an exception in that block is logged and the choices stay.
        ServiceHelper.getInstance().addUserCoin(GameActivity.HELP_COIN_COST, false, new Callback<CoinResponse>() {

            @Override
            public void success(CoinResponse coinResponse, Response response) {
                isCallingServer = false;
                if (coinResponse.coin instanceof Double) {
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAndHelpUser), Toast.LENGTH_LONG);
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
                // A payment-required error means too few coins; any other error shows a
                // connection-failure toast.
                if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAfterGame));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.server_connecting_failed));

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
            }

        });
    }

    /**
     * Same payment flow as regularHelpUser, but a successful charge extends the round through
     * addUserTime.
     */
    private void timeHelpUser() {
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            if (PreferenceHandler.getGuestCoin(this) >= EncodeUtils.decodeNumber(GameActivity.HELP_TIME_COIN_COST)) {
                try {
                    // The toast shows the decoded value of the same encoded constant that
                    // addUserTime adds to the round in seconds.
                    Toaster.toast(this, getString(R.string.getCoinAndTime,
                            FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber("jFgA")))),
                            Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PreferenceHandler.decreaseGuestCoin(this, GameActivity.HELP_TIME_COIN_COST);
                MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                addUserTime();
            } else {
                Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAfterGame));
            }
            return;
        }
        if (isCallingServer) {
            Toaster.toast(this, getString(R.string.please_be_patient));
            return;
        }
        isCallingServer = true;
        ServiceHelper.getInstance().addUserCoin(GameActivity.HELP_TIME_COIN_COST, false, new Callback<CoinResponse>() {

            @Override
            public void success(CoinResponse coinResponse, Response response) {
                isCallingServer = false;
                if (coinResponse.coin instanceof Double) {
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAndTime,
                                FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber("jFgA")))),
                                Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse), coinResponse.getTimedCoin());
                        MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                        addUserTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isCallingServer = false;
                if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAfterGame));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.server_connecting_failed));

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
            }

        });
    }

    /**
     * Three cases: guests pay from local coins; members with an unexpired golden package play it
     * free; others pay through addUserCoin, and the clip starts in the success callback.
     */
    private void playKoriForOtherUser() {
        Profile profile = DataBaseManager.getInstance().getProfile();
        if (profile.isGuest()) {
            if (PreferenceHandler.getGuestCoin(this) >= EncodeUtils.decodeNumber(GameActivity.KORI_COIN_COST)) {
                try {
                    Toaster.toast(this, getString(R.string.getCoinAndPlayKori), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PreferenceHandler.decreaseGuestCoin(this, GameActivity.KORI_COIN_COST);
                MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
            } else {
                Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAfterGame));
            }
            return;
        } else if (!profile.isGuest() && profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0) {
            Toaster.toast(this, getString(R.string.getCoinAndPlayKori), Toast.LENGTH_LONG);
            sendPlayKoriEvent();
            return;
        }
        // The pending-request guard applies only to the paid server path; the first two branches
        // return before reaching it.
        if (isCallingServer) {
            Toaster.toast(this, getString(R.string.please_be_patient));
            return;
        }
        isCallingServer = true;
        ServiceHelper.getInstance().addUserCoin(GameActivity.KORI_COIN_COST, false, new Callback<CoinResponse>() {

            @Override
            public void success(CoinResponse coinResponse, Response response) {
                isCallingServer = false;
                if (coinResponse.coin instanceof Double) {
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAndPlayKori), Toast.LENGTH_LONG);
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
                if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.getCoinAfterGame));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    try {
                        Toaster.toast(RobotGameActivity.this, getString(R.string.server_connecting_failed));

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Disables the kori help for the rest of the match, then picks one of eleven clips at random,
     * with the voice chosen by the opponent's sex: 2 selects WOMEN_VOICE and any other value
     * MEN_VOICE. The starting values of the two locals are overwritten before use.
     */
    private void sendPlayKoriEvent() {
        disableKoriButton();
        int genderIndicator = 123;
        int genderValue = 1;
        int koriIndex = new Random().nextInt(11) + 1; //1 - 11
        genderValue = enemyInfo.getSex();
        if (genderValue == 2)
            genderIndicator = WOMEN_VOICE;
        else
            genderIndicator = MEN_VOICE;
        doUserInfinity(genderIndicator, koriIndex);
    }

    /**
     * Pauses the background music and hides the player's picture at once; 1000 ms later it shows
     * the clip's text, plays the clip and starts the circle animation.
     */
    private void doUserInfinity(final int voice, final int koriIndex) {

        try {
            MediaHelper.getInstance().pauseMusic(backgroundSound);
            handler.postDelayed(() -> {
                try {
                    setUserKoriTextAndShow(getKoriText(voice, koriIndex));
                    MediaHelper.getInstance().playMusic(getInfintiyId(voice, koriIndex), false);
                    // The clip's duration is read right after playMusic and must be set before
                    // vibrateUserBlackCircle, which uses it as its animation length.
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
     * Fades the player's picture out during the kori display; showUserImageBg reverses it when the
     * animation ends.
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
     * Maps voice and index 2 to 11 to the matching string; index 1 and any value outside 2 to 11
     * fall to the first string of that voice.
     */
    private String getKoriText(int voice, int index) {
        int resoource = R.string.pesarune1;
        if (voice == WOMEN_VOICE) {
            switch (index) {
                case 2:
                    resoource = R.string.dokhtarune2;
                    break;
                case 3:
                    resoource = R.string.dokhtarune3;
                    break;
                case 4:
                    resoource = R.string.dokhtarune4;
                    break;
                case 5:
                    resoource = R.string.dokhtarune5;
                    break;
                case 6:
                    resoource = R.string.dokhtarune6;
                    break;
                case 7:
                    resoource = R.string.dokhtarune7;
                    break;
                case 8:
                    resoource = R.string.dokhtarune8;
                    break;
                case 9:
                    resoource = R.string.dokhtarune9;
                    break;
                case 10:
                    resoource = R.string.dokhtarune10;
                    break;
                case 11:
                    resoource = R.string.dokhtarune11;
                    break;
                default:
                    resoource = R.string.dokhtarune1;
                    break;

            }
        } else {

            switch (index) {
                case 2:
                    resoource = R.string.pesarune2;
                    break;
                case 3:
                    resoource = R.string.pesarune3;
                    break;
                case 4:
                    resoource = R.string.pesarune4;
                    break;
                case 5:
                    resoource = R.string.pesarune5;
                    break;
                case 6:
                    resoource = R.string.pesarune6;
                    break;
                case 7:
                    resoource = R.string.pesarune7;
                    break;
                case 8:
                    resoource = R.string.pesarune8;
                    break;
                case 9:
                    resoource = R.string.pesarune9;
                    break;
                case 10:
                    resoource = R.string.pesarune10;
                    break;
                case 11:
                    resoource = R.string.pesarune11;
                    break;
                default:
                    resoource = R.string.pesarune1;
                    break;

            }

        }
        return getString(resoource);
    }


    /**
     * Same mapping as getKoriText but to raw audio resources; both must stay in step so the text
     * matches the clip.
     */
    private int getInfintiyId(int voice, int index) {
        int resoource = R.raw.pesarune1;
        if (voice == WOMEN_VOICE) {
            switch (index) {
                case 2:
                    resoource = R.raw.dokhtarune2;
                    break;
                case 3:
                    resoource = R.raw.dokhtarune3;
                    break;
                case 4:
                    resoource = R.raw.dokhtarune4;
                    break;
                case 5:
                    resoource = R.raw.dokhtarune5;
                    break;
                case 6:
                    resoource = R.raw.dokhtarune6;
                    break;
                case 7:
                    resoource = R.raw.dokhtarune7;
                    break;
                case 8:
                    resoource = R.raw.dokhtarune8;
                    break;
                case 9:
                    resoource = R.raw.dokhtarune9;
                    break;
                case 10:
                    resoource = R.raw.dokhtarune10;
                    break;
                case 11:
                    resoource = R.raw.dokhtarune11;
                    break;
                default:
                    resoource = R.raw.dokhtarune1;
                    break;

            }
        } else {

            switch (index) {
                case 2:
                    resoource = R.raw.pesarune2;
                    break;
                case 3:
                    resoource = R.raw.pesarune3;
                    break;
                case 4:
                    resoource = R.raw.pesarune4;
                    break;
                case 5:
                    resoource = R.raw.pesarune5;
                    break;
                case 6:
                    resoource = R.raw.pesarune6;
                    break;
                case 7:
                    resoource = R.raw.pesarune7;
                    break;
                case 8:
                    resoource = R.raw.pesarune8;
                    break;
                case 9:
                    resoource = R.raw.pesarune9;
                    break;
                case 10:
                    resoource = R.raw.pesarune10;
                    break;
                case 11:
                    resoource = R.raw.pesarune11;
                    break;
                default:
                    resoource = R.raw.pesarune1;
                    break;

            }

        }
        return resoource;
    }

    /**
     * Length of the current kori clip as reported by MediaHelper, used directly as the animation
     * duration in ms.
     */
    private int INFINITY_DURATION;

    /**
     * Pulses the three circles through nine scale values played twice, 18 keyframes across the
     * clip length. With the linear interpolator each of the 17 steps takes an equal share, for
     * example 3400 ms / 17 = 200 ms. Its end restores the music and the picture and hides the
     * text.
     */
    private void vibrateUserBlackCircle() {

        final float v1 = 1.1f;
        final float v2 = .8f;
        final float v3 = 1.2f;
        final float v4 = 1.0f;
        final float v5 = 0.9f;
        final float v6 = 1.1f;
        final float v7 = 0.9f;
        final float v8 = 1.1f;
        final float v9 = 1.0f;

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(userBlackCircle, "scaleX", v1, v2, v3, v4, v5, v6, v7, v8, v9, v1, v2, v3, v4, v5, v6, v7, v8, v9);
        ObjectAnimator scaleXDark = ObjectAnimator.ofFloat(userBlackCircleDark, "scaleX", v1, v2, v3, v4, v5, v6, v7, v8, v9, v1, v2, v3, v4, v5, v6, v7, v8, v9);
        ObjectAnimator scaleXRed = ObjectAnimator.ofFloat(userRedCircle, "scaleX", v1, v2, v3, v4, v5, v6, v7, v8, v9, v1, v2, v3, v4, v5, v6, v7, v8, v9);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(userBlackCircle, "scaleY", v1, v2, v3, v4, v5, v6, v7, v8, v9, v1, v2, v3, v4, v5, v6, v7, v8, v9);
        ObjectAnimator scaleYDark = ObjectAnimator.ofFloat(userBlackCircleDark, "scaleY", v1, v2, v3, v4, v5, v6, v7, v8, v9, v1, v2, v3, v4, v5, v6, v7, v8, v9);
        ObjectAnimator scaleYRed = ObjectAnimator.ofFloat(userRedCircle, "scaleY", v1, v2, v3, v4, v5, v6, v7, v8, v9, v1, v2, v3, v4, v5, v6, v7, v8, v9);

        animatorSet.playTogether(scaleX, scaleY, scaleXDark, scaleYDark, scaleXRed, scaleYRed);
        animatorSet.setDuration(Math.round(INFINITY_DURATION));
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                userSpeakerIcon.setVisibility(View.VISIBLE);
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                userVersusIconContainer.setVisibility(View.INVISIBLE);
                MediaHelper.getInstance().resumeMusic(backgroundSound);
                showUserImageBg();
                hideUserKoriText();
            }
        });
        animatorSet.start();
    }


    /**
     * Sets the kori text and drops its container in; the container becomes visible as the
     * animation starts.
     */
    private void setUserKoriTextAndShow(String koriText) {
        try {
            userKoriText.setText(koriText);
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
     * Fades the text out and hides its container when the fade ends.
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
            }).duration(500).playOn(userKoriTextContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getHelp gives the two choice texts to remove. Any choice whose text equals either is hidden
     * and locked, so hideButoons leaves it alone; the help panel is then marked used for this
     * round.
     */
    private void removeChoiceButton() {
        ArrayList<String> helps = getCurrentQuestion().getHelp();

        if (chooseView0.getText().toString().equals(helps.get(0)) || chooseView0.getText().toString().equals(helps.get(1))) {
            chooseView0.setVisibility(View.INVISIBLE);
            btn0Lock = true;
        }
        if (chooseView1.getText().toString().equals(helps.get(0)) || chooseView1.getText().toString().equals(helps.get(1))) {
            chooseView1.setVisibility(View.INVISIBLE);
            btn1Lock = true;

        }
        if (chooseView2.getText().toString().equals(helps.get(0)) || chooseView2.getText().toString().equals(helps.get(1))) {
            chooseView2.setVisibility(View.INVISIBLE);
            btn2Lock = true;
        }
        if (chooseView3.getText().toString().equals(helps.get(0)) || chooseView3.getText().toString().equals(helps.get(1))) {
            chooseView3.setVisibility(View.INVISIBLE);
            btn3Lock = true;
        }
        helpButtonUsed();
        sendUseRegularHelp();
    }


    private void sendUseTimeHelp() {

    }

    /**
     * Extends the live timer to ROUND_TIME plus the decoded constant in seconds times 1000, and
     * marks the time help used.
     */
    private void addUserTime() {
        progressAnimation.updateDuration(ROUND_TIME + EncodeUtils.decodeNumber("jFgA") * 1000);
        timeHelpButtonUsed();
    }

    private void sendUseRegularHelp() {

    }

    /**
     * Re-enables only the button and hides the used marker; afterChooseAnimWork enables the panel
     * itself again.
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
     * Disables the panel and its button and shows the used marker until resetRound.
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
     * Besides disabling the views, it replaces both click listeners with a toast. Nothing in this
     * class restores the original listeners, so the kori help works once per match even though
     * afterChooseAnimWork re-enables the views.
     */
    private void disableKoriButton() {
        koriLayout.setEnabled(false);
        koriLayoutBtn.setEnabled(false);
        koriIcon.setVisibility(View.VISIBLE);
        koriLayoutBtn.setOnClickListener(view -> Toaster.toast(RobotGameActivity.this, getString(R.string.kori_used_once)));
        koriLayout.setOnClickListener(view -> Toaster.toast(RobotGameActivity.this, getString(R.string.kori_used_once)));
    }

    /**
     * Questions from the intent; list order is round order.
     */
    private List<Question> questions;

    /**
     * Returns an empty Question when the index is out of range, such as -1 before the first round,
     * or when the list is null.
     */
    private Question getCurrentQuestion() {
        try {
            return questions.get(currentQuestionIdx);
        } catch (Exception e) {
            e.printStackTrace();
            return new Question();
        }
    }

    private boolean isLastQuestion() {

        return (currentQuestionIdx == MAX_QUESTION_INDEX);
    }

    private int getQuestionNumber() {
        return currentQuestionIdx + 1;
    }


    /**
     * A question counts as an image question when its image field is non-empty.
     */
    private boolean isCurrentQuestionImage() {
        return (!TextUtils.isEmpty(getCurrentQuestion().getImage()));
    }

    @Override
    public void onClick(final View view) {
        choiceSelected(view);
    }


    /**
     * The player's side of the round. Everything is disabled, the clock sound stops and
     * progressAnimationEnabled is cleared before the timer can be stopped, so its end listener
     * does not count a timeout. If the robot already answered, thirdTimer freezes, the robot's
     * pick is shown, the rest fade out and nextRound runs; otherwise secondTimer marks the
     * player's moment and enemyChooseRunnable closes the round later.
     */
    private void choiceSelected(final View view) {
        disableView(chooseView0, chooseView1, chooseView2, chooseView3, helpLayout,
                timeHelpLayout, helpLayoutBtn, timeHelpLayoutBtn, koriLayout, koriLayoutBtn);

        MediaHelper.getInstance().pauseSoundEffect(clockSound);
        progressAnimationEnabled = false;
        userChoiceSent = true;
        checkUserAnswer(view);

        if (enemyChoiceReceived) {
            thirdTimer.setPercent(timerProgress.getPercent());
            progressAnimation.stop();
            showEnemyAnswer(enemyChoice);
            hideButoons();
            nextRound(false);
        } else {
            secondTimer.setPercent(timerProgress.getPercent());
        }

    }

    /**
     * Scores or penalises by comparing the tapped text with the answer, then highlights the
     * correct choice in either case.
     */
    private void checkUserAnswer(final View view) {
        final CharSequence userChoice = ((TextView) view).getText();
        boolean isAnswerTrue = getCurrentQuestion().isAnswer(userChoice.toString());
        if (isAnswerTrue) {
            setUserAnswerCorrect();

        } else {
            setUserAnswerWrong(view);

        }
        showRightAnswer(view);
    }

    /**
     * Scores a correct answer: getScore is fed the timer's getNowTime, the result is stored for
     * this round, the bar is raised, the +N label is animated and the encoded total is updated.
     */
    private void setUserAnswerCorrect() {
        final String elapsedTimeEncoded = getScore(progressAnimation.getNowTime());
        userRoundScore[currentQuestionIdx] = elapsedTimeEncoded;
        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME_LOW);
        MediaHelper.getInstance().playMusic(rightAnswerSound, DEFAULT_VOLUME, false, false);
        jumpUserScore(EncodeUtils.decodeNumber(elapsedTimeEncoded));
        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME);
        userAddScoreView.setText("+" + FontUtils.toPersianNumber(String.valueOf(EncodeUtils.decodeNumber(elapsedTimeEncoded))));
        // Totals are kept encoded: decode both values, add them, encode again. The visible total
        // only changes when the label animation ends, about 300 + 2000 ms later.
        userSumScore = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(userSumScore) + EncodeUtils.decodeNumber(elapsedTimeEncoded));

        // The +N label starts three times larger and 1.5 widths to the left, then shrinks, fades
        // and slides down one height with strong deceleration.
        final AnimationSet anim = new AnimationSet(true);
        anim.setDuration(SUMSCORE_DURATION);
        anim.setStartOffset(300);
        anim.setInterpolator(new DecelerateInterpolator(4f));
        anim.addAnimation(new AlphaAnimation(1f, 0f));
        anim.addAnimation(new ScaleAnimation(3f, 1f, 3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        anim.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f));
        anim.setFillAfter(true);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                userSumScoreView.setText(FontUtils.toPersianNumber(EncodeUtils.decodeNumber(userSumScore)));
            }
        });
        userAddScoreView.startAnimation(anim);
    }

    /**
     * Full category score when the answer comes at the start of the round, otherwise half of it
     * plus a share of the remaining time; doubled on the last question.
     */
    private String getScore(final int elapsedTime) {
        String score;
        // Example with a category score of 100 and ROUND_TIME of 10 s: a value of 9, 10 or 11
        // gives the full 100, while 5 gives 100 / 2 + (int)(50 × 5 / 10.0) = 75. Integer division
        // halves first, so an odd score of 75 gives 37 per half.
        if (Math.abs(elapsedTime - (ROUND_TIME / 1000)) <= 1) {
            score = category.getCategoryScoreEncoded();
        } else {
            score = EncodeUtils.encodeNumber((EncodeUtils.decodeNumber(category.getCategoryScoreEncoded()) / 2) +
                    (int) ((EncodeUtils.decodeNumber(category.getCategoryScoreEncoded()) / 2) * ((float) elapsedTime / (ROUND_TIME / 1000))));
        }
        // The last round doubles the score, so 75 becomes 150.
        if (isLastQuestion()) {
            score = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(score) * 2);
        }
        return score;
    }


    /**
     * Marks a lost round for the player: flashes the error overlay for 600 ms and, when a choice
     * was tapped, colours it red, locks it and shows the player's triangle on it. A null view,
     * which comes from the timeout, skips the choice part. Vibrates for 300 ms when settings
     * allow.
     */
    private void setUserAnswerWrong(final View view) {
        userJumperError.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(600);
        userJumperError.startAnimation(anim);
        userJumperError.setVisibility(View.GONE);

        if (view != null) {
            final TextView view1 = (TextView) view;
            view1.setTextColor(Color.WHITE);
            view.setBackgroundResource(R.drawable.list_item_bg_red);
            // The tapped choice is found by text equality, so if two choices had identical text
            // the first would match.
            if (view1.getText().equals(chooseView0.getText())) {
                btn0Lock = true;
                userChoice0Triganle.setVisibility(View.VISIBLE);
            } else if (view1.getText().equals(chooseView1.getText())) {
                btn1Lock = true;
                userChoice1Triganle.setVisibility(View.VISIBLE);
            } else if (view1.getText().equals(chooseView2.getText())) {
                btn2Lock = true;
                userChoice2Triganle.setVisibility(View.VISIBLE);
            } else if (view1.getText().equals(chooseView3.getText())) {
                btn3Lock = true;
                userChoice3Triganle.setVisibility(View.VISIBLE);
            }
            view.setVisibility(View.VISIBLE);
        }

        if (vibrateAllow) {
            vibrator.vibrate(300);
        }
    }

    /**
     * Finds the choice whose text equals the answer, turns it green and locks it; if the player
     * tapped it, it also bounces and gets the player's triangle. Also runs on timeout with a null
     * view.
     */
    private void showRightAnswer(final View view) {
        final String rightAnswer = questions.get(currentQuestionIdx).getAnswer();
        if (chooseView0.getText().toString().equals(rightAnswer)) {
            if (view != null && ((TextView) view).getText().equals(chooseView0.getText())) {
                animateQuestionItem(view);
                userChoice0Triganle.setVisibility(View.VISIBLE);
            }
            chooseView0.setTextColor(Color.WHITE);
            chooseView0.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView0.setVisibility(View.VISIBLE);
            btn0Lock = true;
        } else if (chooseView1.getText().toString().equals(rightAnswer)) {
            if (view != null && ((TextView) view).getText().equals(chooseView1.getText())) {
                animateQuestionItem(view);
                userChoice1Triganle.setVisibility(View.VISIBLE);
            }
            chooseView1.setTextColor(Color.WHITE);
            chooseView1.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView1.setVisibility(View.VISIBLE);
            btn1Lock = true;
        } else if (chooseView2.getText().toString().equals(rightAnswer)) {
            if (view != null && ((TextView) view).getText().equals(chooseView2.getText())) {
                animateQuestionItem(view);
                userChoice2Triganle.setVisibility(View.VISIBLE);
            }
            chooseView2.setTextColor(Color.WHITE);
            chooseView2.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView2.setVisibility(View.VISIBLE);
            btn2Lock = true;
        } else if (chooseView3.getText().toString().equals(rightAnswer)) {
            if (view != null && ((TextView) view).getText().equals(chooseView3.getText())) {
                animateQuestionItem(view);
                userChoice3Triganle.setVisibility(View.VISIBLE);
            }
            chooseView3.setTextColor(Color.WHITE);
            chooseView3.setBackgroundResource(R.drawable.list_item_bg_green);
            chooseView3.setVisibility(View.VISIBLE);
            btn3Lock = true;
        }
        // Guess time for this round, added to the encoded running sum; it is counted for every
        // round, whether answered or timed out.
        final int guessTime = Math.abs(progressAnimation.getNowTime() - EncodeUtils.decodeNumber(ROUND_TIME_ENCODE));
        Logger.w("guess Time : " + String.valueOf(guessTime));
        userSumGuessTime = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(userSumGuessTime) + guessTime);

    }

    /**
     * Raises the player's bar in proportion to the points out of the match maximum. Example: a 400
     * px bar back, 100 points and a category score of 100 (maximum 800) give 400 × 100 / 800 = 50
     * px. The jump bar animates over 400 ms, and the score bar grows by the same amount 600 ms
     * later.
     */
    private void jumpUserScore(final int time) {
        final int jumperJumpOldHeight = ((FrameLayout.LayoutParams) userJumperJump.getLayoutParams()).height;
        final int addHeight = (userJumperBack.getHeight() * time) / getMaxMatchPoint();
        userJumperJump.startAnimation(new JumperAnimation(userJumperJump, (jumperJumpOldHeight),
                jumperJumpOldHeight + addHeight, 400));

        handler.postDelayed(() -> {
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) userJumperScore.getLayoutParams();
            param.height += addHeight;
            userJumperScore.setLayoutParams(param);
        }, 600);
    }


    /**
     * Closes a round and opens the next. The screenshot is taken before resetRound so it captures
     * the finished round, and the first call has nothing to capture. The index is incremented
     * after resetRound is called but before its delayed body runs, so that body already sees the
     * new question.
     */
    private void nextRound(boolean firstRound) {
        enemyChoiceReceived = false;
        userChoiceSent = false;
        if (!firstRound)
            takeScreenShot();
        resetRound();
        currentQuestionIdx++;
        // 500 ms before the first round's splash and 2500 ms between later rounds.
        int delay = (firstRound) ? RESET_ROUND_DELAY / 5 : RESET_ROUND_DELAY;
        // After seven rounds the index reaches 7 and the match ends instead of showing another
        // splash.
        if (isQuestionEnds()) {
            finishGame("");
        } else {
            showSplash(isLastQuestion() ? getString(R.string.lastRound) :
                            getString(R.string.round, FontUtils.toPersianNumber(String.valueOf(getQuestionNumber()))),
                    1, delay, SHOW_SPLASH_FADEIN_TIME, SHOW_SPLASH_STOP_TIME, SHOW_SPLASH_FADEOUT_TIME);
        }
    }

    private boolean isQuestionEnds() {
        return (currentQuestionIdx == MAX_QUESTION_INDEX + 1);
    }

    /**
     * Clears the live flag and the error overlays at once; the rest waits 2500 ms so the closed
     * round stays visible. That wait must end before the next splash calls showQuestion: later
     * rounds reach it after 2500 + 10 + 2000 + 80 = 4590 ms and the first after 500 + 10 + 2000 +
     * 80 = 2590 ms, so a splash shorter than the reset delay would let the reset wipe the new
     * question.
     */
    private void resetRound() {
        progressAnimationEnabled = false;
        userJumperError.setVisibility(View.INVISIBLE);
        enemyJumperError.setVisibility(View.INVISIBLE);

        handler.postDelayed(() -> {

            timerProgress.setPercent(0f);
            timerText.setText(FontUtils.toPersianNumber(String.valueOf((ROUND_TIME / 1000))));
            secondTimer.setPercent(0f);
            thirdTimer.setPercent(0f);

            questionView.setText("");
            questionSenderView.setText("");

            questionSenderView.setVisibility(View.INVISIBLE);
            // Rebinds the choices for the now-current question, so the colours, visibility and
            // locks set below apply to that set.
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

            userChoice0Triganle.setVisibility(View.INVISIBLE);
            userChoice1Triganle.setVisibility(View.INVISIBLE);
            userChoice2Triganle.setVisibility(View.INVISIBLE);
            userChoice3Triganle.setVisibility(View.INVISIBLE);
            Logger.d(TAG, "hide triangle View #########");

            enemyChoice0Triganle.setVisibility(View.INVISIBLE);
            enemyChoice1Triganle.setVisibility(View.INVISIBLE);
            enemyChoice2Triganle.setVisibility(View.INVISIBLE);
            enemyChoice3Triganle.setVisibility(View.INVISIBLE);

            btn0Lock = false;
            btn1Lock = false;
            btn2Lock = false;
            btn3Lock = false;
            enableHelpButton();
            enableTimeHelpButton();
        }, RESET_ROUND_DELAY);
    }

    /**
     * Dismisses the exit dialog, checks the score, builds the result intent and finishes the
     * activity.
     */
    private void finishGame(String logMessage) {
        Logger.d(TAG, "finishGame(). backed=" + userBackedPressed + " & matchLog=" + logMessage);
        dismissDialogs();
        // A total above getMaxMatchPoint is reset to zero and a toast is shown.
        if (EncodeUtils.decodeNumber(userSumScore) > getMaxMatchPoint()) {
            userSumScore = EncodeUtils.getZero();
            Toaster.toast(this, getString(R.string.hecker_detection_text));
        }

        // Integer average over the seven rounds; a sum of 52 gives 7.
        final String userAverageGuessTime = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(userSumGuessTime) / 7);
        int[] questionIds = new int[questions.size()];
        for (int i = 0; i < questions.size(); i++)
            questionIds[i] = questions.get(i).getId();

        // Passes both totals, the average guess time, the opponent, the log message, both
        // back-pressed flags, the question ids in round order and the screenshot paths.
        final Intent result = ResultActivity.createIntent(this, categoryId, userSumScore,
                userAverageGuessTime, enemySumScore, enemyInfo, logMessage, userBackedPressed,
                enemyBackedPressed, questionIds, screenShotPaths.toArray(
                new String[screenShotPaths.size()]), true);
        startActivity(result);
        finish();
    }

    /**
     * Asks whether to leave. The left button ends the match with FORCE_LOOSE and the back-pressed
     * flag set; a tracked runnable dismisses the dialog after 15 s if it is still visible.
     */
    private void showExitDialog() {

        try {
            exitDialog = DialogHelper.showDialog(getSupportFragmentManager(),
                    R.string.exite_match, R.string.doyouwant_exit,
                    R.string.yes, R.string.no,
                    false, false,
                    new DialogButtonsClickListenerAdapter() {

                        @Override
                        public void onLeftButtonClick() {
                            try {
                                userBackedPressed = true;
                                finishGame(FORCE_LOOSE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();

        }
        postDelayed(() -> {
            try {
                if (exitDialog != null) {
                    if (exitDialog.isVisible()) {
                        exitDialog.dismiss();
                        exitDialog = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, EXIT_DIALOG_TIMEOUT);
    }

    /**
     * Adds a runnable only once, so posting the same one twice keeps a single entry.
     */
    private void addRunnable(final Runnable runnable) {
        if (!runnables.contains(runnable)) {
            runnables.add(runnable);
        }
    }

    /**
     * Posts through the shared handler and records the runnable for removeRunnables.
     */
    private void postDelayed(final Runnable runnable, final long delay) {
        handler.postDelayed(runnable, delay);
        addRunnable(runnable);
    }

    /**
     * Removes only runnables posted through postDelayed; other posts on the handler are cleared by
     * clearResources in onDestroy.
     */
    private void removeRunnables() {
        for (final Runnable runnable : runnables) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Dismisses only a visible dialog, allowing state loss so the call still works after the
     * activity's state has been saved.
     */
    private void dismissDialog(final DialogFragment dialog) {

        try {
            if (dialog != null) {
                if (dialog.isVisible()) {
                    Logger.d(TAG, "dialog dismissed . . . ");
                    try {
                        dialog.dismissAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dismissDialogs() {
        try {
            dismissDialog(exitDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Stores a dialog reported as lost on the event bus and tries to show it; play-invite dialogs
     * are ignored here.
     */
    @Subscribe
    public void onDialogLost(final DialogLostEvent dialogLost) {
        if (dialogLost.getDialog() instanceof PlayInviteDialogFragment)
            return;
        this.dialogLostEvent = dialogLost;
        try {
            showLostDialogIfAny();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Answers a play invite by telling the other user, through InviteToPlayHelper, that this user
     * is playing.
     */
    @Subscribe
    public void onInviteToPlayReceived(final UserIsPlaying user) {
        try {
            InviteToPlayHelper.sendUserIsPlayingMessage(user.getOtherUserId(), "action_friend_is_playing", user.getOtherUserOneSignalId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored dialog under its tag and then drops it, so each lost dialog is tried once
     * even if showing it throws.
     */
    private void showLostDialogIfAny() {
        if (isDialogLost()) {

            try {
                dialogLostEvent.getDialog().show(getSupportFragmentManager(), dialogLostEvent.getTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogLostEvent = null;
        }
    }

    private boolean isDialogLost() {
        return dialogLostEvent != null;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Resumes the background music and sets the in-game flag; onPause reverses both.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume() called");
        MediaHelper.getInstance().resumeMusic(backgroundSound);
        try {
            PreferenceHandler.setInGame(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        showLostDialogIfAny();
    }

    /**
     * Also clears the screen-on, turn-on, keyguard-dismiss and show-when-locked window flags.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaHelper.getInstance().pauseMusic(backgroundSound);
        PreferenceHandler.setInGame(this, false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Removes tracked runnables and releases MediaHelper before finishing, so no sound or tracked
     * delayed step continues after the activity leaves.
     */
    @Override
    public void finish() {
        Logger.d(TAG, "finish()");
        removeRunnables();
        MediaHelper.getInstance().release();
        super.finish();

    }

    /**
     * Unregisters from the event bus and clears resources; each block logs its exceptions so
     * super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
            clearResources();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void clearResources() {
        try {
            // Removes every pending callback and message on the handler, including the robot's
            // answer and any delayed round reset.
            handler.removeCallbacksAndMessages(null);
            runnables.clear();
            disconnectRunnable = null;
            connLostRunnable = null;
            if (infiniteAnimations != null && infiniteAnimations.size() > 0) {
                for (final ValueAnimator valueAnimator : infiniteAnimations) {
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
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // getBoolean returns false when the key is missing from the bundle.
        enemyBackedPressed = savedInstanceState.getBoolean("enemyBackPressed");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hides the system UI whenever the window regains focus, such as after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        Logger.d("onWindowFocusChanged() called. hasFocues: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ViewUtils.hideSystemUi(this);
        }
    }

    /**
     * Zeroes the four bar heights through their layout params, sets the encoded sums to
     * EncodeUtils.getZero and the index to -1, so the first nextRound lands on 0.
     */
    private void resetGame() {
        userJumperScore.getLayoutParams().height = 0;
        userJumperJump.getLayoutParams().height = 0;
        enemyJumperScore.getLayoutParams().height = 0;
        enemyJumperJump.getLayoutParams().height = 0;
        userSumGuessTime = EncodeUtils.getZero();
        userSumScore = EncodeUtils.getZero();
        enemySumScore = EncodeUtils.getZero();
        userSumScoreView.setText(FontUtils.toPersianNumber(EncodeUtils.decodeNumber(userSumScore)));
        enemySumScoreView.setText(FontUtils.toPersianNumber(EncodeUtils.decodeNumber(enemySumScore)));
        currentQuestionIdx = -1;
    }

    /**
     * Intro: the bars slide in, the pictures drop in, and the timer, totals, help panels, names
     * and score labels fade in from 600 ms onward.
     */
    private void introAnimations() {

        jumperSlideAnimation();
        picHolderSlideAnimation();
        roundProgressFadeAnimation();
        textsFadeAnimation();
    }

    private void jumperSlideAnimation() {

        // The player's bar slides 50 px in from the left and the opponent's 50 px in from the
        // right, each over 1200 ms.
        Animation leftToRight = new TranslateAnimation(-50.0f, 0, 0, 0);
        leftToRight.setDuration(START_ANIM_DURATION);
        userJumperLayout.startAnimation(leftToRight);
        userJumperLayout.setVisibility(View.VISIBLE);

        Animation rightToLeft = new TranslateAnimation(+50.0f, 0, 0, 0);
        rightToLeft.setDuration(START_ANIM_DURATION);
        enemyJumperLayout.startAnimation(rightToLeft);
        enemyJumperLayout.setVisibility(View.VISIBLE);
    }

    private void picHolderSlideAnimation() {
        Animation topToBottom = new TranslateAnimation(0, 0, -100, 0);
        topToBottom.setDuration(START_ANIM_DURATION);

        // One animation object runs on both pictures, sliding them 100 px down into place.
        userPic.startAnimation(topToBottom);
        userPic.setVisibility(View.VISIBLE);

        enemyPic.startAnimation(topToBottom);
        enemyPic.setVisibility(View.VISIBLE);

    }

    private void roundProgressFadeAnimation() {
        // The timer fades in starting at 600 ms and lasting 1200 ms; its container becomes visible
        // as the fade starts.
        handler.postDelayed(() -> {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    timerContainer.setVisibility(View.VISIBLE);
                }

            }).duration(START_ANIM_DURATION).playOn(timerContainer);
        }, START_ANIM_DURATION / 2);
    }

    private void textsFadeAnimation() {
        // One shared alpha animation with a 600 ms offset and 1200 ms length; fill-after keeps the
        // views opaque when it ends.
        final Animation right2Left = new AlphaAnimation(0, 1);
        right2Left.setStartOffset(START_ANIM_DURATION / 2);//600
        right2Left.setDuration(START_ANIM_DURATION);//1200
        right2Left.setFillAfter(true);
        userSumScoreView.startAnimation(right2Left);
        userSumScoreView.setVisibility(View.VISIBLE);

        enemySumScoreView.startAnimation(right2Left);
        enemySumScoreView.setVisibility(View.VISIBLE);

        helpLayout.startAnimation(right2Left);
        timeHelpLayout.startAnimation(right2Left);
        koriLayout.startAnimation(right2Left);

        findViewById(R.id.matchActivity_userName).startAnimation(right2Left);
        findViewById(R.id.matchActivity_enemyName).startAnimation(right2Left);

        findViewById(R.id.matchActivity_userScore).startAnimation(right2Left);
        findViewById(R.id.matchActivity_enemyScore).startAnimation(right2Left);
    }

    /**
     * Disables each view passed in; a null argument would throw.
     */
    private void disableView(final View... Views) {
        for (final View view : Views) {
            view.setEnabled(false);
        }
    }

    /**
     * Fades out every unlocked choice; locked ones, such as the correct answer, marked picks and
     * removed choices, keep their state.
     */
    private void hideButoons() {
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
     * Sets INVISIBLE at once and plays a fade that starts 1100 ms later and lasts 360 ms.
     */
    private void hideView(final View view) {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setStartOffset(1100);
        anim.setDuration(360);
        view.startAnimation(anim);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Enables and shows all four choices at the start of input.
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

    private void helpButtonAnimation() {
        final AnimationSet anim = new AnimationSet(true);
        anim.setDuration(250);
        anim.setRepeatCount(2);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setInterpolator(new OvershootInterpolator());
        anim.addAnimation(new ScaleAnimation(1, 0.8f, 1, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        anim.addAnimation(new AlphaAnimation(1f, 0.2f));
    }

    /**
     * The timer ran out with no tap: inputs are disabled, the correct answer is shown, the rest
     * fade, the error flashes with no choice marked, and the player's side counts as done. If the
     * robot already answered the round closes here; otherwise enemyChooseRunnable closes it.
     */
    private void onRoundTimedOut() {
        disableView(chooseView0, chooseView1, chooseView2, chooseView3, helpLayout,
                timeHelpLayout, helpLayoutBtn, timeHelpLayoutBtn, koriLayout, koriLayoutBtn);
        showRightAnswer(null);
        hideButoons();
        setUserAnswerWrong(null);
        userChoiceSent = true;

        if (enemyChoiceReceived) {
            progressAnimation.stop();
            showEnemyAnswer(enemyChoice);
            hideButoons();
            nextRound(false);
        }
    }

    /**
     * Copies the window's drawing cache to a bitmap and writes it as a quality-90 JPEG to a
     * timestamped file in the cache dir. The path is added before writing, so it is listed even
     * when the write fails.
     */
    private void takeScreenShot() {

        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);
        Bitmap bit = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);
        String fileDir = getCacheDir().getPath() + File.separator + "screenShot" + System.currentTimeMillis();
        screenShotPaths.add(fileDir);
        File imageFile = new File(fileDir);
        OutputStream fout = null;
        try {
            fout = new FileOutputStream(imageFile);
            bit.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.flush();
            fout.close();
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Judges the robot's choice and adds its score. time is the robot's remaining time in seconds
     * and goes straight into getScore.
     */
    public void checkEnemyAnswer(final CharSequence enemyChoice, int time) {
        Logger.w(TAG, "check enemy answer . . .");
        // The background is lowered while the answer sound starts and raised right after.
        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME_LOW);
        MediaHelper.getInstance().playMusic(rightAnswerSound, DEFAULT_VOLUME, false, false);
        final boolean isAnswerTrue = getCurrentQuestion().isAnswer(
                enemyChoice.toString());
        if (isAnswerTrue) {
            Logger.w(TAG, "Enemy answer is correct");
            setEnemyAnswerCorrect(time);
        } else {
            Logger.w(TAG, "Enemy answer is wrong");
            setEnemyAnswerWrong();
        }


        MediaHelper.getInstance().setVolume(backgroundSound, BACKGORUND_SOUND_VOLUME);
    }

    /**
     * Robot counterpart of setUserAnswerCorrect, scored from the remaining time passed in; its +N
     * label uses plain digits.
     */
    private void setEnemyAnswerCorrect(final int elapsedTime) {
        String score = getScore(elapsedTime);
        enemySumScore = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(enemySumScore) + EncodeUtils.decodeNumber(score));
        jumpEnemyScore(EncodeUtils.decodeNumber(score));
        enemyAddScoreView.setText("+" + EncodeUtils.decodeNumber(score));

        final AnimationSet anim = new AnimationSet(true);
        anim.setDuration(SUMSCORE_DURATION);
        anim.setStartOffset(300);
        anim.setInterpolator(new DecelerateInterpolator(4f));
        anim.addAnimation(new AlphaAnimation(1f, 0f));
        anim.addAnimation(new ScaleAnimation(3f, 1f, 3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        anim.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f));
        anim.setFillAfter(true);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enemySumScoreView.setText(FontUtils.toPersianNumber(EncodeUtils.decodeNumber(enemySumScore)));
            }
        });
        enemyAddScoreView.startAnimation(anim);

    }

    /**
     * Flashes the opponent's error overlay for 600 ms.
     */
    private void setEnemyAnswerWrong() {
        enemyJumperError.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(600);
        enemyJumperError.startAnimation(anim);
        enemyJumperError.setVisibility(View.GONE);
    }

    /**
     * Marks the robot's pick. If that choice is already locked, only the robot's triangle is added
     * so its colour stays; otherwise it turns green or red by correctness, gets the triangle and
     * is locked so hideButoons keeps it.
     */
    @SuppressWarnings({"deprecation", "ResourceType"})
    private void showEnemyAnswer(final CharSequence enemyChoice) {
        if (enemyChoice.equals(chooseView0.getText().toString())) {
            if (btn0Lock) {
                enemyChoice0Triganle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(enemyChoice.toString())) {
                    chooseView0.setTextColor(Color.WHITE);
                    chooseView0.setBackgroundResource(R.drawable.list_item_bg_green);

                } else {
                    chooseView0.setTextColor(Color.WHITE);
                    chooseView0.setBackgroundResource(R.drawable.list_item_bg_red);
                }
                enemyChoice0Triganle.setVisibility(View.VISIBLE);
                btn0Lock = true;
            }
        } else if (enemyChoice.equals(chooseView1.getText().toString())) {
            if (btn1Lock) {
                enemyChoice1Triganle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(enemyChoice.toString())) {
                    chooseView1.setTextColor(Color.WHITE);
                    chooseView1.setBackgroundResource(R.drawable.list_item_bg_green);
                } else {
                    chooseView1.setTextColor(Color.WHITE);
                    chooseView1.setBackgroundResource(R.drawable.list_item_bg_red);
                }
                enemyChoice1Triganle.setVisibility(View.VISIBLE);
                btn1Lock = true;
            }
        } else if (enemyChoice.equals(chooseView2.getText().toString())) {
            if (btn2Lock) {
                enemyChoice2Triganle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(enemyChoice.toString())) {
                    chooseView2.setTextColor(Color.WHITE);
                    chooseView2.setBackgroundResource(R.drawable.list_item_bg_green);
                } else {
                    chooseView2.setTextColor(Color.WHITE);
                    chooseView2.setBackgroundResource(R.drawable.list_item_bg_red);
                }
                enemyChoice2Triganle.setVisibility(View.VISIBLE);
                btn2Lock = true;
            }
        } else if (enemyChoice.equals(chooseView3.getText().toString())) {
            if (btn3Lock) {
                enemyChoice3Triganle.setVisibility(View.VISIBLE);
            } else {
                if (getCurrentQuestion().isAnswer(enemyChoice.toString())) {
                    chooseView3.setTextColor(Color.WHITE);
                    chooseView3.setBackgroundResource(R.drawable.list_item_bg_green);
                } else {
                    chooseView3.setTextColor(Color.WHITE);
                    chooseView3.setBackgroundResource(R.drawable.list_item_bg_red);
                }
                enemyChoice3Triganle.setVisibility(View.VISIBLE);
                btn3Lock = true;
            }
        }

    }

    /**
     * Opponent counterpart of jumpUserScore, using the same proportion to getMaxMatchPoint.
     */
    private void jumpEnemyScore(final int score) {
        final int jumperJumpOldHeight = ((FrameLayout.LayoutParams) enemyJumperJump.getLayoutParams()).height;
        final int addHeight = (enemyJumperBack.getHeight() * score) / getMaxMatchPoint();
        enemyJumperJump.startAnimation(new JumperAnimation(enemyJumperJump, (jumperJumpOldHeight),
                jumperJumpOldHeight + addHeight, 400));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) enemyJumperScore.getLayoutParams();
                param.height += addHeight;
                enemyJumperScore.setLayoutParams(param);
            }
        }, 600);
    }

    /**
     * Squeezes the view to 0.8 and back over 250 ms.
     */
    public void animateQuestionItem(final View view) {
        final AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(view, "scaleX", 1f, .8f, 1f);
        final ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(view, "scaleY", 1f, .8f, 1f);

        animatorSet.playTogether(bounceAnimX, bounceAnimY);
        animatorSet.setDuration(250);
        animatorSet.start();
    }

    /**
     * Bounces the help and time-help buttons whose panels are enabled, at most once per round.
     */
    public void changeTextAnimation() {
        if (midTimeFlag) {
            if (helpLayout.isEnabled()) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                }).duration(500).playOn(helpLayoutBtn);
            }
            if (timeHelpLayout.isEnabled()) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                }).duration(500).playOn(timeHelpLayoutBtn);

            }
            midTimeFlag = false;
        }

    }



    /**
     * Match maximum: eight times the category score, which equals six rounds at full category
     * score plus a doubled seventh. A score of 100 gives 800; it scales both bars and caps the
     * final total.
     */
    private int getMaxMatchPoint() {
        return 8 * category.getCategoryScore();
    }

    /*************************************
     *               Robot Stuff Section *
     *************************************/

    private Runnable enemyChooseRunnable = new Runnable() {
        @Override
        public void run() {
            // The robot picks by index from the question's choice list, with the index supplied by
            // Robot.
            ArrayList<String> enemyChoices = getCurrentQuestion().creatQuestionArrayList();
            enemyChoice = enemyChoices.get(robot.getRandomChoose());
            // The remaining time passed to scoring is 10 minus the delay in seconds; with a 5 s
            // delay and a category score of 100, a correct pick scores 50 + 25 = 75.
            checkEnemyAnswer(enemyChoice, (ROUND_TIME / 1000) - enmeyChooseTime);
            enemyChoiceReceived = true;

            // Mirror of choiceSelected: if the player is already done, thirdTimer freezes and the
            // round closes; otherwise secondTimer marks the robot's moment.
            if (userChoiceSent) {
                thirdTimer.setPercent(timerProgress.getPercent());
                progressAnimation.stop();
                showEnemyAnswer(enemyChoice);
                hideButoons();
                nextRound(false);
            } else {
                secondTimer.setPercent(timerProgress.getPercent());
            }
            handler.removeCallbacksAndMessages(enemyChooseRunnable);
        }
    };

    private Runnable disconnectRunnable;
    private Runnable connLostRunnable;

    /**
     * Voice codes compared in getKoriText and getInfintiyId.
     */
    private final int MEN_VOICE = 123;
    private final int WOMEN_VOICE = 124;

    /**
     * Value animators that clearResources cancels and clears.
     */
    private List<ValueAnimator> infiniteAnimations = new ArrayList<ValueAnimator>();

}
