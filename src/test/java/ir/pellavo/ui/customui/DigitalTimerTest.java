/*
 * Robolectric test of the league countdown. It opens the first league and reads the timer's h:m:s
 * text as seconds. It then moves the Robolectric clock forward and runs the main looper so the
 * timer can tick. Three seconds must take exactly three off the shown time, and eight days must
 * leave it at 00:00:00, so the countdown stops at zero instead of going below it.
 */
package ir.pellavo.ui.customui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestSteps;
import ir.pellavo.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DigitalTimerTest {

    @Test
    public void leagueCountdownRunsFromTheTimeLeftDownToZero() {
        TestSteps.logIn("989120000200");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showLeagueFragment(DataBaseManager.getInstance().getOnlyLeagues().get(0).getId(), 0);
        TestSteps.waitUntil("the league countdown is shown", () -> main.findViewById(R.id.digital_timer) != null
                && main.findViewById(R.id.digital_timer).getVisibility() == View.VISIBLE);
        DigitalTimer timer = main.findViewById(R.id.digital_timer);

        int left = seconds(timer);
        // 7 * 24 * 60 * 60 = 604800, one week in seconds, is the highest start the test accepts.
        assertTrue(left > 0 && left <= 7 * 24 * 60 * 60);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Moving the clock only changes the time; idle() then runs the main-looper tasks that have
        // come due, and the text is read after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left - 3, seconds(timer));

        // Eight days is more than the one-week bound checked above, so any accepted start has run
        // out by now.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00", timer.getText().toString());
    }

    /**
     * Reads "h:m:s" as a count of seconds: "01:02:03" gives (1 * 60 + 2) * 60 + 3 = 3723. The hour
     * field is taken whole, so it may be above 23. A text with fewer than three fields throws.
     */
    private static int seconds(DigitalTimer timer) {
        String[] hms = timer.getText().toString().split(":");
        return (Integer.parseInt(hms[0]) * 60 + Integer.parseInt(hms[1])) * 60 + Integer.parseInt(hms[2]);
    }
}
