/*
 * Robolectric test that the home tab shows the guest's coins and score as stored in preferences,
 * written in Persian digits. The stored amounts are set through PreferenceHandler before the
 * activity is built. The test then waits for the HomeFragment inside the main screen and reads its
 * two text views.
 */
package ir.pellavo.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.TestSteps;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.PreferenceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void guestSeesTheCoinsAndScoreKeptOnThePhoneInPersianDigits() {
        Application app = RuntimeEnvironment.getApplication();
        // setGuestCoin adds to the stored amount, so the coins are first brought to 0 by taking
        // away the current amount; adding 1250 then gives 1250. The amounts go in encoded, as
        // PreferenceHandler takes them.
        PreferenceHandler.decreaseGuestCoin(app, EncodeUtils.encodeNumber(PreferenceHandler.getGuestCoin(app)));
        PreferenceHandler.setGuestCoin(app, EncodeUtils.encodeNumber(1250));
        // The rate is not reset, because fresh Robolectric preferences give 0, as
        // PreferenceHandlerTest checks; setGuestRate then adds 9078 to it.
        PreferenceHandler.setGuestRate(app, EncodeUtils.encodeNumber(9078));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand out the view it found.
        View[] home = new View[1];
        TestSteps.waitUntil("the home tab is shown", () -> (home[0] = homeView(main)) != null);

        assertEquals("۱۲۵۰", ((TextView) home[0].findViewById(R.id.coinNumber)).getText().toString());
        // The expected score is built from the same userScore string resource, so only the number
        // has to match, not the wording around it.
        assertEquals(app.getString(R.string.userScore, "۹۰۷۸"),
                ((TextView) home[0].findViewById(R.id.home_userScore)).getText().toString());
    }

    /**
     * HomeFragment is a child of the fragment in content_frame, so both fragment managers are
     * searched. The result is null until both fragments exist and while the page's view is not yet
     * created, which keeps waitUntil polling.
     */
    private static View homeView(MainActivity main) {
        Fragment mainFragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mainFragment == null)
            return null;
        for (Fragment page : mainFragment.getChildFragmentManager().getFragments())
            if (page instanceof HomeFragment)
                return page.getView();
        return null;
    }
}
