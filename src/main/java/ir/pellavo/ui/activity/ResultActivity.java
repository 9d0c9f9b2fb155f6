/*
 * Drives the end-of-match screen. It reads encoded scores, the enemy profile and a match log from
 * the launching Intent, decides win, draw or loss and the coin and score changes, saves them
 * locally and, unless the player is a guest, sends them to the server once per match. Every banner
 * state (waiting, failed, success) passes through fadeOutAndShowResultBanner, and the
 * isDataUpdated and isDataUpdatedFailed flags hold back the play and chat buttons until the update
 * settles. One main-thread Handler sequences the timed steps: entry animations, confetti, the coin
 * dialog, achievement popups and the KalKal clip. A scroll listener cross-fades the big banner
 * into a compact toolbar.
 */
package ir.pellavo.ui.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.plattysoft.leonids.ParticleSystem;
import com.zalsavik.vas3gapi.Vas3G;
import com.zalsavik.vas3gapi.Vas3gApplication;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.anim.RoundLevelAnimation;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.db.RecentPlayers;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.model.rest.ResultResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.receiver.NewMessageReceiver;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.adapter.ResultDrawingPagerAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.ObservableScrollView;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Match data lives in instance fields that are filled once in onCreate, and nearly every view step
 * is wrapped in its own try/catch. A failing animation, a missing view or a null profile field is
 * therefore only printed, and the rest of the screen keeps working. When changing a step, keep it
 * inside such a block, or one exception can stop a whole chain of posted work.
 */
public class ResultActivity extends BaseAppCompatActivity {

    public static final String TAG = "ResultActivity";
    /**
     * Keys for the Intent extras that createIntent writes and extractValues reads. USER_SUM_SCORE
     * and ENEMY_SUM_SCORE are also reused as keys in the saved-instance Bundle, so renaming them
     * changes both places at once.
     */
    public static final String CATEGORY_ID = "categoryId";
    public static final String USER_SUM_SCORE = "userSumScore";
    public static final String USER_AVG_GUESS_TIME = "userAvgGuessTime";
    public static final String ENEMY_SUM_SCORE = "enemySumScore";
    public static final String ENEMY_PROFILE = "enemyProfile";
    public static final String MATCH_LOG = "matchLog";
    public static final String ENEMY_BACK_PRESSED = "enemyBackPressed";
    public static final String USER_BACK_PRESSED = "userBackPressed";
    public static final String QUESTION_IDS = "questionIds";
    public static final String SCREEN_SHOT_PATH = "screenShotPath";
    public static final String ROBOT_GAME = "robotGame";
    /**
     * Selectors passed as the first argument of getKoriText and getInfintiyId. WOMEN_VOICE picks
     * the dokhtarune strings and sounds; any other value, MEN_VOICE included, picks the pesarune
     * set. doInfinity chooses between them from the enemy's sex.
     */
    private final int MEN_VOICE = 123;
    private final int WOMEN_VOICE = 124;
    //--------- update data ui statuses ------
    private final int UPDATE_SUCCESSFUL = 11, UPDATE_WAITING = 12, UPDATE_FAILED = 13;
    //------- static item name for coin rate ---------
    private final String ROUND_SCORE = "wFyP#jFgA";
    /**
     * Like ROUND_SCORE above, these strings are never shown as text. decodeNumber turns WIN_COIN,
     * DRAW_COIN and FINISH_GAME_POINT into the amounts that updateUserCoin and the score getters
     * add. DECREASE_COIN is instead stored into uCCount as it stands, because that field already
     * holds encoded amounts.
     */
    private final String WIN_COIN = "nsBS";
    private final String DRAW_COIN = "cPDM";
    private final String FINISH_GAME_POINT = "DSfq#Gwle";
    private final String DECREASE_COIN = "DSfq";
    private final String DECREASE_SCORE = "jFgA#Gwle";
    /**
     * Status tags kept in userGameStatus. updateGameValues compares them with equals,
     * checkInfinity switches on them (they are compile-time constants, so they can be case
     * labels), and syncGameResultWithServer sends the chosen tag to the server unchanged.
     */
    private final String USER_WIN = "jFgAACSGSwle";
    private final String USER_LOOSE = "jFgQAWEGSwle";
    private final String USER_DRAW = "QAXPqwEGSmj";
    //-------------END----------------
    //-------------- animation and confetti ----------------
    public static final float DECELERATE_FACTOR = 3f;
    /**
     * Passed as the duration of every RoundLevelAnimation built in WheelAnimation.
     * DECELERATE_FACTOR above feeds the DecelerateInterpolator those animations use, so the ring
     * slows down as it nears its target.
     */
    public static final int ROUND_LEVEL_ANIMATION_DURATION = 600;
    //-------------------- update game result --------------------
    private int enemyTotalScore;
    /**
     * Set at the end of onCreate. onDialogLost ignores any DialogLostEvent whose time stamp is
     * earlier, so only dialogs lost while this screen exists are shown again.
     */
    private long activityStartTimeStamp;
    /**
     * The local player's profile, loaded in onCreate. syncGameResultWithServer replaces it with a
     * fresh database copy on success, and levelUp and updateGameValues write their changes back
     * through DataBaseManager.
     */
    private Profile profile;
    private RelativeLayout parent;
    private ObservableScrollView resultScrollview;
    private RelativeLayout scrollToButtonContainer;
    private FloatingActionButton btnScrollToButton;
    private TextView scrollToButtonIcon;
    private RelativeLayout gameResultPopupContainer;
    private TextView gameResultPopup;
    private TextView gameResultIcon, gameResultErrorIcon;
    private ProgressView updateWaitingProgress;
    private RelativeLayout detailContainer;
    private FrameLayout userImageContainer, enemyImageContainer, enemyOnlyImageContainer;
    private View userImageBg, enemyImageBg;
    private PicHolder userImage, enemyImage;
    private LinearLayout userScoreContainer, enemyScoreContainer;
    private TextView userScoreBadgeTxt, userScoreBadgeIcon;
    private TextView enemyScoreBadgeTxt, enemyScoreBadgeIcon;
    private LinearLayout playersDetailContainer;
    private TextView userName, enemyName, userAge, enemyAge;
    private LinearLayout userCoinAgeContainer, enemyCoinAgeContainer;
    private TextView userCoin, enemyCoin;
    private LinearLayout floatingButtonContainer;
    private LinearLayout playWithCurrentTextContainer, playBtnTextContainer, chatBtnTextContainer;
    private FloatingActionButton playWithCurrentBtn, playAgainBtn, chatBtn;
    private RelativeLayout shareButtonContainer;
    private FloatingActionButton shareBtn;
    private TextView chatButtonTextFirstRow, chatButtonTextSecondRow, chatButtonIcon;
    private RelativeLayout scoreSectionTitle;
    private TextView roundScore, finishGameScore, multiplier, seeVideoScore, finalScore;
    private TextView roundScoreTitle, finishGameScoreTitle, multiplierTitle, seeVideoScoreTitle, finalScoreTitle;
    private LinearLayout bottomBarContainer;
    /**
     * Created only in startConfettiAnimation, which runs on the winning path of
     * setResultSuccessBanner. They are stopped five seconds later and cancelled in onDestroy.
     */
    private ParticleSystem rightConfetti, leftConfetti;
    private int screenWidth, screenHeight;
    /**
     * Set by the win branch of setValues and recomputed in setResultSuccessBanner. That method
     * reads it to pick confetti or the delayed loss path, then clears it so confetti starts at
     * most once per banner.
     */
    private boolean playConfetti;
    //------------ message receiver --------
    private NewMessageReceiver newMessageReceiver;
    /**
     * Holds the last DialogLostEvent received after this screen started. showLostDialogIfAny shows
     * its dialog on the next onPostResume and then clears it.
     */
    private DialogLostEvent dialogLostEvent;
    //----------- views ----------
    private RelativeLayout toolbarContainer;
    private LinearLayout toolbarDetailContainer;
    private View toolbarShadow;
    private RelativeLayout toolbarUserContainer, toolbarEnemyContainer;
    private PicHolder toolbarUserAvatar, toolbarEnemyAvatar;
    private TextView toolbarUserName, toolbarEnemyName, toolbarUserScoreText, toolbarEnemyScoreText;
    private TextView toolbarDataFailedText, toolbarDataFailedIcon;
    private RelativeLayout screenShotView;
    private LinearLayout copyRightContainer;
    private TextView userLevel;
    private MagicProgressCircle userLastScore, userThisRoundScore;
    /**
     * The player's rate after this match. updateRank and doubleRate set it, and WheelAnimation
     * reads it to compute where the level ring starts and ends.
     */
    private int newTotalXp;
    /**
     * Background track of the result screen. It starts after the score title fades in, doInfinity
     * pauses it for the KalKal clip, and afterCoinDialogWork resumes it unless that clip is still
     * playing.
     */
    private int musicRes = R.raw.result_page;
    private int winSound = R.raw.win, looseSound = R.raw.loose;
    private com.rey.material.widget.TextView showRankPageBtn;
    private ViewPager rankPager;
    //---------- top of screen ---------
    private ViewPager screenshotPager;
    private LinearLayout pagerIndicatorParent;
    /**
     * Index of the indicator that currently shows the filled circle, so onPageSelected can turn
     * exactly that one back into a stroke circle before filling the new one.
     */
    private int lastPosition;
    private RelativeLayout screenshotPagerTitle;
    private RelativeLayout reportQuestionContainer;
    /**
     * Encoded coin amounts won by the user (uCCount) and the enemy (eCCount), both starting at
     * encoded zero. updateUserCoin adds to them, and every read decodes them first. userGameStatus
     * holds one of the USER_* tags once updateUserCoin has run.
     */
    private String uCCount = encodeNumber(0), eCCount = encodeNumber(0), userGameStatus;
    /**
     * isCoinPositive turns false only in the back-press "forceLooseDecrease" case, where uCCount
     * holds an amount to subtract. The banner, the caption and the server call all read it to pick
     * the sign. isScorePositive selects the sign prefix of the round score and the form of
     * getUserFinalScoreEncoded.
     */
    private boolean isCoinPositive = true, isScorePositive = true;
    /**
     * isCoinDialogUp stops the coin dialog from opening twice: stopConfettiAnimation and the
     * 8-second post after a sync both check it. showCoinDialog does nothing until isCoinUpdated is
     * true, which happens after a sync, for guests, or on a re-visit.
     */
    private boolean isCoinDialogUp = false, isCoinUpdated = false, isLevelUp = false;

    /**
     * Builds three category ids joined by "#", for example "4#9#2", and saves them as the
     * random-categories preference. Top categories fill the slots first, in list order. Any
     * remaining slot takes the shuffled non-top entry at the same index, so with one top category
     * the result is top[0], notTop[1], notTop[2]. The non-top list must therefore be longer than
     * the highest slot index it fills.
     */
    private void updateRandomCategories() {
        StringBuilder builder = new StringBuilder();
        List<Category> notTopCat = DataBaseManager.getInstance().getNotTopCategory();
        List<Category> topCats = DataBaseManager.getInstance().getTopsCategory();
        // Shuffling in place changes which non-top ids appear on each call, so getNotTopCategory
        // has to return a modifiable list.
        Collections.shuffle(notTopCat);
        for (int i = 0; i < 3; i++) {
            if (topCats != null && topCats.size() > i) {
                builder.append(topCats.get(i).getId());
                Logger.d("CAT", "tops : " + topCats.get(i).getId());
            } else {
                builder.append(notTopCat.get(i).getId());
                Logger.d("CAT", "not tops : " + notTopCat.get(i).getId());
            }
            // The separator goes only between entries, so the saved string always has exactly two
            // "#" characters.
            if (i < 2)
                builder.append("#");
        }
        PreferenceHandler.setRandomCategories(this, builder.toString());
    }

    /**
     * Both come from the Vas3gApplication in onCreate. page is set to IntroPage there.
     */
    private Vas3G vas3G;
    private Vas3G.Page page;

    /**
     * The order of steps matters. The extras (and any saved state) are read before the views,
     * because initView posts setValues, which needs enemyProfile and the scores.
     * updateGameDataWithServer comes after initView, because both its branches touch views that
     * initView assigns. activityStartTimeStamp is taken after EventBus registration, so events
     * that arrive from then on are compared against it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // These flags let the result screen turn the screen on, show over the lock screen, dismiss
        // the keyguard and stay awake. onPause clears all four again.
        try {
            //stop screen time out
            getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            //permit turn screen on when locking
            getWindow().addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
            //permit show on lock screen
            getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            //dismiss the keyguard
            getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Application application = getApplication();
        // The activity cannot run without the Vas3G instance. Any other Application type makes
        // onCreate throw before a layout is set.
        if (application instanceof Vas3gApplication) {
            vas3G = ((Vas3gApplication) application).vas3G();
        } else {
            throw new RuntimeException("Your app must implement Vas3gApplication");
        }
        page = Vas3G.Page.IntroPage;
        // Marks the player as no longer in a match before any result UI is built.
        PreferenceHandler.setInGame(this, false);
        setContentView(R.layout.activity_result);
        // The saved state is restored before extractValues, so the Intent's values then overwrite
        // the restored scores and categoryId. A recreated activity receives the same Intent again.
        // Only fields the Intent does not carry keep their saved values: the drawing paths, the
        // words, isAnimationPlayed, isDataUpdated and usedScoreGift.
        if (savedInstanceState != null) {
            restoreSaveInstance(savedInstanceState);
        }
        extractValues(getIntent().getExtras());
        // Loaded before initView, so setValues, which initView posts, finds both players' data in
        // place.
        profile = DataBaseManager.getInstance().getProfile();
        initToolbar();
        initView();
        initScreenShotView();
        updateGameDataWithServer();

        // The check avoids registering this subscriber a second time. onDestroy unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        activityStartTimeStamp = System.currentTimeMillis();
        try {
            // Deletes any stored play-invitation message from this enemy's id. An exception, for
            // example from a null enemyProfile, is only printed.
            DataBaseManager.getInstance().deletePlayInvitationMessage(enemyProfile.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After every finished match the first-login flag is cleared and three new random
        // categories are picked.
        PreferenceHandler.setFirsTimeLogin(this, false);
        updateRandomCategories();
    }

    /**
     * Match data from the launching Intent. The score strings stay encoded in these fields and are
     * decoded by the getters each time they are read.
     */
    private int categoryId;
    private int[] questionIds;
    private String enemySumScore;
    /**
     * Saved to and restored from the instance Bundle only. deleteCachedScreenShots deletes the
     * files at the two drawing paths when the activity is destroyed.
     */
    private String enemyDrawingPath, userDrawingPath;
    private String enemyWord, myWord;
    private String[] screenshotPath;
    /**
     * enemySpecialPackage and enemyTotalScore (above) arrive in the sync response, and
     * checkInfinity reads them to decide whether to play the KalKal clip.
     */
    private long enemySpecialPackage;
    private String userSumScore, userAvgGuessTime, matchLog;
    private UserSerializer enemyProfile;
    /**
     * userBackPressed sets the user's round score and finish points to 0 and forces a loss in
     * updateUserCoin. enemyBackPressed is read from the Intent together with it.
     */
    private boolean enemyBackPressed, userBackPressed;

