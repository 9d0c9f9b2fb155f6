/*
 * Starts a match from the main screen through MatchSteps.startGame and search, then checks what
 * SearchUserActivity does next. With no other player, the bot becomes the opponent and
 * RobotGameActivity is started. Changing the opponent during the countdown starts a new search and
 * costs coins that the server and the toast must agree on. Question images are fetched into
 * ImageLoader's disk cache before the game starts, and a failed image fetch shows an error dialog
 * and starts nothing.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.Robot;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.util.FontUtils;

/** Searching for an opponent. */
@RunWith(RobolectricTestRunner.class)
public class SearchUserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withNoOneToPlayTheBotIsShownAsTheOpponentAndItsMatchStarts() {
        MainActivity main = reachMainScreen();
        MatchSteps.startGame(main);
        SearchUserActivity search = MatchSteps.search(main);

        Intent game = AppUser.startedActivity(search);
        assertEquals(RobotGameActivity.class.getName(), game.getComponent().getClassName());
        UserSerializer bot = (UserSerializer) game.getSerializableExtra("enemyInfo");
        // The bot is identified by Robot.ROBOT_ID, and the search screen must show the same
        // display name that the game receives.
        assertEquals(Robot.ROBOT_ID, (int) bot.getId());
        assertEquals(bot.getDisplayName(), ((TextView) search.findViewById(R.id.enemyName)).getText().toString());
    }

    @Test
    public void changingTheOpponentDuringTheCountdownPaysCoinsAndSearchesAgain() {
        // 100 points are given first, so that 100 minus user.coin is the amount the server took.
        TestNinjaApp.vasServer.givePoints(PHONE, 100, 0);
        MainActivity main = reachMainScreen();
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);
        MatchSteps.startGame(main);
        SearchUserActivity search = MatchSteps.search(main);

        TextView countdown = search.findViewById(R.id.counter);
        // The button is tapped only once the countdown view is shown with text in it.
        waitUntil("the change-opponent countdown", () -> countdown.isShown() && countdown.getText().length() > 0);
        tap(search.findViewById(R.id.changeEnemyButton));

        Intent again = AppUser.startedActivity(search);
        // Changing the opponent starts a fresh SearchUserActivity and finishes this one.
        assertEquals(SearchUserActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(search.isFinishing());
        // the coins the server took are those the app says it took
        assertEquals(app.getString(R.string.getCoinAndChangeEnemy, FontUtils.toPersianNumber(String.valueOf(100 - user.coin))),
                AppUser.toast());
    }

    @Test
    public void theQuestionsImagesAreFetchedBeforeTheMatchStarts() {
        MainActivity main = reachMainScreen();
        MatchSteps.startGame(main);
        SearchUserActivity search = MatchSteps.search(main);

        Intent game = AppUser.startedActivity(search);
        int images = 0;
        // Every question with an image must have its getNormalImage() file on disk in
        // ImageLoader's cache; the count check keeps the loop from passing with nothing checked.
        for (Object question : ((RandomQuestions) game.getSerializableExtra("questionList")).getQuestionList())
            if (!TextUtils.isEmpty(((Question) question).getImage())) {
                assertTrue(ImageLoader.getInstance().getDiskCache().get(((Question) question).getNormalImage()).isFile());
                images++;
            }
        assertTrue(images > 0);
    }

    @Test
    public void aQuestionImageThatCannotBeFetchedShowsTheErrorDialog() {
        MainActivity main = reachMainScreen();
        // Image requests under /media/question/ fail from here on.
        TestNinjaApp.gameServer.dropImages("/media/question/");
        MatchSteps.startGame(main);
        SearchUserActivity search = MatchSteps.search(main);

        MatchSteps.dialogWith(search, PopupMessageDialogFragment.class, app.getString(R.string.error_in_receive_images));
        // Nothing was started, so the match did not begin after the failure.
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
