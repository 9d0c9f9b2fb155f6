/*
 * Robolectric tests that start the app from its launcher icon and follow SplashActivity to where
 * it leads. The possible endings are the update download page, the permission and subscription
 * dialogs, the date settings, a retry offer, or MainActivity. Each test first shapes the in-test
 * game and VAS servers held by TestNinjaApp with an update demand, a clock offset, an expired
 * token or a downed endpoint. It then taps through the dialogs found by AppUser and checks the
 * started intent, whether the splash is finishing, toasts, preferences and the database. The
 * main-path test also checks everything the splash sync stored locally.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.grantPhonePermission;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.subscribed;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.tapIcon;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.ui.activity.AppUser.toast;
import static ir.pellavo.core.TestSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.customui.dialogs.ChangeLogDialog;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.VasSubscribeDialogFragment;
import ir.pellavo.util.PreferenceHandler;

/** The start chain from the launcher icon, and the error paths it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The Robolectric application, used to read string resources and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUpdateTheServerAsksForOpensItsDownloadPage() {
        // The version and link given here come back in the VIEW intent, which must carry exactly
        // this link.
        TestNinjaApp.vasServer.requireUpdate(14, "http://quizapp.example/quiz.apk");
        SplashActivity splash = tapIcon();
        ChangeLogDialog update = dialog(splash, ChangeLogDialog.class);
        tap(update.getView().findViewById(R.id.popup_downButton_container));
        Intent download = startedActivity(splash);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://quizapp.example/quiz.apk", download.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusingThePhonePermissionExplainsAndLeaves() {
        SplashActivity splash = tapIcon();
        PopupMessageDialogFragment ask = dialog(splash, PopupMessageDialogFragment.class);
        // Accepting the explanation leads the splash to request the permission. The wait below
        // covers the request arriving after the tap.
        tap(text(ask.getView(), app.getString(R.string.ok)));
        waitUntil("the permission request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Robolectric does not answer the request by itself, so the denial is fed back with the
        // request's own code and permissions.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        PopupMessageDialogFragment explain = dialog(splash, PopupMessageDialogFragment.class);
        assertNotNull(text(explain.getView(), app.getString(R.string.phone_permission_dialog_desc)));
        tap(explain.getView().findViewById(R.id.popup_closeButton));
        // Closing the explanation finishes the splash, so the app closes.
        waitUntil("the app to close", splash::isFinishing);
    }

    @Test
    public void anUnsubscribedPhoneIsAskedToSubscribeAndAWrongCodeIsRefused() {
        // With the permission already granted, the permission dialog is skipped and the test goes
        // straight to the subscription dialog.
        grantPhonePermission();
        SplashActivity splash = tapIcon();
        VasSubscribeDialogFragment subscribe = dialog(splash, VasSubscribeDialogFragment.class);
        TextView description = subscribe.getView().findViewById(R.id.popup_description);
        assertTrue(description.getText().toString().contains("برای بازی با شماره‌ی همراه خود مشترک شوید."));
        EditText field = subscribe.getView().findViewById(R.id.popup_codeTxt);
        // The same field takes the phone number first and then the code. The hint switching to the
        // code hint marks the second step.
        field.setText("09121234567");
        tap(subscribe.getView().findViewById(R.id.popup_buttonsContainer));
        waitUntil("the code step", () -> app.getString(R.string.vas_dialog_code_hint).equals(String.valueOf(field.getHint())));
        field.setText("1234");
        tap(subscribe.getView().findViewById(R.id.popup_buttonsContainer));
        // A wrong code only shows a toast. The dialog stays open and the subscribe flag stays
        // false.
        waitUntil("the code to be refused", () -> "کد درست نیست.".equals(toast()));
        assertTrue(subscribe.getDialog().isShowing());
        assertFalse(PreferenceHandler.getUserSubscribeStatus(app));
    }

    @Test
    public void aSubscribedPhoneComesThroughToTheMainScreen() throws Exception {
        // Points 150 and rate 40 on the VAS side come back as 150 coins, both in the database and
        // on the game server, and as rate 40 in the profile.
        TestNinjaApp.vasServer.givePoints(PHONE, 150, 40);
        subscribed();
        SplashActivity splash = tapIcon();
        assertEquals(MainActivity.class.getName(), startedActivity(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        DataBaseManager db = DataBaseManager.getInstance();
        Profile profile = db.getProfile();
        GameServer.User user = TestNinjaApp.gameServer.user(PHONE);
        assertEquals(PHONE, profile.getUsername());
        // The stored token is the server's token with "Token " in front of it.
        assertEquals("Token " + user.token, profile.getToken());
        assertEquals(40, profile.getRate());
        assertEquals(150, db.getCoinNum());
        assertEquals(150, user.coin);
        // Categories, leagues and store items are already stored when MainActivity starts. Cities,
        // coin packs and the invitation texts can arrive later, which is why those are waited on.
        assertEquals(5, db.getCategories().size());
        assertEquals(1, db.getOnlyLeagues().size());
        waitUntil("the cities", () -> db.getCitiesCount() > 0);
        assertEquals(3, CacheHelper.getInstance().getAllStoreItems(app).size());
        waitUntil("the coin packs", () -> coinPacks() == 3);
        waitUntil("the invite link", () -> ("کد دعوت من: inv" + PHONE).equals(PreferenceHandler.getInvitationLink(app)));
        waitUntil("the invitation message", () -> "دوستانت را به بازی دعوت کن.".equals(PreferenceHandler.getInvitationMessage(app)));
    }

    @Test
    public void aPhoneClockFarFromTheServersOpensTheDateSettings() {
        // The offset is 2 * 60 * 60 = 7200, far enough from the phone's clock that the splash asks
        // the user to fix the date.
        TestNinjaApp.gameServer.setClockAhead(2 * 60 * 60);
        subscribed();
        SplashActivity splash = tapIcon();
        PopupMessageDialogFragment date = dialog(splash, PopupMessageDialogFragment.class);
        tap(text(date.getView(), app.getString(R.string.time_dialog_left_button)));
        assertEquals(Settings.ACTION_DATE_SETTINGS, startedActivity(splash).getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anEndedSessionLogsOutAndStartsAgain() {
        // Only the next token is expired. After the logout toast the app signs in again, and the
        // profile ends up holding the server's fresh token.
        TestNinjaApp.gameServer.expireNextToken();
        subscribed();
        SplashActivity splash = tapIcon();
        waitUntil("the logout", () -> "حساب کاربری شما منقضی شده است، لطفا مجددا ورود نمایید".equals(toast()));
        assertEquals(MainActivity.class.getName(), startedActivity(splash).getComponent().getClassName());
        assertEquals("Token " + TestNinjaApp.gameServer.user(PHONE).token, DataBaseManager.getInstance().getProfile().getToken());
    }

    @Test
    public void aServerThatIsDownOffersARetryThatStartsAgain() throws Exception {
        GameServer server = TestNinjaApp.gameServer;
        // The port is saved so the server can be restarted at the same address the app already
        // uses.
        int port = server.port();
        server.goDownAt("/rest_api/user/splash/");
        subscribed();
        SplashActivity splash = tapIcon();
        PopupMessageDialogFragment retry = dialog(splash, PopupMessageDialogFragment.class);
        assertNotNull(text(retry.getView(), app.getString(R.string.notOnline)));
        // The server is restarted before the retry tap, so the retried splash call succeeds and
        // MainActivity starts.
        server.start(port);
        tap(text(retry.getView(), app.getString(R.string.retry)));
        assertEquals(MainActivity.class.getName(), startedActivity(splash).getComponent().getClassName());
    }

    @Test
    public void aVasServerThatDoesNotAnswerTheUpdateCheckOffersARetry() {
        // The VAS server answers the update check. With it stopped, the splash shows the
        // cannot-connect text together with a retry button.
        TestNinjaApp.vasServer.stop();
        SplashActivity splash = tapIcon();
        PopupMessageDialogFragment retry = dialog(splash, PopupMessageDialogFragment.class);
        assertNotNull(text(retry.getView(), app.getString(R.string.cant_connect_to_server)));
        assertNotNull(text(retry.getView(), app.getString(R.string.retry)));
    }

    /**
     * Any exception from reading the cached coin packs becomes 0, so the wait that calls this
     * keeps trying instead of failing.
     */
    private int coinPacks() {
        try {
            return CacheHelper.getInstance().getZarrabKhuneItems(app).size();
        } catch (Exception e) {
            return 0;
        }
    }
}
