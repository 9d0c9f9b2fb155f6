/*
 * Plays the bot match through MatchSteps from the main screen, with the VAS server and game server
 * fakes in TestNinjaApp supplying coins and questions. One test uses the help in round 1 and
 * checks the hidden choices, the coin text and the toast against the server's balance. The other
 * plays seven rounds and checks that the ResultActivity intent carries the seven question ids in
 * round order.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.util.FontUtils;

/** The match against the bot. */
@RunWith(RobolectricTestRunner.class)
public class RobotGameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theHelpHidesTwoWrongChoicesForTheCoinsItShows() {
        // 100 points are given before the match, so that 100 minus user.coin afterwards is what
        // the server charged for the help.
        TestNinjaApp.vasServer.givePoints(PHONE, 100, 0);
        RobotGameActivity game = MatchSteps.botMatch(reachMainScreen());
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);

        MatchSteps.waitForRound(game, 1);
        tap(game.findViewById(R.id.matchActivity_help_Layout));

        // Two choices stay shown, and exactly one of them must be the answer.
        waitUntil("two choices hidden", () -> MatchSteps.shownChoices(game, 1).size() == 2);
        String answer = MatchSteps.question(game, 1).getAnswer();
        assertEquals(1, MatchSteps.shownChoices(game, 1).stream().filter(c -> c.getText().toString().equals(answer)).count());
        assertEquals(app.getString(R.string.coin_count, FontUtils.toPersianNumber(100 - user.coin)),
                ((TextView) game.findViewById(R.id.help_coin_count)).getText().toString());
        assertEquals(app.getString(R.string.getCoinAndHelpUser), AppUser.toast());
    }

    @Test
    public void afterSevenRoundsAgainstTheBotTheResultShows() {
        RobotGameActivity game = MatchSteps.botMatch(reachMainScreen());

        Intent result = MatchSteps.playSevenRounds(game);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        int[] ids = new int[7];
        // Round 1 goes to index 0, so the result's array must list the questions in the order they
        // were played.
        for (int round = 1; round <= 7; round++)
            ids[round - 1] = MatchSteps.question(game, round).getId();
        assertArrayEquals(ids, result.getIntArrayExtra(ResultActivity.QUESTION_IDS));
    }
}
