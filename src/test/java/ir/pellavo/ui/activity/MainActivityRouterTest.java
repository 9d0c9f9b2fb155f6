/*
 * Checks how MainActivity routes what it receives, through onNewIntent or at start-up, to
 * fragments, tabs and other activities. Each test first reaches the main screen through AppUser,
 * then sends actions or taps and waits for the result. Fake servers held statically on
 * TestNinjaApp supply the users, friends, admin messages and push ids. Started activities are read
 * from a queue, so the queue is drained whenever earlier starts would get in the way. A guest user
 * gets a login toast and LoginActivity started for a result, which loginAsked waits for.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.content;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.page;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.row;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.ui.activity.AppUser.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.SingleButtonDialogFragment;
import ir.pellavo.ui.customui.dialogs.StoreItemListDialogFragment;
import ir.pellavo.ui.fragment.HomeFragment;
import ir.pellavo.ui.fragment.MainFragment;
import ir.pellavo.ui.fragment.RankPagesFragment;
import ir.pellavo.ui.fragment.SettingsFragment;
import ir.pellavo.ui.fragment.StoreFragment;

/** What the main screen does at its start and with the actions it is sent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRouterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same static fake game server the app talks to, so users and messages added here
     * are what the app later downloads.
     */
    private final GameServer server = TestNinjaApp.gameServer;

    @Test
    public void theActionsTheMainScreenIsSentReachTheirScreens() {
        MainActivity main = reachMainScreen();
        // "ranking" and "setting" replace the main content with their own fragment. "store"
        // instead moves MainFragment's pager to the store tab, so it is checked through tab().
        main.onNewIntent(new Intent("openPage").putExtra("pageName", "ranking"));
        content(main, RankPagesFragment.class);
        main.onNewIntent(new Intent("openPage").putExtra("pageName", "store"));
        waitUntil("the store tab", () -> tab(main) == MainFragment.TAB_STORE);
        main.onNewIntent(new Intent("openPage").putExtra("pageName", "setting"));
        content(main, SettingsFragment.class);

        // Start-up may have queued activity starts. Draining them ensures the next started
        // activity read below comes from the webViewLink action.
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        main.onNewIntent(new Intent("webViewLink").putExtra("url", "quizapp.example/help"));
        Intent page = startedActivity(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://quizapp.example/help", page.getStringExtra("url"));
        main.onNewIntent(new Intent("openLink").putExtra("url", "quizapp.example/news"));
        Intent link = startedActivity(main);
        // openLink leaves the app through ACTION_VIEW with the URL as data, also prefixed with
        // http, whereas webViewLink stays inside the app.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://quizapp.example/news", link.getDataString());

        GameServer.User reza = SocialSteps.player("رضا", 1);
        // Reza must be the test user's friend before the chat action names his id; the expected
        // outcome is ChatDetailActivity.
        SocialSteps.friends(TestNinjaApp.gameServer.user(PHONE), reza);
        main.onNewIntent(new Intent(MainActivity.ACTION_SHOW_CHATS).putExtra(MainActivity.USER_ID, reza.id));
        Intent chat = startedActivity(main);
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());

        main.onNewIntent(new Intent(MainActivity.ACTION_SHOW_LOGIN_PAGE_STORE));
        // The store's login prompt uses request code 85, while the league tile and the home login
        // banner use 10.
        assertEquals(85, loginAsked(main).requestCode);
        main.onNewIntent(new Intent(MainActivity.ACTION_LOG_OUT));
        // Logging out is detected through the stored profile turning into a guest profile.
        waitUntil("the logout", () -> DataBaseManager.getInstance().getProfile().isGuest());
    }

    @Test
    public void queuedAdminMessagesShowTheUnreadCountAndTheLeaguePlace() {
        server.addUser(PHONE, "پویا", 1, "");
        // Three messages are queued before start-up, but the expected unread count is ۲; the third
        // message, the one carrying the league JSON payload, is checked separately as its own
        // dialog.
        server.addAdminMessage(PHONE, "خوش آمدید", "به بازی خوش آمدید.", "");
        server.addAdminMessage(PHONE, "جایزه", "سکه‌ی هدیه", "");
        server.addAdminMessage(PHONE, "هفته‌ی نخست", "", "{\"action\":\"action_league\",\"id\":10,\"position\":2,\"top\":[]}");
        MainActivity main = reachMainScreen();
        PopupMessageDialogFragment unread = dialog(main, PopupMessageDialogFragment.class);
        assertNotNull(text(unread.getView(), app.getString(R.string.you_have_unread_messages, "۲")));
        SingleButtonDialogFragment league = dialog(main, SingleButtonDialogFragment.class);
        // The league name and the amount in the expected text are not in the payload, so they come
        // from the app's handling of position 2.
        assertNotNull(text(league.getView(), app.getString(R.string.league_second_position_description, "لیگ هفتگی", "۵۰۰")));
    }

    @Test
    public void theMainScreenGivesTheServersThePushIdAndTheUserName() {
        reachMainScreen();
        // At start-up the app must send the FCM token to the game server as the user's gcid, and
        // the profile's display name to the VAS server.
        waitUntil("the push id", () -> FirebaseInstanceId.getInstance().getToken().equals(server.user(PHONE).gcid));
        String name = DataBaseManager.getInstance().getProfile().getDisplayName();
        waitUntil("the VAS user name", () -> name.equals(TestNinjaApp.vasServer.userName(PHONE)));
    }

    @Test
    public void aGuestIsSentToLogInAndBackToTheStoreAndSeesTheLoginBanner() {
        MainActivity main = reachMainScreen();
        // The signed-in profile is swapped for a guest profile after the main screen is up, so the
        // taps that follow take the guest path.
        DataBaseManager.getInstance().clearTable(Profile.class);
        DataBaseManager.getInstance().insertProfile(Profile.createGuestProfile());
        tap(main.findViewById(R.id.home_start_league_container));
        assertEquals(10, loginAsked(main).requestCode);

        tap(text(main.getWindow().getDecorView(), app.getString(R.string.store)));
        AbsListView packages = page(main, StoreFragment.class).findViewById(R.id.storeGrid);
        waitUntil("the store's packages", () -> row(packages, "گفتگو") != null);
        row(packages, "گفتگو").performClick();
        // Picking the "گفتگو" package opens a dialog listing its items. Tapping the "۲۰ پیام"
        // row's parent view is what a guest's purchase attempt looks like.
        AbsListView items = dialog(main, StoreItemListDialogFragment.class).getView().findViewById(R.id.storeItemsList);
        row(items, "۲۰ پیام").findViewById(R.id.parent).performClick();
        ShadowActivity.IntentForResult login = loginAsked(main);
        assertEquals(85, login.requestCode);
        // This MainFragment instance is kept so the wait below can tell when the content has been
        // rebuilt after the login result.
        MainFragment store = content(main, MainFragment.class);
        // Robolectric does not return results on its own, so a successful login is delivered by
        // hand.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        // The main content counts as reloaded only when a different MainFragment instance shows
        // and its pager is on the store tab.
        waitUntil("the store again", () -> content(main, MainFragment.class) != store && tab(main) == MainFragment.TAB_STORE);

        tap(text(main.getWindow().getDecorView(), app.getString(R.string.main_tab_home)));
        ViewGroup slider = page(main, HomeFragment.class).findViewById(R.id.home_slider);
        // A guest's home slider holds exactly one child, the login banner, and tapping it asks for
        // login with request code 10.
        waitUntil("the login banner", () -> slider.getChildCount() == 1);
        tap(slider.getChildAt(0));
        assertEquals(10, loginAsked(main).requestCode);
    }

    @Test
    public void theHomeInviteSharesThePhonesLink() {
        MainActivity main = reachMainScreen();
        // Start-up activity starts are drained so that the chooser read below is the share started
        // by the invite button.
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        tap(main.findViewById(R.id.home_ultimate_game_container));
        SingleButtonDialogFragment invite = dialog(main, SingleButtonDialogFragment.class);
        assertEquals("دوستانت را به بازی دعوت کن.", ((TextView) invite.getView().findViewById(R.id.popup_description)).getText().toString());
        tap(invite.getView().findViewById(R.id.popup_buttonsContainer));
        Intent chooser = startedActivity(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries "inv" followed by the test phone number.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("inv" + PHONE));
    }

    /** Waits for the login toast and the login screen the app then starts for a result. */
    private ShadowActivity.IntentForResult loginAsked(MainActivity main) {
        waitUntil("the login toast", () -> app.getString(R.string.required_login).equals(toast()));
        // A one-element array lets the lambda keep the intent it polled. A lambda cannot assign to
        // a local variable.
        ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next activity started for a result from the queue. Starts that are
        // not LoginActivity are discarded until the login screen appears.
        waitUntil("the login screen", () -> (login[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && new ComponentName(app, LoginActivity.class).equals(login[0].intent.getComponent()));
        return login[0];
    }

    private static int tab(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.main_fragment_pager);
        // This returns -1 when the pager is absent, for example while another fragment fills the
        // content. Any wait comparing the result with a TAB_ constant then keeps waiting.
        return pager == null ? -1 : pager.getCurrentItem();
    }
}
