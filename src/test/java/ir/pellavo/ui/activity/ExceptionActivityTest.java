/*
 * Builds the crash screen the way the crash handler would, from the main activity and a made-up
 * exception, then checks what it posts to the account server and where its button leads. The
 * report's title, body and version are read from the last recorded POST, after polling until one
 * exists. The dialog's lower button must start the splash screen and finish the crash screen.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.customui.dialogs.TwoBigHorizontalButtonDialogFragment;

/** The crash screen. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionActivityTest {

    @Test
    public void aCrashIsReportedToTheServerAndGoToAppStartsAgain() {
        MainActivity main = reachMainScreen();
        Throwable crash = new IllegalStateException("no category");
        // What the activity's crash handler starts; the handler then ends the process, which a
        // test can't let it do, so the test starts the screen with that intent itself.
        ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class,
                ExceptionActivity.createIntent(main, crash.toString(), GeneralHelper.createCrashDetail(main, crash))).setup().get();
        // Polling is needed because the report is sent without blocking the test thread; the next
        // line reads the same entry once it exists.
        waitUntil("the report", () -> TestNinjaApp.gameServer.account.last("POST /rest_api/user/get_exceptions/") != null);
        Map<String, Object> report = TestNinjaApp.gameServer.account.last("POST /rest_api/user/get_exceptions/");
        assertEquals(crash.toString(), report.get("title"));
        // The body comes from createCrashDetail, which was handed the main activity, so the body
        // names that class.
        assertTrue(((String) report.get("body")).contains("Activity : " + MainActivity.class.getName()));
        assertEquals("0.73", report.get("version"));
        TwoBigHorizontalButtonDialogFragment choice = dialog(screen, TwoBigHorizontalButtonDialogFragment.class);
        // Tapping the lower button is the path back into the app.
        tap(choice.getView().findViewById(R.id.popup_down_button));
        assertEquals(SplashActivity.class.getName(), startedActivity(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
