/*
 * Robolectric test of the guest totals kept by PreferenceHandler. setGuestCoin and setGuestRate
 * add to the stored number and decreaseGuestCoin takes away from it, all given encoded. The totals
 * are stored in encoded form in the "defaultPreferences" file.
 */
package ir.pellavo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHandlerTest {

    @Test
    public void guestCoinsAndRateAddUpOnThePhoneAndAreKeptEncoded() {
        // Amounts come encoded, as the result screen and the paid helps pass them.
        Application app = RuntimeEnvironment.getApplication();
        // Guest coins may not start at 0, so the test works relative to the starting amount.
        int start = PreferenceHandler.getGuestCoin(app);
        PreferenceHandler.setGuestCoin(app, EncodeUtils.encodeNumber(500));
        PreferenceHandler.decreaseGuestCoin(app, EncodeUtils.encodeNumber(120));
        // Adding 500 and taking away 120 leaves start + 380.
        assertEquals(start + 380, PreferenceHandler.getGuestCoin(app));

        // Robolectric gives each test fresh preferences, so the rate starts at 0.
        assertEquals(0, PreferenceHandler.getGuestRate(app));
        PreferenceHandler.setGuestRate(app, EncodeUtils.encodeNumber(40));
        PreferenceHandler.setGuestRate(app, EncodeUtils.encodeNumber(75));
        // The two calls add up, 40 + 75 = 115, rather than the second replacing the first.
        assertEquals(115, PreferenceHandler.getGuestRate(app));

        Map<String, ?> stored = app.getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).getAll();
        // containsValue checks every key's value, so key names don't matter. The match needs
        // encodeNumber to give the same text for the same number each time.
        assertTrue(stored.containsValue(EncodeUtils.encodeNumber(start + 380)));
        assertTrue(stored.containsValue(EncodeUtils.encodeNumber(115)));
    }
}
