/*
 * Checks how the splash routes the app when the game server refuses it at login. A blocked account
 * leads to the block screen with the admin message. A required version above the app's sends the
 * app back to the splash with an upgrade toast. Each test sets the server's state before tapping
 * the icon, because the splash asks the server as it starts. The resulting starts carry
 * FLAG_ACTIVITY_NEW_TASK and are read from the application's shadow.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.subscribed;
import static ir.pellavo.ui.activity.AppUser.tapIcon;
import static ir.pellavo.ui.activity.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;

/** The server's gate: a disabled account (406) lands on the block screen, an outdated app (426) on the splash. */
@RunWith(RobolectricTestRunner.class)
public class BlockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBlockedPhoneLandsOnceOnTheBlockScreenWithItsMessages() {
        // The user must exist on the server before it can be blocked and given a message.
        TestNinjaApp.gameServer.addUser(PHONE, "علی", 1, "");
        TestNinjaApp.gameServer.account.block(PHONE);
        TestNinjaApp.gameServer.addAdminMessage(PHONE, "حساب بسته شد", "برای پرسش با پشتیبانی تماس بگیرید.", "");
        subscribed();
        SplashActivity splash = tapIcon();
        // Waiting for the splash to finish makes sure its start has been recorded before it is
        // read.
        waitUntil("the splash to close", splash::isFinishing);
        Intent block = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), block.getComponent().getClassName());
        assertTrue((block.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A second read returning null shows that the block screen was started once only.
        assertNull(shadowOf(app).getNextStartedActivity());

        BlockActivity blocked = Robolectric.buildActivity(BlockActivity.class, block).setup().get();
        PopupMessageDialogFragment message = dialog(blocked, PopupMessageDialogFragment.class);
        assertNotNull(text(message.getView(), "برای پرسش با پشتیبانی تماس بگیرید."));
        // The admin message is also stored locally as a notification under action_admin.
        assertEquals("حساب بسته شد", DataBaseManager.getInstance().getNotification("action_admin").get(0).title);
    }

    @Test
    public void anOutdatedVersionIsToldToUpgradeAndSentBackToTheSplash() {
        // The test expects the app's own version to be below this requirement.
        TestNinjaApp.gameServer.account.requireVersion(14);
        subscribed();
        tapIcon();
        Intent[] started = new Intent[1];
        // The new splash start is read from the application's record, not from the tapped splash.
        waitUntil("the splash to start again", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The toast can come after the restart, so it is waited for separately.
        waitUntil("the upgrade toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("متاسفانه نسخه شما قدیمی شده است، برای استفاده از بازی بروزرسانی کنید و از نسخه جدید لذت ببرید!",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }
}
