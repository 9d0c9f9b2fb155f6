/*
 * Drives the profile screens from the main screen and compares what the game server holds with
 * what the local database stores. Each test reaches the main screen as a subscribed phone and
 * opens the edit screen through editProfile. It then fills in views, taps submit, and waits for
 * the database to change before reading the server's copy of the user. Logout is checked through
 * the started activity, the confirm dialog and the server's record of requests.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.shown;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.fragment.EditProfileFragment;
import ir.pellavo.ui.fragment.HomeFragment;
import ir.pellavo.ui.fragment.ProfileFragment;
import ir.pellavo.util.Base64;

/** The own account: edit the profile, log out, the avatar editor from a push. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editingTheProfileSavesItOnTheServerAndThePhone() {
        View edit = editProfile(reachMainScreen());
        ((EditText) edit.findViewById(R.id.edit_profile_name)).setText("سارا");
        ((EditText) edit.findViewById(R.id.edit_profile_age)).setText("25");
        Spinner state = edit.findViewById(R.id.edit_profile_stateSpinner);
        // The spinner is positioned by looking up the state's name in its adapter. The unchecked
        // cast assumes the adapter holds strings.
        state.setSelection(((ArrayAdapter<String>) state.getAdapter()).getPosition("تهران"));
        tap(edit.findViewById(R.id.editInfo_submitBtn));
        // The user reference is taken before the save, but its fields are read only after the
        // wait, so they show the saved values.
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);
        // The stored display name changes only once the server's reply is handled, so both copies
        // can be compared after this wait.
        waitUntil("the profile saved", () -> "سارا".equals(DataBaseManager.getInstance().getProfile().getDisplayName()));
        assertEquals("سارا", user.fullName);
        assertEquals(25, user.age);
        assertEquals(25, DataBaseManager.getInstance().getProfile().getAge());
        assertEquals("تهران", DataBaseManager.getInstance().getProfile().getStateName());
        // The server keeps the state as the profile's state code, not as the name shown in the
        // spinner.
        assertEquals(DataBaseManager.getInstance().getProfile().getStateCode(), user.state);
    }

    @Test
    public void aStoredTownStaysWhenOnlyTheNameIsEdited() throws Exception {
        MainActivity main = reachMainScreen();
        // The cities are stored before the profile is altered and the edit screen is opened.
        waitUntil("the cities", () -> DataBaseManager.getInstance().getCitiesCount() > 0);
        Profile profile = DataBaseManager.getInstance().getProfile();
        // The state code is stored as the Base64 form of the state's name.
        profile.setStateCode(Base64.encode("تهران"));
        profile.setTown("ری");
        // The town is written to the database before the edit screen opens, so the screen starts
        // from this stored town.
        DataBaseManager.getInstance().updateProfile(profile);
        View edit = editProfile(main);
        ((EditText) edit.findViewById(R.id.edit_profile_name)).setText("سارا");
        ((EditText) edit.findViewById(R.id.edit_profile_age)).setText("25");
        tap(edit.findViewById(R.id.editInfo_submitBtn));
        waitUntil("the profile saved", () -> "سارا".equals(DataBaseManager.getInstance().getProfile().getDisplayName()));
        // Only the name and age were edited, so the town set above must survive both on the phone
        // and on the server.
        assertEquals("ری", DataBaseManager.getInstance().getProfile().getTownName());
        assertEquals("ری", TestNinjaApp.gameServer.user(PHONE).town);
    }

    @Test
    public void loggingOutEndsTheSessionAndStartsAgainKeepingTheCategories() {
        MainActivity main = reachMainScreen();
        View edit = editProfile(main);
        // The token is read before logout, so the final check can show that there was a session to
        // end.
        String token = TestNinjaApp.gameServer.user(PHONE).token;
        tap(edit.findViewById(R.id.btnLogOutProfile));
        PopupMessageDialogFragment confirm = dialog(main, PopupMessageDialogFragment.class);
        tap(text(confirm.getView(), app.getString(R.string.yes)));
        assertEquals(SplashActivity.class.getName(), startedActivity(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Reading the call field of the last matching record shows that the logout request reached
        // the server.
        assertEquals("GET /rest_api/user/logout/", TestNinjaApp.gameServer.account.last("GET /rest_api/user/logout/").get("call"));
        assertNull(TestNinjaApp.gameServer.user(PHONE).token);
        // Locally the profile turns into a guest profile instead of being removed.
        assertTrue(token != null && DataBaseManager.getInstance().getProfile().isGuest());
        // The five categories stored at login remain after logout.
        assertEquals(5, DataBaseManager.getInstance().getCategories().size());
    }

    /** From the home screen's picture to the own profile, whose picture opens its settings as the settings icon does. */
    private static View editProfile(MainActivity main) {
        // The main screen sets its intent's action to the empty string once it has handled the
        // start intent. Waiting for that puts the taps after that handling.
        waitUntil("the start intent to be handled", () -> "".equals(main.getIntent().getAction()));
        tap(shown(main, HomeFragment.class).getView().findViewById(R.id.home_picHolder));
        tap(shown(main, ProfileFragment.class).getView().findViewById(R.id.avatarPicHolder));
        return shown(main, EditProfileFragment.class).getView();
    }
}
