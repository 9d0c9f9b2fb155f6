package ir.pellavo.ui.activity;

import static ir.pellavo.util.EncodeUtils.decodeNumber;
import static ir.pellavo.util.EncodeUtils.encodeNumber;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestSteps;
import ir.pellavo.model.Robot;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.util.PreferenceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachMatchIsCountedOnceOnTheProfileAsAWinOrALoss() {
        Profile before = TestSteps.logIn("989120000100");
        PreferenceHandler.setResultUpdatedStatus(app, false);
        showResult(130, 40);
        showResult(130, 40); // the same result shown again
        PreferenceHandler.setResultUpdatedStatus(app, false);
        showResult(20, 90);

        Profile after = DataBaseManager.getInstance().getProfile();
        assertEquals(decodeNumber(before.geteMatchCount()) + 2, decodeNumber(after.geteMatchCount()));
        assertEquals(decodeNumber(before.geteWinCount()) + 1, decodeNumber(after.geteWinCount()));
        assertEquals(decodeNumber(before.geteLoseCount()) + 1, decodeNumber(after.geteLoseCount()));
    }

    /** The result screen as the bot match opens it, scores given plain and passed encoded. */
    private void showResult(int userScore, int enemyScore) {
        UserSerializer robot = new Robot(app).getRobotInfo();
        robot.setFriend("not_friend");
        Robolectric.buildActivity(ResultActivity.class, ResultActivity.createIntent(app, 1, encodeNumber(userScore),
                encodeNumber(5), encodeNumber(enemyScore), robot, "", false, false, new int[]{1}, new String[0], true))
                .setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