    /**
     * Reads every extra under the keys that createIntent writes. Missing strings and arrays come
     * back null, and a missing category id becomes 0. A null Bundle or any exception calls
     * finish(), which only marks the activity to close; the rest of onCreate still runs
     * afterwards.
     */
    public void extractValues(Bundle extras) {
        try {
            if (extras == null)
                finish();
            // A categoryId of 0 makes initScreenShotView leave the category header empty.
            categoryId = extras.getInt(CATEGORY_ID, 0);
            userSumScore = extras.getString(USER_SUM_SCORE);
            userAvgGuessTime = extras.getString(USER_AVG_GUESS_TIME);
            enemySumScore = extras.getString(ENEMY_SUM_SCORE);
            screenshotPath = extras.getStringArray(SCREEN_SHOT_PATH);
            questionIds = extras.getIntArray(QUESTION_IDS);
            enemyProfile = (UserSerializer) extras.getSerializable(ENEMY_PROFILE);
            matchLog = extras.getString(MATCH_LOG);
            userBackPressed = extras.getBoolean(USER_BACK_PRESSED, false);
            enemyBackPressed = extras.getBoolean(ENEMY_BACK_PRESSED, false);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Builds the Intent that starts this screen. The score strings must already be encoded,
     * because the getters decode them with EncodeUtils. enemyProfile goes in as a Serializable,
     * and questionIds must run parallel to screenShotPath, because the report button indexes both
     * with the same pager position.
     */
    public static Intent createIntent(Context context, int categoryId, String userSumScore, String userAvgGuessTime, String enemySumScore,
                                      UserSerializer enemyProfile, String matchLog, boolean userBackPressed, boolean enemyBackPressed, int[] questionIds, String[] screenShotPath, boolean robotGame) {
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra(CATEGORY_ID, categoryId);
        intent.putExtra(USER_SUM_SCORE, userSumScore);
        intent.putExtra(USER_AVG_GUESS_TIME, userAvgGuessTime);
        intent.putExtra(ENEMY_SUM_SCORE, enemySumScore);
        intent.putExtra(ENEMY_PROFILE, enemyProfile);
        intent.putExtra(MATCH_LOG, matchLog);
        intent.putExtra(USER_BACK_PRESSED, userBackPressed);
        intent.putExtra(ENEMY_BACK_PRESSED, enemyBackPressed);
        intent.putExtra(QUESTION_IDS, questionIds);
        intent.putExtra(SCREEN_SHOT_PATH, screenShotPath);
        intent.putExtra(ROBOT_GAME, robotGame);
        return intent;
    }

    /**
     * A preference flag makes sure the game result is applied only once per match. The first call
     * runs updateGameResult and sets the flag at once, before the server has answered. A recreated
     * or relaunched screen then takes the else branch and shows the success banner from the state
     * already stored.
     */
    private void updateGameDataWithServer() {
        if (!PreferenceHandler.isResultUpdated(this)) {
            //send data to server
            Logger.d(TAG, "send game data to server");
            updateGameResult();

            // If the update has not settled within 12 seconds, the loading dialog appears.
            // showLoadingDialog checks isDataUpdated and isDataUpdatedFailed itself, so a run
            // after success or failure does nothing.
            handler.postDelayed(showLoadingDialog, 12000);
            PreferenceHandler.setResultUpdatedStatus(this, true);
        } else {

            // The data was sent on an earlier visit, so every gate opens at once: the play and
            // chat buttons work, the coin dialog may show and back presses are accepted.
            isDataUpdated = true;
            isCoinUpdated = true;
            allowBack = true;
            // Posted to the banner's queue, so the fade-out and the success banner run after
            // onCreate has returned and the views are attached.
            gameResultPopupContainer.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        fadeOutAndShowResultBanner(UPDATE_SUCCESSFUL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    private TextView speakerIcon;
    private RelativeLayout koriTextContainer;
    private TextView koriText;
    private View versusIconContainer;
    private View blackCircle, blackCircleDark, redCircle;


    /**
     * Looks up every view in activity_result. It then schedules the size fixes and setValues
     * through post, so they run after the first layout pass, when getWidth returns real values.
     */
    private void initView() {
        // The window's width and height in pixels. setViewPagerHeight uses their ratio to give the
        // drawings pager the screen's shape.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        parent = (RelativeLayout) findViewById(R.id.parent);
        resultScrollview = (ObservableScrollView) findViewById(R.id.result_scrollview);
        scrollToButtonContainer = (RelativeLayout) findViewById(R.id.scrollToBottomContainer);
        btnScrollToButton = (FloatingActionButton) findViewById(R.id.btnScrollToBottom);
        scrollToButtonIcon = (TextView) findViewById(R.id.scrollToButtonIcon);
        gameResultPopupContainer = (RelativeLayout) findViewById(R.id.result_popup_container);
        gameResultPopup = (TextView) findViewById(R.id.result_popup);
        gameResultIcon = (TextView) findViewById(R.id.result_question);
        gameResultErrorIcon = (TextView) findViewById(R.id.result_error_icon);
        updateWaitingProgress = (ProgressView) findViewById(R.id.result_waiting_to_update_progress);
        detailContainer = (RelativeLayout) findViewById(R.id.result_detail_container);
        userImageContainer = (FrameLayout) findViewById(R.id.result_user_image_container);
        enemyImageContainer = (FrameLayout) findViewById(R.id.result_enemy_image_container);
        enemyOnlyImageContainer = (FrameLayout) findViewById(R.id.result_enemy_only_image_container);
        userImageBg = findViewById(R.id.result_user_image_bg);
        enemyImageBg = findViewById(R.id.result_enemy_image_bg);
        userImage = (PicHolder) findViewById(R.id.result_user_image);
        enemyImage = (PicHolder) findViewById(R.id.result_enemy_image);
        userScoreContainer = (LinearLayout) findViewById(R.id.result_user_score_container);
        userScoreBadgeTxt = (TextView) findViewById(R.id.result_user_score_badge_text);
        userScoreBadgeIcon = (TextView) findViewById(R.id.result_user_score_badge_icon);
        enemyScoreContainer = (LinearLayout) findViewById(R.id.result_enemy_score_container);
        enemyScoreBadgeTxt = (TextView) findViewById(R.id.result_enemy_score_badge_text);
        enemyScoreBadgeIcon = (TextView) findViewById(R.id.result_enemy_score_badge_icon);
        playersDetailContainer = (LinearLayout) findViewById(R.id.detailContainer);
        userName = (TextView) findViewById(R.id.result_user_name);
        enemyName = (TextView) findViewById(R.id.result_enemy_name);
        userAge = (TextView) findViewById(R.id.result_user_age);
        enemyAge = (TextView) findViewById(R.id.result_enemy_age);
        userCoinAgeContainer = (LinearLayout) findViewById(R.id.result_user_location_coin_container);
        userCoin = (TextView) findViewById(R.id.result_user_coin_text);
        enemyCoinAgeContainer = (LinearLayout) findViewById(R.id.result_enemy_location_coin_container);
        enemyCoin = (TextView) findViewById(R.id.result_enemy_coin_text);
        floatingButtonContainer = (LinearLayout) findViewById(R.id.result_button_container);
        playWithCurrentTextContainer = (LinearLayout) findViewById(R.id.result_btn_play_with_current_text_container);
        playBtnTextContainer = (LinearLayout) findViewById(R.id.result_btn_play_text_container);
        chatBtnTextContainer = (LinearLayout) findViewById(R.id.result_btn_chat_text_container);
        playWithCurrentBtn = (FloatingActionButton) findViewById(R.id.result_play_with_current_btn);
        playAgainBtn = (FloatingActionButton) findViewById(R.id.result_play_btn);
        chatBtn = (FloatingActionButton) findViewById(R.id.result_chat_btn);
        shareButtonContainer = (RelativeLayout) findViewById(R.id.result_share_btn_container);
        shareBtn = (FloatingActionButton) findViewById(R.id.result_share_btn);
        chatButtonTextFirstRow = (TextView) findViewById(R.id.chat_text_first_row);
        chatButtonTextSecondRow = (TextView) findViewById(R.id.chat_text_second_row);
        chatButtonIcon = (TextView) findViewById(R.id.result_chat_btn_icon);
        scoreSectionTitle = (RelativeLayout) findViewById(R.id.result_score_section_title);
        // Four of the five score boxes get a tinted copy of the same rounded drawable, each in its
        // own palette color. The round-score box keeps the background from the layout.
        try {
            roundScore = (TextView) findViewById(R.id.result_round_score);
            finishGameScore = (TextView) findViewById(R.id.result_game_score);
            ViewUtils.setBackground(getResources(), finishGameScore, R.color.palette_pink_dark, R.drawable.result_score_purple_bg);
            multiplier = (TextView) findViewById(R.id.result_multiplier);
            ViewUtils.setBackground(getResources(), multiplier, R.color.palette_red_light_2, R.drawable.result_score_purple_bg);
            seeVideoScore = (TextView) findViewById(R.id.result_right_draw_score);
            ViewUtils.setBackground(getResources(), seeVideoScore, R.color.app_yellow, R.drawable.result_score_purple_bg);
            finalScore = (TextView) findViewById(R.id.result_final_score);
            ViewUtils.setBackground(getResources(), finalScore, R.color.palette_green_dark, R.drawable.result_score_purple_bg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        roundScoreTitle = (TextView) findViewById(R.id.result_round_score_text);
        finishGameScoreTitle = (TextView) findViewById(R.id.result_game_score_text);
        multiplierTitle = (TextView) findViewById(R.id.result_multiplier_text);
        seeVideoScoreTitle = (TextView) findViewById(R.id.result_see_video_score_text);
        finalScoreTitle = (TextView) findViewById(R.id.result_final_score_text);
        bottomBarContainer = (LinearLayout) findViewById(R.id.result_bottom_layouts_container);
        userLevel = (TextView) findViewById(R.id.result_user_level);
        userLastScore = (MagicProgressCircle) findViewById(R.id.result_progress_last_score);
        userThisRoundScore = (MagicProgressCircle) findViewById(R.id.result_progress_round_score);
        screenshotPager = (ViewPager) findViewById(R.id.result_drawings_pager);
        pagerIndicatorParent = (LinearLayout) findViewById(R.id.result_screenshot_indicator);
        screenshotPagerTitle = (RelativeLayout) findViewById(R.id.result_drawing_title);
        reportQuestionContainer = (RelativeLayout) findViewById(R.id.result_report_question_container);
        versusIconContainer = findViewById(R.id.result_kalkal_container);
        blackCircle = findViewById(R.id.result_kalkal_back_circle);
        blackCircleDark = findViewById(R.id.result_kalkal_back_circle_dark);
        redCircle = findViewById(R.id.result_kalkal_red_circle);
        speakerIcon = (TextView) findViewById(R.id.result_kalkal_speaker);
        koriTextContainer = (RelativeLayout) findViewById(R.id.koriTextContainer);
        koriText = (TextView) findViewById(R.id.koriText);
        // Reports the question behind the drawing currently shown. The pager index is used for
        // both questionIds and screenshotPath, so the two arrays must be the same length as the
        // pager's page count.
        findViewById(R.id.result_report_question_btn).setOnClickListener(new View.OnClickListener() {
                                                                             @Override
                                                                             public void onClick(View v) {
                                                                                 int index = screenshotPager.getCurrentItem();
                                                                                 showReportQuestionDialog(questionIds[index], screenshotPath[index]);
                                                                             }
                                                                         }
        );
        // Both size helpers post their work, so the heights are set from measured widths. Small
        // phones also get fixed-size score boxes right away.
        setImagesHeight();
        setViewPagerHeight();
        if (ViewUtils.isSmallPhone(this)) {
            setSmallPhoneSize();
        }
        // setValues is deferred to the parent's queue, so it runs after onCreate returns and after
        // the size fixes posted just above.
        parent.post(this::setValues);

        // The scroll-to-bottom button jumps to the end of the results, stops the icon's heartbeat
        // loop by clearing playAnimation, and fades itself out.
        btnScrollToButton.setOnClickListener(v -> {
            try {
                resultScrollview.post(() -> {
                    try {
                        resultScrollview.setSmoothScrollingEnabled(true);
                        resultScrollview.fullScroll(View.FOCUS_DOWN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // With playAnimation false, setHeartBeatAnimation stops restarting itself at its
                // next turn. slideScrollButtonUp sets the flag again and restarts the loop.
                playAnimation = false;
                try {
                    hideBtnScrollToBottom();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        Logger.d(TAG, "finish initViews");
    }

    /**
     * Opened by a tap on the success banner. The description is filled with the decoded WIN_COIN,
     * ROUND_SCORE and FINISH_GAME_POINT amounts, each passed through FontUtils.toPersianNumber.
     */
    private void showQuestionDialog() {
        try {
            DialogHelper.showDialog(getSupportFragmentManager(), R.string.helpDialogTitle,
                    getString(R.string.result_help_dialog_description,
                            FontUtils.toPersianNumber(String.valueOf(decodeNumber(WIN_COIN))),
                            FontUtils.toPersianNumber(String.valueOf(decodeNumber(ROUND_SCORE))),
                            FontUtils.toPersianNumber(String.valueOf(decodeNumber(FINISH_GAME_POINT)))),
                    getString(R.string.icon_cartooni_question_mark),
                    R.string.getit,
                    null, false, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RelativeLayout toolbarDataUpdateFailedContainer;

    /**
     * The compact toolbar stays hidden until the scroll listener fades it in. A tap on it scrolls
     * the results back to the top, but only while it is VISIBLE with an alpha above 0.
     */
    private void initToolbar() {
        Logger.d(TAG, "init toolbar");

        try {
            toolbarContainer = (RelativeLayout) findViewById(R.id.result_toolbar_container);
            toolbarDetailContainer = (LinearLayout) findViewById(R.id.toolbar_detail_container);
            toolbarShadow = findViewById(R.id.result_toolbar_shadow);
            toolbarUserContainer = (RelativeLayout) findViewById(R.id.result_toolbar_user_container);
            toolbarEnemyContainer = (RelativeLayout) findViewById(R.id.result_toolbar_enemy_container);
            toolbarUserAvatar = (PicHolder) findViewById(R.id.toolbar_result_toolbar_user_image);
            toolbarEnemyAvatar = (PicHolder) findViewById(R.id.toolbar_result_toolbar_enemy_image);

            toolbarUserName = (TextView) findViewById(R.id.toolbar_result_user_name);
            toolbarEnemyName = (TextView) findViewById(R.id.toolbar_result_enemy_name);
            toolbarUserScoreText = (TextView) findViewById(R.id.toolbar_result_user_score_badge_text);
            toolbarEnemyScoreText = (TextView) findViewById(R.id.toolbar_result_enemy_score_badge_text);

            // Strip that replaces the players' row in the toolbar after a failed update. The
            // scroll listener fades it in and attaches the retry click to it.
            toolbarDataUpdateFailedContainer = (RelativeLayout) findViewById(R.id.toolbar_update_data_failed_container);

            toolbarDataFailedText = (TextView) findViewById(R.id.result_toolbar_update_data_failed_text);
            toolbarDataFailedIcon = (TextView) findViewById(R.id.result_toolbar_update_data_failed_refresh_icon);

            //--------- setting view values -------------------------
            toolbarDataFailedText.setText(getString(R.string.failed_to_update));
            toolbarDataFailedIcon.setText(getString(R.string.icon_refresh));

            //------ setting view click listeners --------
            toolbarContainer.setOnClickListener(v -> {
                if (toolbarContainer.getVisibility() == View.VISIBLE && toolbarContainer.getAlpha() > 0f) {
                    resultScrollview.smoothScrollTo(0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the branded header that appears only in share screenshots. The category icon, color
     * and name are filled only when categoryId is positive and the database knows it. A color
     * string that Color.parseColor rejects, such as "zz1122", falls back to the last entry of
     * R.array.category_colors.
     */
    private void initScreenShotView() {
        Logger.d(TAG, "init screenshot");
        try {
            screenShotView = (RelativeLayout) findViewById(R.id.screenshotLayout);
            TextView categoryIcon = (TextView) findViewById(R.id.txtCategoryIcon);
            TextView categoryName = (TextView) findViewById(R.id.txtCategoryName);
            copyRightContainer = (LinearLayout) findViewById(R.id.copyRightContainner);
            TextView thunderIcon = (TextView) findViewById(R.id.thunderIcon);
            if (categoryId > 0 && DataBaseManager.getInstance().getCategory(categoryId) != null) {
                Category category = DataBaseManager.getInstance().getCategory(categoryId);
                categoryIcon.setText(category.getIcon());
                int color = 0;
                try {
                    color = Color.parseColor("#" + category.getColor());
                } catch (Exception e) {
                    e.printStackTrace();
                    int[] rand = getResources().getIntArray(R.array.category_colors);
                    color = rand[rand.length - 1];
                }
                ViewUtils.setBackgroundWithColor(getResources(), categoryIcon, color, R.drawable.oval_shape_blue);
                categoryName.setText(category.getName());
            }
            ViewUtils.setBackground(getResources(), thunderIcon, R.color.app_main_background, R.drawable.oval_shape_blue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every label from the two profiles and picks a provisional win or loss look before the
     * server has answered; setResultSuccessBanner repaints the banner later with stricter rules.
     * Runs once, posted from initView. At the end it schedules the entry animation one second
     * later, wires the buttons, applies block states and resets the scroll position.
     */
    private void setValues() {
        // Real opponents (a positive id) are remembered as recent players, but only for a
        // non-guest player.
        if (enemyProfile.getId() > 0 && !profile.isGuest()) {
            DataBaseManager.getInstance().insertRecentPlayer(new RecentPlayers(enemyProfile.getId(), enemyProfile.getFullName(), enemyProfile.getSex(), enemyProfile.getAvatarLink(), enemyProfile.getStateAndTownName(), enemyProfile.getGCMId()));
        }
        userName.setText(profile.getDisplayName());
        try {
            enemyName.setText(enemyProfile.getDisplayName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbarUserName.setText(profile.getDisplayName());
        try {
            toolbarEnemyName.setText(enemyProfile.getDisplayName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // An empty nickname on either side is shown as R.string.defultNickName. This text is
            // replaced by the score text a few lines later in both outcome branches.
            String enemyNickName = !TextUtils.isEmpty(enemyProfile.getNickName()) ? enemyProfile.getNickName() : getString(R.string.defultNickName);
            toolbarEnemyScoreText.setText(getString(R.string.nickName_label, enemyNickName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String userNickName = !TextUtils.isEmpty(profile.getNickName()) ? profile.getNickName() : getString(R.string.defultNickName);
            toolbarUserScoreText.setText(getString(R.string.nickName_label, userNickName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String userState = !TextUtils.isEmpty(profile.getStateAndTownName()) ? profile.getStateAndTownName() : getString(R.string.unknown);
        String enemyState = null;
        try {
            // The enemy's location falls back to "unknown" when stateCode is empty, even if
            // getStateAndTownName would return text.
            enemyState = !TextUtils.isEmpty(enemyProfile.stateCode) ? enemyProfile.getStateAndTownName() : getString(R.string.unknown);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The line reads age, the visit_age suffix, " | " and the state. The age is passed through
        // FontUtils.toPersianNumber first.
        userAge.setText(FontUtils.toPersianNumber(String.valueOf(profile.getAge())) + getString(R.string.visit_age) + " | " + userState);
        try {
            enemyAge.setText(FontUtils.toPersianNumber(String.valueOf(enemyProfile.getAge())) + getString(R.string.visit_age) + " | " + enemyState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Provisional win rule: a positive final score and a round score at least equal to the
        // enemy's, so a tie with points counts as a win. Example: 40 against 40 with finish points
        // gives the win look. A user who pressed back has round score and finish points forced to
        // 0, so the final score is 0 and the loss branch runs.
        if (getUserFinalScore() > 0 && getUserSumScore() >= getEnemySumScore()) {
            //--------- winner------------------
            playConfetti = true;
            PreferenceHandler.setUserWinLastMatch(this, true);
            gameResultPopupContainer.setBackgroundResource(R.drawable.result_win_popup_bg);
            toolbarContainer.setBackgroundResource(R.drawable.result_toolbar_bg_win);
            gameResultPopup.setText(getString(R.string.you_win));
            userScoreContainer.setBackgroundResource(R.drawable.result_winner_bg);
            userScoreBadgeTxt.setText(FontUtils.toPersianNumber(String.valueOf(getUserFinalScore())));
            toolbarUserScoreText.setText(getString(R.string.result_toolbar_score, FontUtils.toPersianNumber(String.valueOf(getUserFinalScore()))));
            userScoreBadgeIcon.setText(getString(R.string.icon_cartooni_checked));
            enemyScoreContainer.setBackgroundResource(R.drawable.result_looser_bg);
            enemyScoreBadgeTxt.setText(FontUtils.toPersianNumber(String.valueOf(getEnemyFinalScore())));
            toolbarEnemyScoreText.setText(getString(R.string.result_toolbar_score, FontUtils.toPersianNumber(String.valueOf(getEnemyFinalScore()))));
            enemyScoreBadgeIcon.setText(getString(R.string.icon_custom_close));
        } else {
            //----------- looser ----------------
            PreferenceHandler.setUserWinLastMatch(this, false);
            gameResultPopupContainer.setBackgroundResource(R.drawable.result_loose_popup_bg);
            toolbarContainer.setBackgroundResource(R.drawable.result_toolbar_bg_loose);
            gameResultPopup.setText(getString(R.string.you_loose));
            userScoreContainer.setBackgroundResource(R.drawable.result_looser_bg);
            userScoreBadgeTxt.setText(FontUtils.toPersianNumber(String.valueOf(getUserFinalScore())));
            toolbarUserScoreText.setText(getString(R.string.result_toolbar_score, FontUtils.toPersianNumber(String.valueOf(getUserFinalScore()))));
            userScoreBadgeIcon.setText(getString(R.string.icon_custom_close));
            enemyScoreContainer.setBackgroundResource(R.drawable.result_winner_bg);
            enemyScoreBadgeTxt.setText(FontUtils.toPersianNumber(String.valueOf(getEnemyFinalScore())));
            toolbarEnemyScoreText.setText(getString(R.string.result_toolbar_score, FontUtils.toPersianNumber(String.valueOf(getEnemyFinalScore()))));
            enemyScoreBadgeIcon.setText(getString(R.string.icon_cartooni_checked));
        }

        // While the server update is still pending, the banner is overwritten with the waiting
        // look and a spinner, whichever branch above ran. The toolbar also switches to the loss
        // background until the real result arrives.
        if (!isDataUpdated && !isDataUpdatedFailed) {
            gameResultIcon.setVisibility(View.INVISIBLE);
            updateWaitingProgress.setVisibility(View.VISIBLE);
            // start() is posted to the spinner's own queue, so it runs after the spinner has
            // become visible.
            updateWaitingProgress.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateWaitingProgress.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            gameResultPopupContainer.setBackgroundResource(R.drawable.result_wait_popup_bg);
            toolbarContainer.setBackgroundResource(R.drawable.result_toolbar_bg_loose);
            gameResultPopup.setText(getString(R.string.wait_to_update));

        }


        //setting friend state
        if (!TextUtils.isEmpty(enemyProfile.getFriend()) && enemyProfile.getFriend().equals("friend")) {
            setChatButtonFriend();
        } else {
            setChatButtonNotFriend();
        }
        userImage.clearPadding();
        enemyImage.clearPadding();
        ImageLoaderHelper.load(this, userImage, profile.avatarLink, profile.getSex());
        try {
            ImageLoaderHelper.load(this, enemyImage, enemyProfile.getAvatarLink(), enemyProfile.getSex());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The gradient behind each avatar comes from setSexBackground. An unknown sex value gets
        // the neutral gradient.
        userImageBg.setBackgroundResource(setSexBackground(profile.getSex()));
        enemyImageBg.setBackgroundResource(setSexBackground(enemyProfile.getSex()));
        ImageLoaderHelper.load(this, toolbarUserAvatar, profile.avatarLink, profile.getSex());
        try {
            ImageLoaderHelper.load(this, toolbarEnemyAvatar, enemyProfile.getAvatarLink(), enemyProfile.getSex());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With isScorePositive the round score gets a leading "+", so 30 shows as "+" followed by
        // the converted 30. Otherwise the decoded number is shown with no sign added.
        String sign = isScorePositive ? "+" : "-";
        if (isScorePositive)
            roundScore.setText(sign + FontUtils.toPersianNumber(String.valueOf(getUserSumScore())));
        else
            roundScore.setText(FontUtils.toPersianNumber(String.valueOf(getUserSumScore())));
        finishGameScore.setText(FontUtils.toPersianNumber(getUserFinishGamePoint()));
        // The multiplier starts at X1 and the video box at 0. A successful sync with a multiplier
        // above 0 replaces the multiplier and final score, and doubleRate later fills the video
        // box with the bonus.
        multiplier.setText("X" + FontUtils.toPersianNumber(String.valueOf(1)));
        seeVideoScore.setText(FontUtils.toPersianNumber(String.valueOf(0)));
        finalScore.setText(FontUtils.toPersianNumber(String.valueOf(getUserFinalScore())));
        //-------- screen shot --------
        if (screenshotPath != null && screenshotPath.length > 0) {
            try {
                // Besides the paths, the adapter receives the enemy id and categoryId. If building
                // it throws, the pager is left without an adapter, but the indicators are still
                // created below.
                screenshotPager.setAdapter(new ResultDrawingPagerAdapter(getSupportFragmentManager(), this, enemyProfile.getId(), categoryId, screenshotPath));
            } catch (Exception e) {
                e.printStackTrace();
            }
            screenshotPager.setCurrentItem(0);
            lastPosition = 0;
            // Keeps up to three pages on each side of the current one alive, so the default of one
            // neighbor does not apply here.
            screenshotPager.setOffscreenPageLimit(3);
            createViewPagerIndicators(screenshotPath.length);
            screenshotPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Moves the filled circle from lastPosition to the new page. Indicator child index
                // equals page index, because createViewPagerIndicators adds one child per path in
                // order.
                @Override
                public void onPageSelected(int position) {
                    ((TextView) pagerIndicatorParent.getChildAt(lastPosition)).setText(getString(R.string.icon_stroke_circle));
                    ((TextView) pagerIndicatorParent.getChildAt(position)).setText(getString(R.string.icon_circle));
                    lastPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            // Without screenshots the whole drawings section is hidden, including the title, the
            // indicators and the report button.
            screenshotPager.setVisibility(View.GONE);
            pagerIndicatorParent.setVisibility(View.GONE);
            screenshotPagerTitle.setVisibility(View.GONE);
            reportQuestionContainer.setVisibility(View.GONE);
        }

        // The entry animation starts one second later. On a recreated screen isAnimationPlayed is
        // restored as true, and startAnimation then shows every view at once instead.
        handler.postDelayed(this::startAnimation, 1000);
        setOnclickListeners();
        // checkBlockStatus runs after setOnclickListeners, so its block-state listeners replace
        // the ones just set for the chat and play buttons.
        checkBlockStatus();
        resultScrollview.scrollTo(0, 0);
    }

    /**
     * Friend look of the chat button: a message glyph in the cartoon icon font and "chat with /
     * game mate" labels. The typeface is read from assets on every call.
     */
    private void setChatButtonFriend() {
        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.font_icon_cartoony));
        chatButtonIcon.setTypeface(tf);
        chatButtonIcon.setText(getString(R.string.icon_cartooni_message3));
        chatButtonTextFirstRow.setText(getString(R.string.chat_with));
        chatButtonTextSecondRow.setText(getString(R.string.game_mate));
    }

    /**
     * Non-friend look: the add-friend glyph in the material icon font and "send / friend requests"
     * labels. It matches the default case in setOnclickListeners, which opens the enemy's profile
     * with a friend-request flag.
     */
    private void setChatButtonNotFriend() {
        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.font_icon_material));
        chatButtonIcon.setTypeface(tf);
        chatButtonIcon.setText(getString(R.string.icon_material_add_friend));
        chatButtonTextFirstRow.setText(getString(R.string.send));
        chatButtonTextSecondRow.setText(getString(R.string.friend_requests));
    }

    /**
     * Installed only after the banner's bounce-in ends, because it reads the banner's laid-out
     * height. popupAlpha goes from 0 to 1 over the banner height minus padding. With a
     * scrollHeight of 300 and y of 150 it is 0.5: the toolbar is half shown, the banner half faded
     * and the share button at half scale. avatarOffeset does the same from toolbareOffset across
     * offset, and it drives the avatar shrink and the slide of the toolbar avatars.
     */
    private void setScrollAnimations() {
        try {
            float popupHeight = gameResultPopupContainer.getHeight();
            float actionBarHeight = getResources().getDimensionPixelSize(R.dimen.banner_action_bar_size);
            float scrollHeight = popupHeight - getResources().getDimensionPixelSize(R.dimen.global_padding);
            final int toolbareOffset = getResources().getDimensionPixelSize(R.dimen.result_toolbar_offset);
            // The distance over which the big avatars shrink: the action bar height plus half the
            // enemy avatar's height. The halving is integer division on the pixel height.
            float offset = actionBarHeight + enemyImageContainer.getHeight() / 2;

            resultScrollview.setOnScrollListener((scrollView, x, y, oldX, oldY) -> {
                try {
                    // Example: with toolbareOffset 100 and offset 200, y = 200 gives (200 - 100) /
                    // 200 = 0.5. Any y below 100 gives 0, and any y from 300 up gives 1.
                    final float avatarOffeset = clamp((y - toolbareOffset) / offset, 0, 1);
                    final float popupAlpha = clamp(y / scrollHeight, 0, 1);
                    toolbarContainer.setAlpha(popupAlpha);
                    shareButtonContainer.setScaleX(1 - popupAlpha);
                    shareButtonContainer.setScaleY(1 - popupAlpha);

                    // When the toolbar is fully transparent it is also made INVISIBLE, so
                    // initToolbar's click check sees it as hidden. Any scroll away from the top
                    // makes it VISIBLE again.
                    if (popupAlpha == 0f) {
                        toolbarContainer.setVisibility(View.INVISIBLE);
                    } else {
                        if (toolbarContainer.getVisibility() != View.VISIBLE)
                            toolbarContainer.setVisibility(View.VISIBLE);
                    }


                    gameResultPopupContainer.setAlpha(1 - popupAlpha);
                    // The toolbar avatars snap fully on once avatarOffeset passes 0.05 and fully
                    // off below it; they do not fade.
                    if (avatarOffeset > .05) {
                        toolbarUserContainer.setAlpha(1);
                        toolbarEnemyContainer.setAlpha(1);
                    } else {
                        toolbarUserContainer.setAlpha(0);
                        toolbarEnemyContainer.setAlpha(0);
                    }

                    toolbarShadow.setAlpha(popupAlpha);
                    // After a failed update the toolbar shows the retry strip instead of the
                    // players. Its alpha is twice avatarOffeset, capped at 1, so it is fully shown
                    // halfway through the avatar range (2 × 0.5 = 1). The tap-to-retry listener is
                    // reassigned on every scroll event.
                    if (isDataUpdatedFailed && !isDataUpdated) {
                        float translateOffset = 2f * avatarOffeset;
                        toolbarDetailContainer.setAlpha(0);
                        if (translateOffset > 1) {
                            translateOffset = 1;
                        }
                        toolbarDataUpdateFailedContainer.setAlpha(translateOffset);
                        toolbarDataUpdateFailedContainer.setOnClickListener(view -> updateDataRetry());

                    } else {
                        toolbarDetailContainer.setAlpha(1);
                        // The toolbar avatars slide up from one container height below their place
                        // as avatarOffeset goes from 0 to 1. A height of 80 at 0.25 gives a
                        // translationY of 60.
                        toolbarUserContainer.setTranslationY(toolbarUserContainer.getHeight() * (1 - avatarOffeset));
                        toolbarEnemyContainer.setTranslationY(toolbarEnemyContainer.getHeight() * (1 - avatarOffeset));

                        // The big avatars shrink from full size at the top to 0 when avatarOffeset
                        // reaches 1, so the small toolbar avatars take their place.
                        userImageContainer.setScaleX(1 - avatarOffeset);
                        userImageContainer.setScaleY(1 - avatarOffeset);
                        enemyImageContainer.setScaleX(1 - avatarOffeset);
                        enemyImageContainer.setScaleY(1 - avatarOffeset);
                        toolbarDataUpdateFailedContainer.setClickable(false);
                        toolbarDataUpdateFailedContainer.setAlpha(0f);
                    }

                    // The scroll-to-bottom button uses two thresholds. It slides away once
                    // popupAlpha reaches 0.9 and comes back only below 0.1, and isButtonAnimate
                    // records which side it is on. Small scrolls around one threshold therefore do
                    // not replay the slide.
                    if (popupAlpha >= .9f) {
                        if (!isButtonAnimate) {
                            slideScrollButtonDown();
                            isButtonAnimate = true;
                        }
                    } else if (popupAlpha < .1 && isButtonAnimate) {
                        slideScrollButtonUp();
                        isButtonAnimate = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits value to the range [min, max]. For example, clamp(1.4, 0, 1) is 1 and clamp(-0.2, 0,
     * 1) is 0.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    //---------------- INIT VALUES ----------------------
    private int getUserSumScore() {
        // After a back press the user scores 0, whatever userSumScore holds. Otherwise the encoded
        // extra is decoded on every call.
        if (userBackPressed) {
            return 0;
        }
        return decodeNumber(userSumScore);
    }

    /**
     * Final score is round score plus finish-game points. Both are 0 after a back press, so such a
     * user always has a final score of 0.
     */
    private int getUserFinalScore() {
        return getUserSumScore() + getUserFinishGamePoint();
    }

    /**
     * The encoded value sent to the server and stored as the guest rate. With isScorePositive it
     * re-encodes round score plus finish points. Otherwise it returns the raw encoded round score
     * with no finish points added.
     */
    private String getUserFinalScoreEncoded() {
        if (isScorePositive)
            return encodeNumber(getUserSumScore() + getUserFinishGamePoint());
        else
            return userSumScore;
    }

    private int getEnemySumScore() {
        // A "forceWin" match log sets the enemy's round score to 0. equals is called on matchLog,
        // so matchLog must not be null when any score getter runs.
        if (matchLog.equals("forceWin")) {
            return 0;
        }
        return decodeNumber(enemySumScore);
    }

    private int getEnemyFinalScore() {
        return getEnemySumScore() + getEnemyFinishGamePoint();
    }

    /**
     * Both sides get the same decoded FINISH_GAME_POINT bonus unless it is cancelled: for the user
     * by a back press, for the enemy by a "forceWin" log.
     */
    private int getUserFinishGamePoint() {
        if (userBackPressed) {
            return 0;
        } else {
            return decodeNumber(FINISH_GAME_POINT);
        }
    }

    private int getEnemyFinishGamePoint() {
        if (matchLog.equals("forceWin")) {
            return 0;
        } else {
            return decodeNumber(FINISH_GAME_POINT);
        }
    }


    //----------------------- COINS NUMBER -----------------
    private String encodeNumber(int num) {
        // Thin wrappers over EncodeUtils. Every coin and score amount in this class is kept
        // encoded and is decoded only at the moment it is compared, summed or shown.
        return EncodeUtils.encodeNumber(num);
    }

    private int decodeNumber(String num) {
        return EncodeUtils.decodeNumber(num);
    }

    /**
     * Reached from stopConfettiAnimation and from the 8-second post after a sync, and it does
     * nothing until isCoinUpdated is true. A positive gain opens the coin dialog, and
     * afterCoinDialogWork runs when it is dismissed. No gain, or a coin loss, skips the dialog and
     * goes straight to afterCoinDialogWork and the achievement popups.
     */
    private void showCoinDialog() {
        try {
            if (isCoinUpdated) {
                isCoinDialogUp = true;
                if (isCoinPositive && decodeNumber(uCCount) > 0) {
                    // The "old" total is read when the dialog opens, from the database or, for
                    // guests, from the guest coin preference. After a sync it is the total that
                    // setCoinNum has just stored.
                    int oldCoin = DataBaseManager.getInstance().getCoinNum();
                    if (profile.isGuest()) {
                        oldCoin = PreferenceHandler.getGuestCoin(this);
                    }
                    String message = getString(R.string.coin_dialog_title) + System.getProperty("line.separator")
                            + getString(R.string.coin_dialog_description,
                            FontUtils.toPersianNumber(decodeNumber(uCCount)),
                            FontUtils.toPersianNumber(oldCoin));
                    try {
                        // If the dialog cannot be shown, the catch below still calls
                        // afterCoinDialogWork, so music and achievements follow either way.
                        DialogHelper.showCoinDialog(getSupportFragmentManager(), message, decodeNumber(uCCount), 5000, true, true, new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onDismissed() {
                                try {
                                    afterCoinDialogWork();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        afterCoinDialogWork();
                    }
                } else {
                    afterCoinDialogWork();
                    handler.removeCallbacksAndMessages(showAchievementDialog);
                    handler.postDelayed(showAchievementDialog, 2000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resumes the result music unless the KalKal clip is still playing, then schedules the
     * achievement popups and the one-time help dialog, both two seconds later.
     */
    private void afterCoinDialogWork() {
        try {
            if (!isKalKalSoundPlaying)
                MediaHelper.getInstance().resumeMusic(musicRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            handler.removeCallbacksAndMessages(showAchievementDialog);
            handler.postDelayed(showAchievementDialog, 2000);
            handler.postDelayed(this::showHelpDialog, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The help dialog appears once per install: the preference is set right after it is shown, and
     * later calls return early.
     */
    private void showHelpDialog() {
        try {
            if (!PreferenceHandler.getResultHelpDialogShowed(this)) {
                DialogHelper.showDialog(getSupportFragmentManager(), R.string.helpDialogTitle,
                        getString(R.string.result_help_dialog),
                        getString(R.string.icon_cartooni_question_mark),
                        R.string.getit, null, false, false, null);
                PreferenceHandler.setResultHelpDialogShowed(this, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the avatar, chat, play and share buttons from the enemy's friend state.
     * checkBlockStatus runs right after and may replace the chat and play listeners.
     * String.valueOf turns a null friend state into the string "null", which falls to the default
     * case instead of throwing in the switch.
     */
    private void setOnclickListeners() {
        enemyImageContainer.setOnClickListener(v -> {
            try {
                // For enemy id -85 a tap on the avatar does nothing. Otherwise MainActivity opens
                // with the "showProfile" action and the enemy's id.
                if (enemyProfile.getId() == -85) {
                    return;
                }
                Intent i = new Intent(ResultActivity.this, MainActivity.class);
                i.setAction("showProfile");
                i.putExtra("userId", enemyProfile.getId());
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        switch (String.valueOf(enemyProfile.getFriend())) {


            // An enemy who blocked the user: the chat button turns gray and only shows a toast.
            case "block_me":
                try {
                    chatBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                    chatBtn.setOnClickListener(v -> Toaster.toast(ResultActivity.this, getString(R.string.userBlockedMe)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "friend":
                // A friend whose app data disables chat gets a gray button that only toasts.
                // Otherwise the chat opens only after the result update has succeeded or failed.
                if (enemyProfile != null && enemyProfile.getAppData().disableChat) {
                    try {
                        chatBtn.setOnClickListener(v -> Toaster.toast(ResultActivity.this, getString(R.string.disableChatToast)));
                        chatBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    chatBtn.setOnClickListener(v -> {
                        if (!isDataUpdated && !isDataUpdatedFailed) {
                            try {
                                Toaster.toast(ResultActivity.this, getString(R.string.wait_to_update_toast));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // The enemy is saved as a chat contact before ChatDetailActivity
                                // opens, so the chat screen finds a local record; this screen then
                                // finishes.
                                Profile senderProfile = enemyProfile.getProfile();
                                insertOrUpdateChatUser(senderProfile.getId(), senderProfile);
                                startActivity(ChatDetailActivity.createIntent(ResultActivity.this, senderProfile.getId(),
                                        senderProfile.getDisplayName(), senderProfile.avatarLink, 3, senderProfile.getSex(), enemyProfile.getFriend(), senderProfile.getGCMId()));
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case "block":
                try {
                    chatBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                    chatBtn.setOnClickListener(v -> Toaster.toast(ResultActivity.this, getString(R.string.meBlockedUser)));
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // on failure falls through to the default listener
            default:
                // For anyone not matched above, the button opens the enemy's profile in
                // MainActivity with a flag to send a friend request. Enemy id -85 only gets a
                // toast.
                chatBtn.setOnClickListener(v -> {
                    try {
                        if (enemyProfile.getId() == -85) {
                            Toaster.toast(ResultActivity.this, getString(R.string.disableChatToast));
                            return;
                        }
                        Intent i = new Intent(ResultActivity.this, MainActivity.class);
                        i.setAction("showProfile");
                        i.putExtra("userId", enemyProfile.getId());
                        i.putExtra("sendFriendRequset", true);
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                break;


        }
        // Block states are checked again at tap time. For a blocked pair the first tap only grays
        // the button and swaps in a listener that toasts; it shows no toast itself. Everyone else
        // gets an invite to a new match, but only after the update has settled.
        playWithCurrentBtn.setOnClickListener(v -> {
            try {
                if (enemyProfile.getId() == -85) {
                    Toaster.toast(ResultActivity.this, getString(R.string.disablePlayToast));
                    return;
                }
                switch (String.valueOf(enemyProfile.getFriend())) {
                    case "block":
                        try {
                            playWithCurrentBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                            playWithCurrentBtn.setOnClickListener(v1 -> Toaster.toast(ResultActivity.this, getString(R.string.meBlockedUser)));
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "block_me":
                        try {
                            playWithCurrentBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                            playWithCurrentBtn.setOnClickListener(v1 -> Toaster.toast(ResultActivity.this, getString(R.string.userBlockedMe)));
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:

                        if (!isDataUpdated && !isDataUpdatedFailed) {
                            try {
                                Toaster.toast(ResultActivity.this, getString(R.string.wait_to_update_toast));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            startMatchWithCurrentUser(categoryId);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        // Play again goes back to MainActivity's home screen instead of starting a match itself,
        // and like the other buttons it waits for the update to settle.
        playAgainBtn.setOnClickListener(v -> {
            try {
                if (!isDataUpdated && !isDataUpdatedFailed) {
                    try {
                        Toaster.toast(ResultActivity.this, getString(R.string.wait_to_update_toast));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    startMatch(categoryId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        shareBtn.setOnClickListener(v -> takeScreenShot());
        // Enemy id -85 gets gray chat and play buttons from the start; their listeners above only
        // toast for that id.
        if (enemyProfile.getId() == -85) {
            chatBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
            playWithCurrentBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
        }

    }

    /**
     * Overrides both chat and play buttons for the two block states, whatever setOnclickListeners
     * chose. "block_me" toasts that the enemy blocked the user, and "block" toasts that the user
     * blocked the enemy. Any other state keeps its listeners.
     */
    private void checkBlockStatus() {
        try {
            switch (String.valueOf(enemyProfile.getFriend())) {
                case "block_me":
                    try {
                        chatBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                        chatBtn.setOnClickListener(v -> Toaster.toast(ResultActivity.this, getString(R.string.userBlockedMe)));
                        playWithCurrentBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                        playWithCurrentBtn.setOnClickListener(v1 -> Toaster.toast(ResultActivity.this, getString(R.string.userBlockedMe)));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
                case "block":
                    try {
                        playWithCurrentBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                        playWithCurrentBtn.setOnClickListener(v -> Toaster.toast(ResultActivity.this, getString(R.string.meBlockedUser)));
                        chatBtn.setBackgroundColor(getResources().getColor(R.color.gray135));
                        chatBtn.setOnClickListener(v -> Toaster.toast(ResultActivity.this, getString(R.string.meBlockedUser)));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens MainActivity with the "showHome" action and closes this screen. Any failure is only
     * printed, and the screen then stays open.
     */
    private void startMatch(int categoryId) {
        try {
            Intent intent = new Intent(ResultActivity.this, MainActivity.class);
            intent.setAction("showHome");
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends MainActivity the "action_invite_to_play" action with the category, the enemy's id,
     * username and GCM id, then closes this screen.
     */
    private void startMatchWithCurrentUser(int categoryId) {
        try {
            Intent i = new Intent(ResultActivity.this, MainActivity.class);
            i.setAction("action_invite_to_play");
            i.putExtra("catId", categoryId);
            i.putExtra("userId", enemyProfile.getId());
            i.putExtra("otherUserEmail", enemyProfile.getUsername());
            i.putExtra("oneSignalId", enemyProfile.getGCMId());
            startActivity(i);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Animates the level ring from the rate before this round to the rate after it. The ring's
     * value is rate divided by the XP the level needs. Example: with 1000 needed, a total of 950
     * and a round of 100, it goes from 0.85 to 0.95. With a total of 1200 and a round of 300, it
     * fills from 0.9 to 1, levelUp runs, and a second pass fills from 0 to 200 / 1000 = 0.2.
     */
    private void WheelAnimation(final int round) {
        try {
            int total = newTotalXp;
            int level = profile.getLevel();
            // Guests always use level 1 for the ring, whatever their stored level.
            if (profile.isGuest()) {
                level = 1;
            }
            float levelMax = Profile.getXpForLevel(level);
            // The cast makes this a float division. Integer division would round every partial
            // ring down to 0.
            float lastProgress = (float) (total - round) / levelMax;
            userLastScore.setPercent(lastProgress);
            userLevel.setText(FontUtils.toPersianNumber(String.valueOf(level)));
            RoundLevelAnimation anim;
            if (total < levelMax) {
                anim = new RoundLevelAnimation(userThisRoundScore, userLastScore, ROUND_LEVEL_ANIMATION_DURATION, lastProgress, (float) total / levelMax);
                anim.setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR));
            } else {
                float remainder = total - levelMax;
                anim = new RoundLevelAnimation(userThisRoundScore, userLastScore, ROUND_LEVEL_ANIMATION_DURATION, lastProgress, 1);
                anim.setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR));
                final int finalLevel = level;
                final float finalRemainder = remainder;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        try {
                            MediaHelper.getInstance().playSoundEffect(R.raw.wheel_sound, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // levelUp runs when the ring is full. The second pass starts 500 ms
                            // later from an empty ring, and the last-score ring is hidden because
                            // it no longer applies.
                            levelUp();
                            userLevel.setText(FontUtils.toPersianNumber(String.valueOf(finalLevel)));
                            userLastScore.setVisibility(View.INVISIBLE);
                            float levelMax = Profile.getXpForLevel(finalLevel);
                            float progress = finalRemainder / levelMax;
                            RoundLevelAnimation anim = new RoundLevelAnimation(userThisRoundScore, userLastScore, ROUND_LEVEL_ANIMATION_DURATION, (float) 0, progress);
                            anim.setInterpolator(new DecelerateInterpolator(DECELERATE_FACTOR));
                            anim.setStartOffset(500);

                            userThisRoundScore.startAnimation(anim);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            userThisRoundScore.startAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Increments the stored level, plays the level-up sound and saves the profile. It is called
     * from the end of the first wheel pass whenever the total reaches the level's maximum.
     */
    private void levelUp() {
        profile.setLevel(profile.getLevel() + 1);
        MediaHelper.getInstance().playSoundEffect(R.raw.level_up, false);
        DataBaseManager.getInstance().updateProfile(profile);
        isLevelUp = true;
    }

    /**
     * Deletes the cached drawing files whose paths were restored from saved state. Null paths are
     * skipped.
     */
    private void deleteCachedScreenShots() {
        try {
            if (userDrawingPath != null)
                new File(userDrawingPath).delete();
            if (enemyDrawingPath != null)
                new File(enemyDrawingPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A dialog lost while the screen was paused is shown here, after the activity and its
     * fragments have resumed and fragment transactions are allowed again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        showLostDialogIfAny();
    }

    /**
     * Registers a new-message receiver for the local "showMsgBannerAction" broadcast on every
     * resume. Any previous receiver is unregistered first, so at most one is registered at a time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (newMessageReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
            newMessageReceiver = new NewMessageReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, new IntentFilter("showMsgBannerAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * From the first pause on, back presses are accepted. The four window flags that onCreate
     * added are also cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        allowBack = true;
        try {
            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps only events posted after this screen started. The dialog is not shown here;
     * showLostDialogIfAny shows it on the next resume.
     */
    @Subscribe
    public void onDialogLost(DialogLostEvent event) {
        if (event.getTimeStamp() < activityStartTimeStamp)// event is too old
            return;
        dialogLostEvent = event;
    }

    /**
     * Shows the held dialog under its original tag, then clears the reference. If showing throws,
     * the event is kept and tried again on the next resume.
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


    /**
     * Styles each TextView tab in the layout's first child with the IRANSans asset font, white
     * text and a pixel text size, using a smaller size on small phones. A null or empty tab layout
     * is left alone.
     */
    private void setTabIndicatorStyle(SmartTabLayout tabLayout) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), getString(R.string.font_iransans));
        float textSize = getResources().getDimensionPixelSize(R.dimen.tab_text_size);
        if (ViewUtils.isSmallPhone(this)) {
            textSize = getResources().getDimensionPixelSize(R.dimen.textsize_smally);
        }
        if (tabLayout != null && tabLayout.getChildCount() > 0) {
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            for (int j = 0; j < vg.getChildCount(); j++) {
                View tabView = vg.getChildAt(j);
                if (tabView instanceof TextView) {
                    TextView tabTextView = (TextView) tabView;

                    tabTextView.setTypeface(typeFace);
                    tabTextView.setTextColor(getResources().getColor(R.color.white));
                    tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    /**
     * Makes both avatar containers square by setting their height to their measured width. A
     * second post then sets the screenshot header's height to that width plus the xxLarge padding,
     * so it runs after the first change.
     */
    private void setImagesHeight() {
        enemyImageContainer.post(() -> {
            try {
                enemyImageContainer.getLayoutParams().height = enemyImageContainer.getWidth();
                userImageContainer.getLayoutParams().height = userImageContainer.getWidth();
                screenShotView.post(() -> {
                    try {
                        screenShotView.getLayoutParams().height = (int) (userImageContainer.getWidth() + screenShotView.getContext().getResources().getDimension(R.dimen.global_padding_xxLarge));
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Gives the drawings pager the screen's aspect ratio. On a 1080 × 1920 screen a pager 1000 px
     * wide gets 1000 × 1.777… = 1777 px after truncation to int.
     */
    private void setViewPagerHeight() {
        screenshotPager.post(() -> {
            try {
                float ratio = (float) screenHeight / screenWidth;
                screenshotPager.getLayoutParams().height = (int) (screenshotPager.getWidth() * ratio);
                screenshotPager.requestLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Adds one icon-font TextView per page: a filled circle for page 0 and stroke circles for the
     * others, each with 3 dp of side padding and its page index as id. All indicators share one
     * LayoutParams object.
     */
    private void createViewPagerIndicators(int count) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), getString(R.string.font_icon_fontawsome));
        getResources().getDimensionPixelSize(R.dimen.colorIndicatorSize);
        int margine = GeneralHelper.dipToPx(getResources(), 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(this);
            tab.setLayoutParams(params);
            tab.setTypeface(typeFace);
            tab.setTextColor(getResources().getColor(R.color.white));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(margine, 0, margine, 0);
            tab.setId(i);
            if (i == 0) {
                tab.setText(getString(R.string.icon_circle));
            } else {
                tab.setText(getString(R.string.icon_stroke_circle));
            }
            pagerIndicatorParent.addView(tab);
        }
    }

    /**
     * On small phones all five score boxes get the same fixed width and height from the small-size
     * dimensions.
     */
    private void setSmallPhoneSize() {
        try {
            int height = getResources().getDimensionPixelSize(R.dimen.result_score_text_small_height);
            int width = getResources().getDimensionPixelSize(R.dimen.result_score_text_small_width);
            roundScore.getLayoutParams().height = height;
            roundScore.getLayoutParams().width = width;
            finishGameScore.getLayoutParams().height = height;
            finishGameScore.getLayoutParams().width = width;
            multiplier.getLayoutParams().height = height;
            multiplier.getLayoutParams().width = width;
            finalScore.getLayoutParams().height = height;
            finalScore.getLayoutParams().width = width;
            seeVideoScore.getLayoutParams().height = height;
            seeVideoScore.getLayoutParams().width = width;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates a ChatUser for the sender id. A new record is built when the database has
     * none; otherwise the stored one is loaded. Name, sex, avatar and GCM id are then copied from
     * the profile in both cases, so the stored contact always matches the profile just seen.
     */
    private void insertOrUpdateChatUser(int senderId, Profile senderProfile) {
        boolean isInsertMode = false;
        if (DataBaseManager.getInstance().getChatUser(senderId) == null) {
            isInsertMode = true;
            Logger.d("sender id : " + senderId + " not exists in database");
        }
        ChatUser chatUser = isInsertMode ? new ChatUser(senderId, senderProfile.getDisplayName(), null, false, 0) : DataBaseManager.getInstance().getChatUser(senderId);
        chatUser.userId = senderId;
        chatUser.setName(senderProfile.getDisplayName());
        chatUser.setSex(senderProfile.getSex());
        chatUser.setAvaterLink(senderProfile.getAvatarLink());
        chatUser.setGCMId(senderProfile.getGCMId());
        if (isInsertMode) {
            DataBaseManager.getInstance().insertChatUser(chatUser);
        } else {
            DataBaseManager.getInstance().updateChatUser(chatUser);
        }
    }

    private void takeScreenShot() {
        try {
            resultScrollview.smoothScrollTo(0, 0);
            handler.postDelayed(() -> {
                try {
                    detailContainer.setDrawingCacheEnabled(true);
                    shareButtonContainer.setVisibility(View.INVISIBLE);
                    screenShotView.setVisibility(View.VISIBLE);
                    copyRightContainer.setVisibility(View.VISIBLE);
                    Bitmap b1 = Bitmap.createBitmap(detailContainer.getDrawingCache());
                    screenShotView.setVisibility(View.INVISIBLE);
                    copyRightContainer.setVisibility(View.INVISIBLE);
                    shareButtonContainer.setVisibility(View.VISIBLE);
                    detailContainer.setDrawingCacheEnabled(false);
                    saveScreenShotOnSD(b1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the capture as a PNG at quality 100 to images/pellavo.png under the app's cache
     * directory, replacing the previous share image. It then hands the file and caption to
     * GeneralHelper.shareResultScreenShot.
     */
    private void saveScreenShotOnSD(Bitmap bitmap) {
        try {
            File path = new File(getCacheDir(), "images");
            path.mkdirs();
            File f = new File(path, "pellavo.png");
            FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            GeneralHelper.shareResultScreenShot(ResultActivity.this, f, getScreenShotString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caption uses the "full score" text when more than one coin was won and the plain text
     * otherwise. After a coin loss, or when the category lookup throws, it returns an empty
     * string.
     */
    private String getScreenShotString() {
        try {
            if (isCoinPositive) {
                if (decodeNumber(uCCount) > 1) {
                    return getString(R.string.result_screenShot_full_score_text,
                            profile.getDisplayName(),
                            DataBaseManager.getInstance().getCategory(categoryId).getName(),
                            FontUtils.toPersianNumber(String.valueOf(decodeNumber(uCCount))));
                } else {
                    return getString(R.string.result_screenShot_text,
                            profile.getDisplayName(),
                            DataBaseManager.getInstance().getCategory(categoryId).getName(),
                            FontUtils.toPersianNumber(String.valueOf(decodeNumber(uCCount))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //                game status update
    private void updateUserCoin() {
        if (getUserSumScore() > getEnemySumScore()) {
            userGameStatus = USER_WIN;
            uCCount = encodeNumber(decodeNumber(uCCount) + decodeNumber(WIN_COIN));
        } else if (getEnemySumScore() > getUserSumScore() || getUserSumScore() == 0) {
            userGameStatus = USER_LOOSE;
            if (getEnemySumScore() > 0) {
                eCCount = encodeNumber(decodeNumber(eCCount) + decodeNumber(WIN_COIN));
            }
        } else {
            userGameStatus = USER_DRAW;
            uCCount = encodeNumber(decodeNumber(uCCount) + decodeNumber(DRAW_COIN));
            eCCount = encodeNumber(decodeNumber(eCCount) + decodeNumber(DRAW_COIN));
        }
        if (userBackPressed || matchLog.equals("forceLoose")) {
            uCCount = EncodeUtils.getZero();
            userGameStatus = USER_LOOSE;
        }

        if (matchLog.equals("forceWin")) {
            eCCount = EncodeUtils.getZero();
        }

        if (userBackPressed && matchLog.equals("forceLooseDecrease")) {
            // DECREASE_COIN is already encoded, so it replaces uCCount unchanged. isCoinPositive
            // false makes the banner subtract the amount and is passed to the server along with
            // it.
            uCCount = DECREASE_COIN;
            isCoinPositive = false;
            userGameStatus = USER_LOOSE;
        }
    }

    /**
     * Updates local statistics. eMainTime becomes the integer mean of its old value and this
     * match's average guess time, plus one: old 10 and new 7 give (10 + 7) / 2 + 1 = 9. The match
     * count always goes up, the win or loss count follows userGameStatus, and a draw changes
     * neither. The profile and the app-info extra are then saved.
     */
    private void updateGameValues() {
        try {
            AppData appData = AppData.getInstance();
            Logger.d("old main time : " + decodeNumber(appData.eMainTime) + " | new average time : " + decodeNumber(userAvgGuessTime));
            appData.eMainTime = encodeNumber((decodeNumber(appData.eMainTime) + decodeNumber(userAvgGuessTime)) / 2 + 1);
            Logger.d("new Main time : " + decodeNumber(appData.eMainTime));
            profile.setAppData(appData);
            profile.increaseMatchCount();
            if (userGameStatus.equals(USER_WIN)) {
                profile.increaseWinCount();
            } else if (userGameStatus.equals(USER_LOOSE)) {
                profile.increaseLooseCount();
            }
            DataBaseManager.getInstance().updateProfile(profile, profile.getId());
            DataBaseManager.getInstance().updateAppInfoExtra(appData.createExtra());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismissing does nothing for null, and a dismiss that throws is only printed.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog == null)
            return;
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Back presses are ignored until this is true. It is set after the confetti or loss sequence,
     * on a failed update, on a re-visit and on pause.
     */
    private boolean allowBack = false;
    private boolean bannerAdFilled = false;
    /**
     * Replaced by the achievement list from the sync response. checkCompletedAchievements returns
     * early while it is empty.
     */
    private List<Achievements> newAchievements = new ArrayList<>();
    private Runnable showAchievementDialog = () -> {
        try {
            checkCompletedAchievements();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Shows one popup per distinct achievement id and skips repeats in the server's list. Ids [3,
     * 5, 3] give two popups.
     */
    private void checkCompletedAchievements() {
        if (newAchievements == null || newAchievements.size() == 0)
            return;
        List<Integer> shownIds = new ArrayList<>();
        for (Achievements achievements : newAchievements) {
            try {
                if (!shownIds.contains(achievements.getId())) {
                    DialogHelper.showAchievementPopup(ResultActivity.this, getSupportFragmentManager(), false, achievements, true, true, true);
                    shownIds.add(achievements.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Adds the decoded round score to the rate of a fresh profile read from the database, saves
     * it, and records the new rate in newTotalXp for the level wheel.
     */
    private void updateRank(String userSumScore) {
        Profile profile = DataBaseManager.getInstance().getProfile();
        profile.setRate(profile.getRate() + decodeNumber(userSumScore));
        DataBaseManager.getInstance().updateProfile(profile);
        newTotalXp = profile.getRate();
    }

    /**
     * loadingDialog serves both the result update and the bonus request, so dismissLoadingDialog
     * closes whichever one is showing.
     */
    private DialogFragment loadingDialog;
    /**
     * Set once the round bonus has been granted. It is saved across recreation under
     * "userScoreGift".
     */
    private boolean usedScoreGift = false;

    /**
     * Grants the round score a second time when isPrizeTaken is true. A round score of 0 or less
     * is replaced by ROUND_SCORE, so a 0-point round still grants that fixed amount. Guests are
     * handled locally. Other players go through ServiceHelper.updateRate behind a loading dialog,
     * and a failure offers a retry that calls this method again with the same flag.
     */
    public void doubleUserRoundRate(boolean isPrizeTaken) {
        try {
            Logger.d(TAG, "Calling Server . . .");
            if (isPrizeTaken) {
                String userSumScore = this.userSumScore;
                if (decodeNumber(userSumScore) <= 0) {
                    userSumScore = ROUND_SCORE;
                }

                // Guests make no server call. The bonus goes straight to the guest rate
                // preference, and usedScoreGift is set at once.
                if (profile.isGuest()) {
                    //------------------------guest-------------------
                    usedScoreGift = true;
                    PreferenceHandler.setGuestRate(this, userSumScore);
                    String finalUserSumScore = userSumScore;
                    // Posted twice, so doubleRate runs after two passes of the message queue
                    // instead of inside this call.
                    handler.post(() -> handler.post(() -> doubleRate(finalUserSumScore, true)));
                    return;
                }

                try {
                    loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String finalUserSumScore = userSumScore;
                // On success usedScoreGift is set and the UI is updated on the main queue. The
                // loading dialog is dismissed on both answers.
                ServiceHelper.getInstance().updateRate(categoryId, userSumScore, true, new Callback<ResultResponse>() {
                    @Override
                    public void success(ResultResponse resultResponse, Response response) {
                        try {
                            usedScoreGift = true;
                            dismissLoadingDialog();
                            handler.post(() -> doubleRate(finalUserSumScore, false));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            dismissLoadingDialog();
                            DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                                    getString(R.string.errorInSendingData),
                                    getString(R.string.server_connecting_failed),
                                    "", getString(R.string.retry), 0, false, new DialogButtonsClickListenerAdapter() {
                                        @Override
                                        public void onLeftButtonClick() {
                                            doubleUserRoundRate(isPrizeTaken);
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                // When isPrizeTaken is false nothing is granted; the user only sees a toast saying
                // the video could not connect.
                try {
                    Toaster.toast(this, getString(R.string.cant_connect_to_video));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the bonus: it refreshes newTotalXp, replays the level wheel, puts the bonus in the
     * video-score box and adds it to the final score. finalScoreInt comes from the sync response;
     * while it is still 0 it falls back to the locally computed final score. A bonus of 30 on a
     * final of 70 shows "+100".
     */
    private void doubleRate(String userSumScore, boolean takePrizeFromGuest) {
        try {
            newTotalXp = profile.getRate();
            if (takePrizeFromGuest) {
                newTotalXp = PreferenceHandler.getGuestCoin(this);
            }
            WheelAnimation(getUserSumScore());
            seeVideoScore.setText(FontUtils.toPersianNumber(String.valueOf(decodeNumber(userSumScore))));
            if (finalScoreInt == 0) {
                finalScoreInt = decodeNumber(getUserFinalScoreEncoded());
            }
            int newFinalScore = decodeNumber(userSumScore) + finalScoreInt;
            finalScore.setText("+" + FontUtils.toPersianNumber(newFinalScore));
            showDoubleScoreDialog(decodeNumber(userSumScore), newFinalScore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server's rate for this match, stored on a successful sync. doubleRate adds the bonus to
     * it and falls back to the local final score while it is 0.
     */
    private int finalScoreInt = 0;

    /**
     * Confirms the bonus, showing both the added amount and the new total.
     */
    private void showDoubleScoreDialog(int added, int allRate) {
        try {
            DialogHelper.showDoubleScoreDialog(getSupportFragmentManager(), getString(R.string.result_score_double_dialog_title),
                    getString(R.string.result_score_double_dialog_description, FontUtils.toPersianNumber(String.valueOf(allRate))),
                    getString(R.string.thanks), added, allRate, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saved across recreation, so a rebuilt screen skips the entry animations and shows every view
     * at once.
     */
    private boolean isAnimationPlayed = false;
    /**
     * Both avatar chains end in the same callback; this flag lets only the first one start
     * setDetailAnim.
     */
    private boolean isDetailAnimStarted = false;

    /**
     * On the first run both avatars bounce in, and each chain then pops its score badge and starts
     * the details. On later runs, or if starting the animations throws, everything is made visible
     * without animation.
     */
    private void startAnimation() {
        try {
            if (!isAnimationPlayed) {
                isAnimationPlayed = true;
                setAvatarAnimation(Techniques.BounceIn, userImageContainer, userScoreContainer);
                setAvatarAnimation(Techniques.BounceIn, enemyImageContainer, enemyScoreContainer);
                resultScrollview.smoothScrollTo(0, 0);
            } else {
                visibleAllTheViews();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                try {
                    visibleAllTheViews();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }


    }

    /**
     * The non-animated counterpart of the whole entry chain. Through visibleScoreTitles it also
     * starts the level wheel, so the ring still animates on a rebuilt screen.
     */
    private void visibleAllTheViews() {
        try {
            gameResultPopupContainer.setVisibility(View.VISIBLE);
            gameResultPopup.setVisibility(View.VISIBLE);
            userImageContainer.setVisibility(View.VISIBLE);
            enemyImageContainer.setVisibility(View.VISIBLE);
            userScoreContainer.setVisibility(View.VISIBLE);
            enemyScoreContainer.setVisibility(View.VISIBLE);
            playersDetailContainer.setVisibility(View.VISIBLE);
            floatingButtonContainer.setVisibility(View.VISIBLE);
            bottomBarContainer.setVisibility(View.VISIBLE);
            shareButtonContainer.setVisibility(View.VISIBLE);
            //--------------------
            visibleFabButtonsText();
            scoreSectionTitle.setVisibility(View.VISIBLE);
            visibleScoreTitles();
            visibleScoreContainer();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A back press is swallowed until allowBack is true; after that it only calls finish, and the
     * default back handling never runs.
     */
    @Override
    public void onBackPressed() {
        try {
            if (allowBack)
                finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every exit path ends here, including the play and chat buttons, so MediaHelper's players are
     * released however the screen closes.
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
     * Tears everything down inside one try block: the receiver, all pending Handler work (a null
     * token clears every callback and message), the EventBus registration, the drawing files and
     * the confetti. An exception at one step skips the steps after it.
     */
    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
            handler.removeCallbacksAndMessages(null);
            EventBus.getDefault().unregister(this);
            deleteCachedScreenShots();
            leftConfetti.cancel();
            rightConfetti.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }


    //--------- handle rotation and save instance -------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the encoded scores, the drawing paths, the words, the category and the animation,
        // update and bonus flags. restoreSaveInstance reads them back under the same keys.
        outState.putString(USER_SUM_SCORE, userSumScore);
        outState.putString(ENEMY_SUM_SCORE, enemySumScore);
        outState.putString("userDrawingPath", userDrawingPath);
        outState.putString("enemyDrawingPath", enemyDrawingPath);
        outState.putString("userWord", myWord);
        outState.putString("enemyWord", enemyWord);
        outState.putInt("packageId", categoryId);
        outState.putBoolean("isAnimationStarted", isAnimationPlayed);
        outState.putBoolean("isDataUpdated", isDataUpdated);
        outState.putBoolean("userScoreGift", usedScoreGift);
        super.onSaveInstanceState(outState);
    }

    /**
     * Must use the same keys as onSaveInstanceState. onCreate calls it before extractValues, which
     * then overwrites the scores and the category from the Intent.
     */
    public void restoreSaveInstance(Bundle savedInstanceState) {
        userSumScore = savedInstanceState.getString(USER_SUM_SCORE);
        enemySumScore = savedInstanceState.getString(ENEMY_SUM_SCORE);
        userDrawingPath = savedInstanceState.getString("userDrawingPath");
        enemyDrawingPath = savedInstanceState.getString("enemyDrawingPath");
        myWord = savedInstanceState.getString("userWord");
        enemyWord = savedInstanceState.getString("enemyWord");
        categoryId = savedInstanceState.getInt("packageId");
        isAnimationPlayed = savedInstanceState.getBoolean("isAnimationStarted");
        isDataUpdated = savedInstanceState.getBoolean("isDataUpdated");
        usedScoreGift = savedInstanceState.getBoolean("userScoreGift");
    }


    //--------------- update data ----------------------
    private int INFINITY_DURATION;
    /**
     * Keeps showLoadingDialog from stacking a second dialog. dismissLoadingDialog resets it.
     */
    private boolean isLoadingDialogShowed = false;
    /**
     * isDataUpdated and isDataUpdatedFailed together hold the update state. Both false means
     * waiting, and the buttons only toast. isDataUpdated means success. isDataUpdatedFailed is
     * never reset, so every check that means "currently failed" also tests !isDataUpdated.
     */
    private boolean isDetailContainerAnimated = false, isDataUpdated = false, isDataUpdatedFailed = false;
    /**
     * The retry dialog appears at most once. Later failures only show the failed banner, whose tap
     * retries.
     */
    private boolean isRetryUpdateDialogShowed = false;

    /**
     * Failure path of a sync. It marks the failure, dismisses the loading dialog, switches the
     * banner to failed and allows back. Only on the first failure does a dialog offer a retry,
     * which shows the loading dialog and the waiting banner and sends the result again.
     */
    private void showRetryUpdatingDialog() {


        try {
            isDataUpdatedFailed = true;
            dismissLoadingDialog();
            fadeOutAndShowResultBanner(UPDATE_FAILED);
            allowBack = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!isRetryUpdateDialogShowed) {
                isRetryUpdateDialogShowed = true;
                DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                        getString(R.string.errorInSendingData),
                        getString(R.string.errorInSendingData_description),
                        "", getString(R.string.retry), 0, false, new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                                showLoadingDialog();
                                fadeOutAndShowResultBanner(UPDATE_WAITING);
                                syncGameResultWithServer();
                            }
                        }

                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The 12-second timer in updateGameDataWithServer posts this Runnable.
     */
    private Runnable showLoadingDialog = this::showLoadingDialog;

    /**
     * Shows a non-cancelable loading dialog, but only while the update is pending and no dialog is
     * already up. The 12-second timer relies on this check when it fires late.
     */
    private void showLoadingDialog() {
        try {
            if (!isLoadingDialogShowed && !isDataUpdated && !isDataUpdatedFailed) {
                isLoadingDialogShowed = true;
                try {
                    loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
                    loadingDialog.setCancelable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void dismissLoadingDialog() {
        dismissDialog(loadingDialog);
        isLoadingDialogShowed = false;
    }


    /**
     * The final banner after the update has settled. The coin line shows the earlier amount plus
     * or minus the change: holding 120 after a gain of 20 reads "100 + 20", and after a loss of 20
     * it reads "140 - 20". The enemy line shows their profile coins plus eCCount.
     */
    private void setResultSuccessBanner() {
        gameResultPopupContainer.setClickable(true);
        updateWaitingProgress.setVisibility(View.INVISIBLE);
        int userCoinNum = profile.getCoin();
        if (profile.isGuest()) {
            userCoinNum = PreferenceHandler.getGuestCoin(this);
        }
        if (isCoinPositive) {
            userCoin.setText(FontUtils.toPersianNumber(String.valueOf(userCoinNum - decodeNumber(uCCount))) + " + " + FontUtils.toPersianNumber(String.valueOf(decodeNumber(uCCount))));
        } else {
            userCoin.setText(FontUtils.toPersianNumber(String.valueOf(userCoinNum + decodeNumber(uCCount))) + " - " + FontUtils.toPersianNumber(String.valueOf(decodeNumber(uCCount))));
        }
        try {
            enemyCoin.setText(FontUtils.toPersianNumber(String.valueOf(enemyProfile.getCoin())) + " + " + FontUtils.toPersianNumber(String.valueOf(decodeNumber(eCCount))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        gameResultIcon.setText(getString(R.string.icon_question_rounded));
        gameResultIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        gameResultIcon.setTextColor(getResources().getColor(R.color.white_trans_heavy2));
        gameResultErrorIcon.setVisibility(View.INVISIBLE);
        // Final loss rule, stricter than the one in setValues: a back press, "forceLoose", a coin
        // loss, a final score of 0 or less, or a lower round score. A tie with a positive final
        // score still counts as a win.
        if (userBackPressed || matchLog.equals("forceLoose") || !isCoinPositive || getUserFinalScore() <= 0 ||
                getUserSumScore() < getEnemySumScore()) {
            gameResultPopupContainer.setBackgroundResource(R.drawable.result_loose_popup_bg);
            toolbarContainer.setBackgroundResource(R.drawable.result_toolbar_bg_loose);
            PreferenceHandler.setUserWinLastMatch(this, false);
            if (userBackPressed) {
                gameResultPopup.setText(getString(R.string.you_loose_back_pressed));
                playConfetti = false;
            } else {
                gameResultPopup.setText(getString(R.string.you_loose_no_coin));
                playConfetti = false;

            }
        } else {
            //--------- winner------------------
            playConfetti = true;
            PreferenceHandler.setUserWinLastMatch(this, true);
            gameResultPopupContainer.setBackgroundResource(R.drawable.result_win_popup_bg);
            toolbarContainer.setBackgroundResource(R.drawable.result_toolbar_bg_win);
            gameResultPopup.setText(getString(R.string.you_win));
        }
        gameResultPopup.setGravity(Gravity.CENTER);
        // Winners get confetti, whose stop step allows back and opens the coin dialog. Losers get
        // back allowed, the scroll button and the KalKal check after 3 seconds. On the loss path
        // showCoinDialog is reached only through the 8-second post in syncGameResultWithServer.
        if (playConfetti) {
            playConfetti = false;
            startConfettiAnimation();
        } else {
            try {

                handler.postDelayed(() -> {
                    try {
                        allowBack = true;
                        showBtnScrollToBottom();
                        checkInfinity();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A tap on the success banner plays the icon's click animation, then opens the help dialog
        // with the coin and point amounts.
        gameResultPopupContainer.setOnClickListener(v -> {
            try {
                AnimationHelper.clickAnimation(gameResultIcon, () -> {
                    try {
                        showQuestionDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // If the players' details are already showing, the coin rows animate in now. Otherwise
        // setDetailAnim shows them when its fade ends, since isDataUpdated is true by then.
        if (isDetailContainerAnimated)
            showCoinAgeDetailAnimation();
        Logger.d("set success result banner");
        showResultBannerBounceInDown(true);
    }

    /**
     * The waiting look: spinner on, both icons hidden, wait background on the banner and the loss
     * background on the toolbar.
     */
    private void setResultWaitingBanner() {
        gameResultIcon.setVisibility(View.INVISIBLE);
        gameResultErrorIcon.setVisibility(View.INVISIBLE);
        updateWaitingProgress.setVisibility(View.VISIBLE);
        updateWaitingProgress.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateWaitingProgress.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gameResultPopupContainer.setBackgroundResource(R.drawable.result_wait_popup_bg);
        toolbarContainer.setBackgroundResource(R.drawable.result_toolbar_bg_loose);
        gameResultPopup.setText(getString(R.string.wait_to_update));
        gameResultPopup.setGravity(Gravity.CENTER);
        showResultBannerFadeIn();
    }

    /**
     * The failed look: a refresh icon, the error icon, the failed backgrounds and right-aligned
     * text. A tap on the banner retries through updateDataRetry.
     */
    private void setResultFailedBanner() {
        try {
            gameResultPopupContainer.setClickable(true);
            updateWaitingProgress.setVisibility(View.INVISIBLE);
            gameResultIcon.setText(getString(R.string.icon_refresh));
            gameResultIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
            gameResultIcon.setTextColor(getResources().getColor(R.color.black_transparent_60));
            gameResultErrorIcon.setVisibility(View.VISIBLE);
            gameResultPopupContainer.setBackgroundResource(R.drawable.result_failed_popup_bg);
            toolbarContainer.setBackgroundResource(R.drawable.result_toolbar_failed_bg);
            gameResultPopup.setText(getString(R.string.failed_to_update));
            gameResultPopup.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            Logger.d("set failed result banner");
            showResultBannerBounceInDown(true);
            gameResultPopupContainer.setOnClickListener(v -> {
                try {
                    AnimationHelper.clickAnimation(gameResultIcon, () -> updateDataRetry());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls to the top first and waits 500 ms, so the banner is in view when it changes. It then
     * shows the loading dialog, switches to the waiting banner, makes the banner unclickable so
     * taps cannot start a second request, and sends the result again.
     */
    private void updateDataRetry() {
        try {
            resultScrollview.smoothScrollTo(0, 0);
            handler.postDelayed(() -> {
                try {
                    showLoadingDialog();
                    fadeOutAndShowResultBanner(UPDATE_WAITING);
                    gameResultPopupContainer.setClickable(false);
                    syncGameResultWithServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isCoinAgeAnimated = false;

    /**
     * The flag makes both coin rows fade in only once, although it is called both from
     * setDetailAnim and from setResultSuccessBanner.
     */
    private void showCoinAgeDetailAnimation() {
        if (!isCoinAgeAnimated) {
            try {
                isCoinAgeAnimated = true;
                YoYo.with(Techniques.FadeInDown)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    userCoinAgeContainer.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .duration(400)
                        .playOn(userCoinAgeContainer);
                YoYo.with(Techniques.FadeInDown)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    enemyCoinAgeContainer.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .duration(400)
                        .playOn(enemyCoinAgeContainer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order matters. updateUserCoin fixes the outcome and the coins, updateRank adds the round
     * score to the rate, and updateGameValues saves the statistics. Then guests finish locally and
     * everyone else syncs. For guests, uCCount goes to setGuestCoin only when it is a gain, and
     * the encoded final score becomes the guest rate.
     */
    private void updateGameResult() {
        try {
            Logger.d(TAG, "updating result data ...");
            updateUserCoin();
            updateRank(userSumScore);
            updateGameValues();

            if (DataBaseManager.getInstance().getProfile().isGuest()) {
                if (isCoinPositive) {
                    PreferenceHandler.setGuestCoin(this, uCCount);
                }
                PreferenceHandler.setGuestRate(this, getUserFinalScoreEncoded());
                dismissLoadingDialog();
                try {
                    handler.removeCallbacksAndMessages(showLoadingDialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                isDataUpdated = true;
                isCoinUpdated = true;
                fadeOutAndShowResultBanner(UPDATE_SUCCESSFUL);
            } else {
                syncGameResultWithServer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the category, the enemy id, the encoded final score, the coin change with its sign
     * flag, the encrypted app data and the status tag. On success it stores coins and energy,
     * reloads the profile, adds the server's rate, shows the server multiplier and final score
     * when the multiplier is above 0, keeps the enemy data for checkInfinity and queues the coin
     * dialog 8 seconds later. Any failure goes to showRetryUpdatingDialog.
     */
    private void syncGameResultWithServer() {
        Logger.d(TAG, "sending result data ...");
        ServiceHelper.getInstance().updateGameResult(categoryId, enemyProfile.getId(), getUserFinalScoreEncoded(), isScorePositive, uCCount, (isCoinPositive),
                AppData.getEncryptedAppData(AppData.getInstance()), userGameStatus, new Callback<ResultResponse>() {
                    @Override
                    public void success(ResultResponse resultResponse, Response response) {
                        try {
                            Logger.d("Game result updated successfully");
                            //------------- save server configuration variables -------------
                            DataBaseManager.getInstance().setCoinNum(resultResponse.getCoin(), resultResponse.getTimedCoin());
                            DataBaseManager.getInstance().setEnergyState(resultResponse.isE());

                            profile = DataBaseManager.getInstance().getProfile();

                            newAchievements = resultResponse.getAchievement();

                            // The profile was just reloaded, so the server's rate for this match
                            // is added to the stored rate and saved right away.
                            profile.setRate(profile.getRate() + resultResponse.getRate());
                            DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                            if (resultResponse.getMultiplier() > 0) {
                                multiplier.setText(FontUtils.toPersianNumber("X" + resultResponse.getMultiplier()));
                                finalScore.setText(FontUtils.toPersianNumber(resultResponse.getRate()));
                            }
                            finalScoreInt = resultResponse.getRate();
                            enemySpecialPackage = resultResponse.getEnemySpecialPackage();
                            enemyTotalScore = resultResponse.getEnemyRate();

                            isCoinUpdated = true;
                            //---------- show dialog after 8 seconds ----------
                            try {
                                handler.postDelayed(() -> {
                                    try {
                                        Logger.d(TAG, "show Coin dialog after updating");
                                        // Skipped if stopConfettiAnimation already opened the
                                        // dialog, or if the update has not been marked done by
                                        // then.
                                        if (!isCoinDialogUp && isDataUpdated) {
                                            showCoinDialog();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, 8000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            dismissLoadingDialog();
                            try {
                                handler.removeCallbacksAndMessages(showLoadingDialog);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isDataUpdated = true;
                            fadeOutAndShowResultBanner(UPDATE_SUCCESSFUL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            showRetryUpdatingDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * True from doInfinity until the circle pulse ends. While it is set, afterCoinDialogWork does
     * not resume the result music over the clip.
     */
    private boolean isKalKalSoundPlaying = false;

    /**
     * Only losses are counted. While the enemy has no special package, is level 15 or below, is a
     * real user (positive id) and the counter is under 10, the counter just increments. Otherwise
     * it resets to 1 and the KalKal clip plays with the package dialog. Against a level-20 enemy
     * it plays on every loss; against weak ones it plays once the counter reaches 10.
     */
    private void checkInfinity() {
        try {
            switch (userGameStatus) {
                case USER_LOOSE:
                    try {
                        int promotCount = PreferenceHandler.getKalKalPromotCount(this);
                        if (enemySpecialPackage <= 0 && Profile.getLevel(enemyTotalScore) <= 15
                                && enemyProfile.getId() > 0 && promotCount < 10) {
                            PreferenceHandler.setKalKalPromotCount(this, ++promotCount);
                        } else {
                            PreferenceHandler.setKalKalPromotCount(this, 1);
                            doInfinity(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the result music and stops the loss sound, then fades out the enemy badge after 1
     * second. After 2 seconds it picks clip 1 to 11 (nextInt(11) + 1) by the enemy's sex, shows
     * its caption, plays it and pulses the versus circles. The package dialog follows only when
     * the golden package has no time left.
     */
    private void doInfinity(boolean showDialog) {
        try {
            MediaHelper.getInstance().pauseMusic(musicRes);
            MediaHelper.getInstance().stopMusic(looseSound);
            isKalKalSoundPlaying = true;
            handler.postDelayed(() -> {
                try {
                    int number = new Random().nextInt(11) + 1;
                    int voice = MEN_VOICE;
                    if (enemyProfile.getSex() == Profile.SEX_TYPE_FEMALE) {
                        voice = WOMEN_VOICE;
                    }
                    setKoriTextAndShow(getKoriText(voice, number));
                    MediaHelper.getInstance().playMusic(getInfintiyId(voice, number), false);
                    // Read right after playMusic. vibrateBlackCircle uses it as the pulse length,
                    // and showSpecialPackageDialog uses it as the base of its delay.
                    INFINITY_DURATION = MediaHelper.getInstance().getMediaDuration();
                    versusIconContainer.setVisibility(View.VISIBLE);
                    vibrateBlackCircle();
                    if (showDialog) {
                        if (profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() <= 0) {
                            showSpecialPackageDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 2000);
            handler.postDelayed(() -> hideUserImageBg(), 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the package dialog 500 ms after the clip's length, so it appears once the clip has
     * played.
     */
    private void showSpecialPackageDialog() {
        try {
            handler.postDelayed(() -> {
                try {
                    DialogHelper.showSpecialPackageDialog(getSupportFragmentManager(), 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, INFINITY_DURATION + 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a voice selector and a number from 1 to 11 to a caption. WOMEN_VOICE picks the
     * dokhtarune strings and anything else picks pesarune; numbers outside 1 to 11 fall back to
     * the first entry. It must stay in step with getInfintiyId, so that the caption matches the
     * sound.
     */
    private String getKoriText(int sex, int number) {
        int id = 0;
        if (sex == WOMEN_VOICE) {
            switch (number) {
                case 1:
                    id = R.string.dokhtarune1;
                    break;
                case 2:
                    id = R.string.dokhtarune2;
                    break;
                case 3:
                    id = R.string.dokhtarune3;
                    break;
                case 4:
                    id = R.string.dokhtarune4;
                    break;
                case 5:
                    id = R.string.dokhtarune5;
                    break;
                case 6:
                    id = R.string.dokhtarune6;
                    break;
                case 7:
                    id = R.string.dokhtarune7;
                    break;
                case 8:
                    id = R.string.dokhtarune8;
                    break;
                case 9:
                    id = R.string.dokhtarune9;
                    break;
                case 10:
                    id = R.string.dokhtarune10;
                    break;
                case 11:
                    id = R.string.dokhtarune11;
                    break;
                default:
                    id = R.string.dokhtarune1;
            }
        } else {
            switch (number) {
                case 1:
                    id = R.string.pesarune1;
                    break;
                case 2:
                    id = R.string.pesarune2;
                    break;
                case 3:
                    id = R.string.pesarune3;
                    break;
                case 4:
                    id = R.string.pesarune4;
                    break;
                case 5:
                    id = R.string.pesarune5;
                    break;
                case 6:
                    id = R.string.pesarune6;
                    break;
                case 7:
                    id = R.string.pesarune7;
                    break;
                case 8:
                    id = R.string.pesarune8;
                    break;
                case 9:
                    id = R.string.pesarune9;
                    break;
                case 10:
                    id = R.string.pesarune10;
                    break;
                case 11:
                    id = R.string.pesarune11;
                    break;
                default:
                    id = R.string.pesarune1;
            }
        }
        return getString(id);
    }

    /**
     * Scales all three circles in X and Y through the same 18 keyframes, spread evenly over the
     * clip's length by the linear interpolator. When it starts, the speaker icon shows. When it
     * ends, the versus group is hidden, isKalKalSoundPlaying is cleared, the enemy badge and image
     * come back and the caption fades out.
     */
    private void vibrateBlackCircle() {
        try {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(blackCircle, "scaleX",
                    new float[]{1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f});

            ObjectAnimator valueAnimatorDark = ObjectAnimator.ofFloat(blackCircleDark, "scaleX",
                    new float[]{1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f});

            ObjectAnimator valueAnimatorRed = ObjectAnimator.ofFloat(redCircle, "scaleX",
                    new float[]{1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f});

            ObjectAnimator valueAnimatorYScale = ObjectAnimator.ofFloat(blackCircle, "scaleY",
                    new float[]{1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f});

            ObjectAnimator valueAnimatorDarkYScale = ObjectAnimator.ofFloat(blackCircleDark, "scaleY",
                    new float[]{1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f});

            ObjectAnimator valueAnimatorRedYScale = ObjectAnimator.ofFloat(redCircle, "scaleY",
                    new float[]{1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f, 1.1f, 0.8f, 1.2f, 1f, .9f, 1.1f, .9f, 1.1f, 1f});

            animatorSet.playTogether(valueAnimator, valueAnimatorYScale, valueAnimatorDark, valueAnimatorDarkYScale, valueAnimatorRed, valueAnimatorRedYScale);
            animatorSet.setDuration(Math.round(INFINITY_DURATION));
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        speakerIcon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        versusIconContainer.setVisibility(View.INVISIBLE);
                        isKalKalSoundPlaying = false;
                        showUserImageBg();
                        hideKoriText();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            animatorSet.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades out the enemy score badge and the enemy-only image container over 500 ms. The badge is
     * set invisible as its fade starts, the image when its fade ends, and showUserImageBg reverses
     * both.
     */
    private void hideUserImageBg() {
        try {
            YoYo.with(Techniques.FadeOut)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                enemyScoreContainer.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(enemyScoreContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            YoYo.with(Techniques.FadeOut)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                enemyScoreContainer.setVisibility(View.INVISIBLE);
                                enemyOnlyImageContainer.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(enemyOnlyImageContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fades the enemy score badge and the enemy-only image container back in, making each visible
     * as its fade starts.
     */
    private void showUserImageBg() {
        try {
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                enemyScoreContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(enemyScoreContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                enemyOnlyImageContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(enemyOnlyImageContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sets the caption first, then drops its container in with a bounce, making it visible as the
     * animation starts.
     */
    private void setKoriTextAndShow(String koriText) {
        try {
            this.koriText.setText(koriText);
            YoYo.with(Techniques.BounceInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                koriTextContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(koriTextContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fades the caption out over 500 ms and sets it invisible once the fade ends.
     */
    private void hideKoriText() {
        try {
            YoYo.with(Techniques.FadeOut)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                koriTextContainer.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .duration(500)
                    .playOn(koriTextContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only one report can be in flight at a time. The ids of successful reports are kept for this
     * screen only, so the same question cannot be reported twice from here.
     */
    private boolean isSendingReport = false;
    private List<Integer> reportedQuestions = new ArrayList<>();

    /**
     * Toasts and returns while a report is being sent or if this question was already reported.
     * Otherwise it asks for confirmation, and the left button sends the report.
     */
    private void showReportQuestionDialog(int questionId, String path) {
        try {
            if (isSendingReport) {
                Toaster.toast(ResultActivity.this, getString(R.string.please_be_patient));
                return;
            }
            if (reportedQuestions.contains(questionId)) {
                Toaster.toast(ResultActivity.this, getString(R.string.question_reported));
                return;
            }
            DialogHelper.showDialog(getSupportFragmentManager(), R.string.question_reported_dialog_title, R.string.question_reported_dialog_desc, R.string.yes, R.string.no, true, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            sendQuestionReport(questionId, path);
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a readable image built from the drawing's path; without one it only toasts.
     * isSendingReport is cleared in both callbacks, and only success records the id, so a failed
     * report can be tried again.
     */
    private void sendQuestionReport(int questionId, String path) {
        File file = createFileFromPath(path);
        if (file == null) {
            try {
                Toaster.toast(ResultActivity.this, getString(R.string.error_upload_desc));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        isSendingReport = true;
        ServiceHelper.getInstance().reportQuestion(questionId, file, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                isSendingReport = false;
                try {
                    reportedQuestions.add(questionId);
                    Toaster.toast(ResultActivity.this, getString(R.string.report_send_successful));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isSendingReport = false;
                try {
                    Toaster.toast(ResultActivity.this, getString(R.string.report_send_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-encodes the drawing: it decodes the file through a file Uri and writes it out again with
     * ViewUtils.writeBitmapToFile at quality 75. It returns null for an empty path, a missing
     * file, or a decode that throws or gives no bitmap.
     */
    private File createFileFromPath(String path) {
        if (TextUtils.isEmpty(path)) return null;
        Uri uri = Uri.parse("file://" + path);
        // if file removed from sdcard
        if (!new File(path).exists()) return null;
        Bitmap bitmap = null;
        try {
            bitmap = ViewUtils.getBitmapFromUri(ResultActivity.this, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // if the file could not be decoded
        if (bitmap != null) {
            return ViewUtils.writeBitmapToFile(ResultActivity.this, bitmap, 75);
        }
        return null;
    }

    /**
     * The base class sees every result first. Only request code 5788 is then offered to the
     * purchase helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** This section used for needed purchasing */
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5788) {
            // The IABUtil object handles all purchase-related events.
            try {
                if (!PurchaseHandler.getInstance().getHelper().handleActivityResult(requestCode, resultCode, data)) {
                    // If the IABUtil can't handle an event it means that it was
                    // not purchase related and the event should be handled by the
                    // superclass.
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Logger.d("onActivityResult handled by IABUtil.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //----------------- get sound resources ---------------------
    private int getInfintiyId(int sex, int number) {
        int id = 0;
        if (sex == WOMEN_VOICE) {
            switch (number) {
                case 1:
                    id = R.raw.dokhtarune1;
                    break;
                case 2:
                    id = R.raw.dokhtarune2;
                    break;
                case 3:
                    id = R.raw.dokhtarune3;
                    break;
                case 4:
                    id = R.raw.dokhtarune4;
                    break;
                case 5:
                    id = R.raw.dokhtarune5;
                    break;
                case 6:
                    id = R.raw.dokhtarune6;
                    break;
                case 7:
                    id = R.raw.dokhtarune7;
                    break;
                case 8:
                    id = R.raw.dokhtarune8;
                    break;
                case 9:
                    id = R.raw.dokhtarune9;
                    break;
                case 10:
                    id = R.raw.dokhtarune10;
                    break;
                case 11:
                    id = R.raw.dokhtarune11;
                    break;
                default:
                    id = R.raw.dokhtarune1;
            }
        } else {
            switch (number) {
                case 1:
                    id = R.raw.pesarune1;
                    break;
                case 2:
                    id = R.raw.pesarune2;
                    break;
                case 3:
                    id = R.raw.pesarune3;
                    break;
                case 4:
                    id = R.raw.pesarune4;
                    break;
                case 5:
                    id = R.raw.pesarune5;
                    break;
                case 6:
                    id = R.raw.pesarune6;
                    break;
                case 7:
                    id = R.raw.pesarune7;
                    break;
                case 8:
                    id = R.raw.pesarune8;
                    break;
                case 9:
                    id = R.raw.pesarune9;
                    break;
                case 10:
                    id = R.raw.pesarune10;
                    break;
                case 11:
                    id = R.raw.pesarune11;
                    break;
                default:
                    id = R.raw.pesarune1;
            }
        }
        return id;
    }

    /**
     * Male and female get their own gradient, and any other value gets the neutral one.
     */
    private int setSexBackground(int sex) {
        switch (sex) {
            case Profile.SEX_TYPE_MALE:
                return R.drawable.boy_oval_gradiant;
            case Profile.SEX_TYPE_FEMALE:
                return R.drawable.girl_oval_gradiant;
            default:
                return R.drawable.unknown_oval_gradiant;
        }
    }

    /**
     * Two particle systems, each holding up to 200 particles that live 5000 ms. They emit 30 per
     * second from the right and left anchors, at angle ranges of 90–160 and 30–100 degrees, and
     * only the left one fades its particles out. stopConfettiAnimation runs after 5 seconds.
     */
    private void startConfettiAnimation() {
        try {

            rightConfetti = new ParticleSystem(this, 200, R.mipmap.confeti2, 5000);
            rightConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 90, 160);
            rightConfetti.setAcceleration(0.000017f, 89);
            rightConfetti.setRotationSpeed(144);
            rightConfetti.emit(findViewById(R.id.conffiti_right), 30);

            leftConfetti = new ParticleSystem(this, 200, R.mipmap.confeti3, 5000);
            leftConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 30, 100);
            leftConfetti.setAcceleration(0.000017f, 89);
            leftConfetti.setRotationSpeed(144);
            leftConfetti.setFadeOut(200, new AccelerateDecelerateInterpolator());
            leftConfetti.emit(findViewById(R.id.conffiti_left), 30);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(this::stopConfettiAnimation, 5000);
    }

    /**
     * Created with the activity on the main thread, so every posted step runs on the UI thread.
     * onDestroy clears all of its pending work.
     */
    private Handler handler = new Handler();

    /**
     * Stops new particles; those already flying finish their lifetime. It then allows back, shows
     * the scroll button and opens the coin dialog unless that is already up.
     */
    private void stopConfettiAnimation() {
        try {
            rightConfetti.stopEmitting();
            leftConfetti.stopEmitting();
            allowBack = true;
            showBtnScrollToBottom();
            if (!isCoinDialogUp) {
                showCoinDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When it starts, it shows the banner, sets resultBannerAnimate and plays the win sound if the
     * round score is at least the enemy's, otherwise the loss sound. When it ends, it bounces the
     * icon in if show is true and installs the scroll listener after layout. Both the success and
     * the failed banner use it, so the listener is installed again each time.
     */
    private void showResultBannerBounceInDown(boolean show) {
        try {
            YoYo.with(Techniques.BounceInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                Logger.d("result banner bounced in . . . ");
                                gameResultPopupContainer.setVisibility(View.VISIBLE);
                                resultBannerAnimate = true;
                                if (getUserSumScore() >= getEnemySumScore())
                                    MediaHelper.getInstance().playSoundEffect(winSound, false);
                                else
                                    MediaHelper.getInstance().playSoundEffect(looseSound, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                if (show) {
                                    showResultBannerIcon();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                resultScrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            setScrollAnimations();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(400)
                    .playOn(gameResultPopupContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fade-in is skipped once any banner has bounced in, because resultBannerAnimate stays
     * true from then on.
     */
    private void showResultBannerFadeIn() {
        try {
            if (resultBannerAnimate)
                return;
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                Logger.d("result banner fade in . . . ");
                                gameResultPopupContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(400)
                    .playOn(gameResultPopupContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean resultBannerAnimate = false;

    /**
     * Every banner change goes through here. The current banner fades out over 400 ms and is
     * hidden, then the new state's setter rebuilds it and animates it back in. A status other than
     * the three constants leaves the banner hidden.
     */
    private void fadeOutAndShowResultBanner(int status) {
        Logger.d("result banner fade out ...");
        try {
            YoYo.with(Techniques.FadeOut)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            gameResultPopupContainer.setVisibility(View.INVISIBLE);
                            try {
                                switch (status) {
                                    case UPDATE_SUCCESSFUL:
                                        setResultSuccessBanner();
                                        Logger.d("result success  banner");
                                        break;
                                    case UPDATE_FAILED:
                                        setResultFailedBanner();
                                        Logger.d("result failed  banner");
                                        break;
                                    case UPDATE_WAITING:
                                        setResultWaitingBanner();
                                        Logger.d("result waiting  banner");
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(400)
                    .playOn(gameResultPopupContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pops the banner icon in after the banner itself has landed, making it visible as the bounce
     * starts.
     */
    private void showResultBannerIcon() {
        try {
            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        gameResultIcon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(300).playOn(gameResultIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The chain for each player: the holder bounces in, then its badge. The first badge to finish
     * starts setDetailAnim, and each finish calls showShareButton, which does nothing once the
     * button is visible.
     */
    private void setAvatarAnimation(final Techniques type, final View holder, final View badge) {
        try {
            YoYo.with(type).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    try {
                        holder.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                try {
                                    badge.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                try {
                                    if (!isDetailAnimStarted) {
                                        isDetailAnimStarted = true;
                                        setDetailAnim();
                                    }
                                    showShareButton();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).duration(300).playOn(badge);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(400).playOn(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades in the players' details. When the fade ends it shows the coin rows if the update has
     * already succeeded, then starts the buttons, the score boxes and the score titles together.
     */
    private void setDetailAnim() {
        try {
            YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    try {
                        playersDetailContainer.setVisibility(View.VISIBLE);
                        isDetailContainerAnimated = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (isDataUpdated) {
                            showCoinAgeDetailAnimation();
                        }
                        startFabButtonContainerAnimation();
                        startScoreContainerAnimation();
                        startScoreTitleContainerAnimation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(400).playOn(playersDetailContainer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounces the five score boxes in one by one, 200 ms apart (0, 200, 400, 600 and 800 ms). The
     * section title's fade-in also starts the result music.
     */
    private void startScoreContainerAnimation() {
        try {
            startScoreSectionTitleAnimation();
            List<View> fabTextViews = createScoreContainerList();
            int delay = 0;
            for (final View view : fabTextViews) {
                handler.postDelayed(() -> {
                    try {
                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    view.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).duration(300).playOn(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, (delay++) * 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void visibleScoreContainer() {
        List<View> fabTextViews = createScoreContainerList();
        for (final View view : fabTextViews) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Staggers the five titles the same way, then starts the level wheel once the ring has been
     * laid out, because WheelAnimation sets its percents directly.
     */
    private void startScoreTitleContainerAnimation() {
        try {
            List<View> fabTextViews = createScoreTitleViewList();
            int delay = 0;
            for (final View view : fabTextViews) {
                try {
                    handler.postDelayed(() -> {
                        try {
                            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    try {
                                        view.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).duration(300).playOn(view);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, (delay++) * 200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        userThisRoundScore.post(() -> {
            try {
                WheelAnimation(getUserSumScore());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void visibleScoreTitles() {
        List<View> fabTextViews = createScoreTitleViewList();
        for (final View view : fabTextViews) {
            view.setVisibility(View.VISIBLE);
        }
        WheelAnimation(getUserSumScore());
    }

    /**
     * The button row slides up. When it is done, the bottom bar fades in and the three button
     * labels slide up together.
     */
    private void startFabButtonContainerAnimation() {
        try {
            YoYo.with(Techniques.FadeInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    floatingButtonContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    setFadeInAnimation();
                    startFabButtonTextContainerAnimation();
                }
            }).duration(500).playOn(floatingButtonContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFabButtonTextContainerAnimation() {
        List<View> fabTextViews = createButtonTextViewList();
        for (final View view : fabTextViews) {
            try {
                YoYo.with(Techniques.FadeInUp).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        try {
                            view.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void visibleFabButtonsText() {
        List<View> fabTextViews = createButtonTextViewList();
        for (final View view : fabTextViews) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The result music starts 500 ms after the score section title has faded in. doInfinity later
     * pauses it, and afterCoinDialogWork resumes it.
     */
    private void startScoreSectionTitleAnimation() {
        try {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    scoreSectionTitle.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    handler.postDelayed(() -> {
                        try {
                            MediaHelper.getInstance().playMusic(musicRes, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 500);
                    super.onAnimationEnd(animation);
                }
            }).duration(500).playOn(scoreSectionTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setFadeInAnimation() {
        try {
            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        bottomBarContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(500).playOn(bottomBarContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of this list is the order of the staggered bounce in startScoreContainerAnimation
     * and of the titles' list below.
     */
    private List<View> createScoreContainerList() {
        List<View> fab = new ArrayList<>();
        fab.add(roundScore);
        fab.add(finishGameScore);
        fab.add(multiplier);
        fab.add(seeVideoScore);
        fab.add(finalScore);
        return fab;
    }

    private List<View> createButtonTextViewList() {
        List<View> fab = new ArrayList<>();
        fab.add(playWithCurrentTextContainer);
        fab.add(playBtnTextContainer);
        fab.add(chatBtnTextContainer);
        return fab;
    }

    private List<View> createScoreTitleViewList() {
        List<View> fab = new ArrayList<>();
        fab.add(roundScoreTitle);
        fab.add(finishGameScoreTitle);
        fab.add(multiplierTitle);
        fab.add(seeVideoScoreTitle);
        fab.add(finalScoreTitle);
        return fab;
    }

    /**
     * Bounces the share button in only while it is not yet visible, so the two avatar chains that
     * both call this do not replay it.
     */
    private void showShareButton() {
        try {
            if (shareButtonContainer.getVisibility() != View.VISIBLE) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        shareButtonContainer.setVisibility(View.VISIBLE);
                    }
                }).duration(500).playOn(shareButtonContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animates only while the button is hidden. When the bounce ends, the icon's heartbeat loop
     * starts.
     */
    private void showBtnScrollToBottom() {
        try {
            if (scrollToButtonContainer.getVisibility() != View.VISIBLE) {
                YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        try {
                            scrollToButtonContainer.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        try {
                            setHeartBeatAnimation();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(scrollToButtonContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fades the button out and sets it invisible once the fade ends, so showBtnScrollToBottom can
     * bring it back later.
     */
    private void hideBtnScrollToBottom() {
        try {
            YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        scrollToButtonContainer.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(300).playOn(scrollToButtonContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //------------------------ scroll card button animations ---------------
    private boolean playAnimation = true;
    /**
     * True while the scroll listener has slid the button away. It switches back only when the
     * listener slides the button up again.
     */
    private boolean isButtonAnimate = false;

    //----------- heat animation and scroll button animations -----------------
    private void setHeartBeatAnimation() {
        try {
            // The heartbeat loop: after a 1-second delay the icon fades out downward, fades back
            // in, and the method calls itself again. Once playAnimation is false, the next call
            // starts nothing and the loop ends.
            if (playAnimation) {
                YoYo.with(Techniques.FadeOutDown).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        try {
                            scrollToButtonIcon.setVisibility(View.INVISIBLE);
                            YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    scrollToButtonIcon.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    setHeartBeatAnimation();
                                }
                            }).duration(500).playOn(scrollToButtonIcon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).delay(1000).playOn(scrollToButtonIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Used by the scroll listener once the toolbar is nearly opaque. It slides the button out and
     * sets it invisible when the slide ends.
     */
    private void slideScrollButtonDown() {
        try {
            YoYo.with(Techniques.SlideOutDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        scrollToButtonContainer.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(300).playOn(scrollToButtonContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the button back when the user returns to the top. If a tap had stopped the heartbeat,
     * the flag is set again and the loop restarts.
     */
    private void slideScrollButtonUp() {
        try {
            YoYo.with(Techniques.SlideInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    try {
                        scrollToButtonContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!playAnimation) {
                            playAnimation = true;
                            setHeartBeatAnimation();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).duration(300).playOn(scrollToButtonContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
