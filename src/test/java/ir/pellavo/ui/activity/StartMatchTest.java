/*
 * Robolectric tests of starting a match when the user has no energy left on the game server. They
 * cover paying coins for energy, buying ultimate play, and being sent to the coin packs when coins
 * run short. Each test reaches the main screen through AppUser and sets the server user's energy
 * to zero. It then starts a game through MatchSteps and taps through the BigIconDialogFragment
 * choices. Finally it checks the server user, the started activity and the stored profile.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.ui.customui.dialogs.BigIconDialogFragment;
import ir.pellavo.ui.customui.dialogs.BuyCoinDialog;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;

/** Starting a match from the home tab, through the energy gate. */
@RunWith(RobolectricTestRunner.class)
public class StartMatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startingAGameWithNoEnergyLeftPaysCoinsForEnergyThenSearchesForAnOpponent() {
        MainActivity main = reachMainScreen();
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);
        // Energy is set directly on the server's user object after the main screen is reached, so
        // the next start request finds none left.
        user.energy = 0;

        MatchSteps.startGame(main);
        BigIconDialogFragment outOfEnergy = dialog(main, BigIconDialogFragment.class);
        assertNotNull(text(outOfEnergy.getView(), app.getString(R.string.energy_dialog_title)));
        // The lower button pays for energy. Afterwards the server user has 5 energy and
        // SearchUserActivity is started.
        tap(outOfEnergy.getView().findViewById(R.id.popup_down_button));

        Intent search = AppUser.startedActivity(main);
        assertEquals(SearchUserActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(5, user.energy);
    }

    @Test
    public void buyingUltimatePlayWhenOutOfEnergyStoresTheTimeItLasts() {
        MainActivity main = reachMainScreen();
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);
        user.energy = 0;
        // 500 coins are enough for ultimate play. The purchase takes 200, leaving the 300 checked
        // below.
        user.coin = 500;

        MatchSteps.startGame(main);
        // The middle button leads to the ultimate play offer, which dialogWith finds by its button
        // text.
        tap(dialog(main, BigIconDialogFragment.class).getView().findViewById(R.id.popup_midButton));
        tap(MatchSteps.dialogWith(main, BigIconDialogFragment.class, app.getString(R.string.ultimate_dialog_button))
                .getView().findViewById(R.id.popup_down_button));

        MatchSteps.dialogWith(main, PopupMessageDialogFragment.class, app.getString(R.string.ultimate_dialog_title));
        assertEquals(300, user.coin);
        // The time left is the stored end time minus now, and it must fall in the last minute
        // below one hour. For example, 3,599,000 ms passes, while 3,540,000 fails because the
        // check is strictly greater.
        long left = DataBaseManager.getInstance().getProfile().getUltimatePlayTimeLeft() - System.currentTimeMillis();
        assertTrue(left > 59 * 60 * 1000 && left <= 60 * 60 * 1000);
    }

    @Test
    public void ultimatePlayWithTooFewCoinsOffersCoinPacks() {
        MainActivity main = reachMainScreen();
        // Coins are left at whatever the server gave after reaching the main screen, which here is
        // too few for ultimate play.
        TestNinjaApp.gameServer.user(PHONE).energy = 0;

        MatchSteps.startGame(main);
        tap(dialog(main, BigIconDialogFragment.class).getView().findViewById(R.id.popup_midButton));
        tap(MatchSteps.dialogWith(main, BigIconDialogFragment.class, app.getString(R.string.ultimate_dialog_button))
                .getView().findViewById(R.id.popup_down_button));

        dialog(main, BuyCoinDialog.class);
        // 0 shows that no ultimate play time was stored.
        assertEquals(0, DataBaseManager.getInstance().getProfile().getUltimatePlayTimeLeft());
    }
}
