/*
 * Helpers that Robolectric tests share. waitUntil keeps turning the main looper and moving the
 * app's clock forward until a condition holds. logIn chains two asynchronous server calls through
 * waitUntil. Each callback writes its result into a one-element array that a lambda then polls. So
 * the session-data call is made only after the login wait has returned, and both callbacks run
 * only while waitUntil idles the looper.
 */
package ir.pellavo.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.LoginResponse;
import ir.pellavo.model.rest.SplashResponse;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.util.PreferenceHandler;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Steps the tests share: waiting on the main looper, and logging in as the splash does.
 */
public final class TestSteps {
    private TestSteps() {
    }

    /**
     * Runs the main looper, moving its clock on by a tenth of a second a turn and starting the
     * services the app asks for, until the condition holds; fails after a minute of real time.
     * A turn lasts 20 ms of real time: the app's timeouts run on this clock, about five times real
     * time, while the stand-ins answer in real time. A bot match is some forty seconds of app time,
     * which a loaded machine's turns can stretch past twenty seconds of real time.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the shadow clock, so moving the app's clock
        // forward never brings the timeout closer.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // Idling comes before the check, so anything already posted runs first. A condition
            // that is already met then returns without moving the clock or sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            ((TestNinjaApp) RuntimeEnvironment.getApplication()).startAskedServices();
            if (condition.getAsBoolean())
                return;
            // The timeout is checked after the condition, so a condition that turns true on the
            // last turn still passes.
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < deadline);
            // At most 60 s / 20 ms = 3000 turns fit before the deadline, so the app's clock can
            // gain up to 3000 × 100 ms = 300 s in one wait.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interruption is wrapped in an unchecked exception, so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Logs the phone in at the game server (vas_login) and stores its profile with its token, then
     * stores the session data's categories: the part of the splash's login that screens rest on.
     */
    public static Profile logIn(String phone) {
        // A one-element array lets the anonymous callback hand its result back, because the local
        // itself must stay effectively final.
        Profile[] profile = new Profile[1];
        ServiceHelper.getInstance().vasLogin(phone, phone, "", 0, 0, 0, 0, "", "", "", "", "", new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                profile[0] = loginResponse.user.getProfile();
                profile[0].initToken(loginResponse.token);
                profile[0].setUsername(loginResponse.user.getUsername());
                profile[0].setEmail(loginResponse.user.getUsername());
                // The profile table is cleared before the insert, so only this login's profile is
                // stored.
                DataBaseManager.getInstance().clearTable(Profile.class);
                DataBaseManager.getInstance().insertProfile(profile[0]);
                PreferenceHandler.setUserPhone(RuntimeEnvironment.getApplication(), phone);
            }

            @Override
            public void failure(RetrofitError error) {
                // The server error is thrown instead of leaving the slot empty.
                throw error;
            }
        });
        // The session data is requested only after the profile is stored.
        waitUntil("logged in", () -> profile[0] != null);
        boolean[] loaded = new boolean[1];
        // The first argument is the current time in whole seconds, cast to int.
        ServiceHelper.getInstance().getSplashData((int) (System.currentTimeMillis() / 1000), "info_farsi",
                new Callback<SplashResponse>() {
                    @Override
                    public void success(SplashResponse splashResponse, Response response) {
                        DataBaseManager.getInstance().insertCategories(splashResponse.getCategory());
                        loaded[0] = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        throw error;
                    }
                });
        // The categories are stored before the profile is returned, so screens opened next can
        // read both.
        waitUntil("session data loaded", () -> loaded[0]);
        return profile[0];
    }
}
