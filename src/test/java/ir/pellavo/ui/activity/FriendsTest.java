package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.fragment.ProfileFragment;

/** Profiles, friend requests, friends, blocks and the name search (J48-J54). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFriendsProfileShowsHisNameAndTheButtonsOfAFriend() {
        MainActivity main = reachMainScreen();
        GameServer.User other = TestNinjaApp.gameServer.addUser("989120000002", "سارا", 2, "device-2");
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        me.friends.add(other);
        other.friends.add(me);

        View profile = openProfile(main, other.id);
        waitUntil("his name", () -> "سارا".equals(text(profile, R.id.profileName)));
        assertEquals(app.getString(R.string.delete_friend_top_title), text(profile, R.id.block_top_title));
        tap(profile.findViewById(R.id.friend_btn));
        assertEquals(app.getString(R.string.already_friend), toast());
    }

    @Test
    public void aDeletedPlayersProfileClosesAsDeleted() {
        MainActivity main = reachMainScreen();
        openProfile(main, 99);
        waitUntil("the user deleted toast", () -> app.getString(R.string.userDeleted).equals(toast()));
        waitUntil("the profile closed", () -> !(shown(main) instanceof ProfileFragment));
    }

    /** Opens a player's profile as a notification or a chat's avatar does. */
    private static View openProfile(MainActivity main, int userId) {
        main.onNewIntent(new Intent(MainActivity.ACTION_SHOW_PROFILE).putExtra(MainActivity.USER_ID, userId));
        waitUntil("the profile", () -> shown(main) instanceof ProfileFragment && shown(main).getView() != null);
        return shown(main).getView();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toast() {
        if (ShadowToast.getLatestToast() == null)
            return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
}
