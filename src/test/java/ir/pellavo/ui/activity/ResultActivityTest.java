/*
 * Opens ResultActivity with intents built by ResultActivity.createIntent from encoded scores, or
 * with the intent that a played bot or online match ended with. It then checks what reaches the
 * local Profile, the fake game server and other screens. The result-updated preference is reset to
 * false before each result that should count, and left alone to show that a result opened again is
 * not counted twice. Activities run through full lifecycles with the main looper idled, so
 * database and server effects are in place before assertions read them. Scores go in through
 * encodeNumber, and profile counters come out through decodeNumber.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.util.EncodeUtils.decodeNumber;
import static ir.pellavo.util.EncodeUtils.encodeNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;
import gamesocket.OtherPlayer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.core.TestSteps;
import ir.pellavo.model.Robot;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.SingleButtonDialogFragment;
import ir.pellavo.ui.fragment.ProfileFragment;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.PreferenceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The result of a match. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * The shared Robolectric application used for strings, preferences and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachMatchIsCountedOnceOnTheProfileAsAWinOrALoss() {
        Profile before = TestSteps.logIn("989120000100");
        // Clearing the flag lets the next result be counted; the second showResult runs without
        // clearing it, so it cannot count again.
        PreferenceHandler.setResultUpdatedStatus(app, false);
        showResult(130, 40);
        showResult(130, 40); // the same result shown again
        // Cleared again so that the 20-to-90 result counts as a new match.
        PreferenceHandler.setResultUpdatedStatus(app, false);
        showResult(20, 90);

        Profile after = DataBaseManager.getInstance().getProfile();
        // Three results are shown but only two are counted: the match count rises by 2, with one
        // win (130 over 40) and one loss (20 under 90).
        assertEquals(decodeNumber(before.geteMatchCount()) + 2, decodeNumber(after.geteMatchCount()));
        assertEquals(decodeNumber(before.geteWinCount()) + 1, decodeNumber(after.geteWinCount()));
        assertEquals(decodeNumber(before.geteLoseCount()) + 1, decodeNumber(after.geteLoseCount()));
    }

    @Test
    public void afterTheBotMatchTheResultIsSentAndTheCoinsShownAreTheServers() {
        RobotGameActivity game = MatchSteps.botMatch(reachMainScreen());
        Intent ended = MatchSteps.playSevenRounds(game);
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);
        // The server's balance is set after the match but before ResultActivity opens, so 250 on
        // screen can only come from the server's answer to the result.
        user.coin = 250;

        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, ended).setup().get();
        TextView coins = result.findViewById(R.id.result_user_coin_text);
        // Compared with startsWith because the coin text may go on after the number, which is in
        // Persian digits as FontUtils renders it.
        waitUntil("the coins after the result", () -> coins.getText().toString().startsWith(FontUtils.toPersianNumber(250)));
        // Sending the result must raise the server's rate, and the local profile must take that
        // same value.
        assertTrue(user.rate > 0);
        assertEquals(user.rate, DataBaseManager.getInstance().getProfile().getRate());
    }

    @Test
    public void aResultThatCannotBeSentOffersToRetry() {
        TestSteps.logIn("989120000100");
        // The result endpoint fails from here on, so sending the result cannot succeed.
        TestNinjaApp.gameServer.goDownAt("/rest_api/user/result/");
        PreferenceHandler.setResultUpdatedStatus(app, false);
        UserSerializer robot = new Robot(app).getRobotInfo();
        robot.setFriend("not_friend");

        // The same intent showResult builds, 130 against 40, with the opponent marked not_friend.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, ResultActivity.createIntent(app, 1,
                encodeNumber(130), encodeNumber(5), encodeNumber(40), robot, "", false, false, new int[]{1}, new String[0],
                true)).setup().get();
        // dialogWith waits for a SingleButtonDialogFragment showing errorInSendingData.
        MatchSteps.dialogWith(result, SingleButtonDialogFragment.class, app.getString(R.string.errorInSendingData));
    }

    @Test
    public void aQuestionReportedFromTheResultsScreenshotsReachesTheServer() {
        RobotGameActivity game = MatchSteps.botMatch(reachMainScreen());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, MatchSteps.playSevenRounds(game)).setup().get();

        // Reporting takes two taps: the report button, then the left button of the dialog it
        // opens.
        tap(result.findViewById(R.id.result_report_question_btn));
        tap(MatchSteps.dialogWith(result, PopupMessageDialogFragment.class, app.getString(R.string.question_reported_dialog_title))
                .getView().findViewById(R.id.popup_leftButton));

        // The success toast is the sign that the upload finished.
        waitUntil("the report to be sent", () -> app.getString(R.string.report_send_successful).equals(AppUser.toast()));
        // The fake server keeps reported screenshots by question id; round 1's question id is
        // looked up, and a non-empty byte array shows that a screenshot was attached.
        byte[] screenshot = TestNinjaApp.gameServer.user(PHONE).reportedQuestions.get(MatchSteps.question(game, 1).getId());
        assertTrue(screenshot != null && screenshot.length > 0);
    }

    @Test
    public void fromAnOnlineResultTheResultIsSharedTheOpponentsProfileOpensAndARematchIsAsked() {
        MainActivity main = reachMainScreen();
        // OtherPlayer on the game socket plays the opponent's app side of the online match.
        OtherPlayer reza = new OtherPlayer(TestNinjaApp.gameSocket, SocialSteps.player("رضا", 1));
        GameActivity game = MatchSteps.onlineMatch(main, reza);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, MatchSteps.playSevenRounds(game)).setup().get();
        TextView enemyScore = result.findViewById(R.id.result_enemy_score_badge_text);
        TextView coins = result.findViewById(R.id.result_user_coin_text);
        // Both texts are filled only once the opponent's score is shown and the coins have
        // arrived.
        waitUntil("the result shown and sent", () -> enemyScore.length() > 0 && coins.length() > 0);

        tap(result.findViewById(R.id.result_share_btn));
        // Sharing starts a chooser that wraps an ACTION_SEND carrying an EXTRA_STREAM attachment.
        Intent share = AppUser.startedActivity(result);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        tap(result.findViewById(R.id.result_enemy_image_container));
        // Robolectric does not deliver started activities, so the intent the result screen starts
        // is handed to main through onNewIntent, which then shows the opponent's profile.
        main.onNewIntent(AppUser.startedActivity(result));
        View profile = SocialSteps.shownView(main, ProfileFragment.class);
        waitUntil("his profile", () -> "رضا".equals(SocialSteps.textOf(profile, R.id.profileName)));

        tap(result.findViewById(R.id.result_play_with_current_btn));
        // The rematch takes the same route; main then starts SearchFriendActivity with the
        // opponent's id.
        main.onNewIntent(AppUser.startedActivity(result));
        Intent rematch = AppUser.startedActivity(main);
        assertEquals(SearchFriendActivity.class.getName(), rematch.getComponent().getClassName());
        assertEquals(reza.user.id, rematch.getIntExtra(SearchFriendActivity.EXTRA_FRIEND_ID, 0));
    }

    @Test
    public void theLevelWheelCountsTheRoundOnceAndLevelsUpOnce() {
        Profile profile = TestSteps.logIn("989120000100");
        profile.setLevel(1);
        // The profile starts at level 1 and 100 short of getXpForLevel(1): a round of 60 must
        // leave it at level 1, and a round of 130 must move it up to exactly level 2, not further.
        profile.setRate(Profile.getXpForLevel(1) - 100);
        DataBaseManager.getInstance().updateProfile(profile);
        showWholeResult(60);
        assertEquals(1, DataBaseManager.getInstance().getProfile().getLevel());
        showWholeResult(130);
        assertEquals(2, DataBaseManager.getInstance().getProfile().getLevel());
    }

    /**
     * The result screen against an opponent whose friend status is not known, left open until its
     * animations have ended.
     */
    private void showWholeResult(int userScore) {
        PreferenceHandler.setResultUpdatedStatus(app, false);
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class,
                ResultActivity.createIntent(app, 1, encodeNumber(userScore), encodeNumber(5), encodeNumber(20),
                        new Robot(app).getRobotInfo(), "", false, false, new int[]{1}, new String[0], true)).setup();
        // The wait doubles as a counter: the condition is false for the first 150 polls, giving
        // whatever waitUntil runs between polls 150 chances to play out the animations.
        int[] turns = {0};
        waitUntil("the animations to end", () -> ++turns[0] > 150);
        // The activity is destroyed before the next call opens another.
        result.pause().stop().destroy();
    }

    /** The result screen as the bot match opens it, scores given plain and passed encoded. */
    private void showResult(int userScore, int enemyScore) {
        UserSerializer robot = new Robot(app).getRobotInfo();
        robot.setFriend("not_friend");
        Robolectric.buildActivity(ResultActivity.class, ResultActivity.createIntent(app, 1, encodeNumber(userScore),
                encodeNumber(5), encodeNumber(enemyScore), robot, "", false, false, new int[]{1}, new String[0], true))
                .setup().pause().stop().destroy();
        // Idling the main looper runs what the lifecycle posted, so profile changes are stored
        // before the next result or the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
