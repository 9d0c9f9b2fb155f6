/*
 * Drives LoginActivity under Robolectric through its two sign-in paths. The Google path starts
 * MainActivity with the Google-login action and builds the LoginActivity that main starts. It
 * follows that screen into Play services' sign-in hub and hands the hub's result back by hand. The
 * test then expects a dialog asking the user to install Play services. The phone path taps the
 * phone-login row and reads the toast it raises.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.pellavo.R;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;

/** Signing in: Google's, unavailable without Play services, and the phone login switched off. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theGoogleLoginBannerOpensGoogleSignInWhichAsksForPlayServices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_GOOGLE_LOGIN)).setup().get();
        // The login screen is built from the intent MainActivity actually started, so it receives
        // exactly what the ACTION_GOOGLE_LOGIN route puts in it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, startedActivity(main)).setup().get();
        Intent signIn = startedActivity(login);
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        // As on a phone, an activity that no app provides can't be started: here, Play services' sign-in.
        shadowOf(app).checkActivities(true);
        // Robolectric passes no result from a built activity back to its caller, so the hub's
        // result code and intent are delivered to the login screen by hand, as if the sign-in had
        // returned them.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        shadowOf(login).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        PopupMessageDialogFragment install = dialog(login, PopupMessageDialogFragment.class);
        assertNotNull(AppUser.text(install.getView(), app.getString(R.string.installGooglePlayServiceApp)));
    }

    @Test
    public void thePhoneLoginSaysItIsNotActiveInThisVersion() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent(app)).setup().get();
        // The click needs the row to exist first; waitUntil holds the test until findViewById
        // finds it.
        waitUntil("the chooser", () -> login.findViewById(R.id.loginWithBoomParent) != null);
        login.findViewById(R.id.loginWithBoomParent).performClick();
        waitUntil("the toast", () -> ShadowToast.getLatestToast() != null);
        // The check reads the literal text in the toast's own message view, so a change to the
        // wording or to the toast layout's id breaks it.
        assertEquals("این امکان در این نسخه فعال نمی باشد!",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }
}
