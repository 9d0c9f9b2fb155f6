/*
 * Robolectric test of the main screen's tabs. showStoreFragment must open the main screen on the
 * store tab. After another screen replaces it, back must bring the main screen again with the
 * store tab still selected. shownTab reads the pager position only while a MainFragment is in the
 * content frame.
 */
package ir.pellavo.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import ir.pellavo.R;
import ir.pellavo.core.TestSteps;
import ir.pellavo.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Test
    public void mainScreenOpensOnTheStoreWhenAskedAndBackReturnsToIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showStoreFragment();
        // The pager's current position must equal MainFragment.TAB_STORE.
        TestSteps.waitUntil("the store tab is shown", () -> shownTab(main) == MainFragment.TAB_STORE);
        ViewPager pager = main.findViewById(R.id.main_fragment_pager);
        // Asks the adapter for the page at the current position and checks its class, so a store
        // index with some other page behind it fails too.
        assertTrue(((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())) instanceof StoreFragment);

        // Another screen over it; back brings the main screen again on the tab it last showed.
        main.showAboutFragment();
        TestSteps.waitUntil("the about screen is shown", () -> shownTab(main) == -1);
        main.onBackPressed();
        // The wait accepts any tab and the exact one is asserted after it, so a return on the
        // wrong tab fails at the assertion rather than leaving the wait unmet.
        TestSteps.waitUntil("the main screen is back", () -> shownTab(main) != -1);
        assertEquals(MainFragment.TAB_STORE, shownTab(main));
    }

    /** The tab the main screen shows, or -1 when another screen is shown. */
    private static int shownTab(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = main.findViewById(R.id.main_fragment_pager);
        // Either check failing gives -1: a different fragment in content_frame, or no pager view
        // found.
        return shown instanceof MainFragment && pager != null ? pager.getCurrentItem() : -1;
    }
}
