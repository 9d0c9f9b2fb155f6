package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.pellavo.R;
import ir.pellavo.model.Robot;
import ir.pellavo.model.rest.UserSerializer;

/** Searching for an opponent (J22, J23, J73). */
@RunWith(RobolectricTestRunner.class)
public class SearchUserActivityTest {

    @Test
    public void withNoOneToPlayTheBotIsShownAsTheOpponentAndItsMatchStarts() {
        MainActivity main = reachMainScreen();
        MatchSteps.startGame(main);
        SearchUserActivity search = MatchSteps.search(main);

        Intent game = AppUser.startedActivity(search);
        assertEquals(RobotGameActivity.class.getName(), game.getComponent().getClassName());
        UserSerializer bot = (UserSerializer) game.getSerializableExtra("enemyInfo");
        assertEquals(Robot.ROBOT_ID, (int) bot.getId());
        assertEquals(bot.getDisplayName(), ((TextView) search.findViewById(R.id.enemyName)).getText().toString());
    }
}
