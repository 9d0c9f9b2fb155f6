package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.customui.dialogs.BigIconDialogFragment;

/** Starting a match from the home tab, through the energy gate (J19, J20). */
@RunWith(RobolectricTestRunner.class)
public class StartMatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startingAGameWithNoEnergyLeftPaysCoinsForEnergyThenSearchesForAnOpponent() {
        MainActivity main = reachMainScreen();
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);
        user.energy = 0;

        MatchSteps.startGame(main);
        BigIconDialogFragment outOfEnergy = dialog(main, BigIconDialogFragment.class);
        assertNotNull(text(outOfEnergy.getView(), app.getString(R.string.energy_dialog_title)));
        tap(outOfEnergy.getView().findViewById(R.id.popup_down_button));

        Intent search = AppUser.startedActivity(main);
        assertEquals(SearchUserActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(5, user.energy);
    }
}
