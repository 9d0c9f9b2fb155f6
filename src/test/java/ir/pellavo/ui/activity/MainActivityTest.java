/*
 * Checks the main screen's tab navigation and back handling once the start chain has ended on it.
 * The test switches from home to the store tab and presses back twice: first to return home, then
 * to get the exit confirmation dialog. tab reads the current page of MainFragment's pager.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.core.TestSteps.waitUntil;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.pellavo.R;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.fragment.MainFragment;

/** The main screen the start chain ends on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tappingATabSwitchesToItAndBackGoesHomeThenAsksToLeave() {
        MainActivity main = reachMainScreen();
        // The test treats an empty action as the sign that MainActivity has handled its start
        // intent. Waiting for it keeps the tab checks from racing the start-up routing.
        waitUntil("the start intent to be handled", () -> "".equals(main.getIntent().getAction()));
        waitUntil("the home tab", () -> tab(main) == MainFragment.TAB_HOME);
        tap(text(main.getWindow().getDecorView(), app.getString(R.string.store)));
        waitUntil("the store tab", () -> tab(main) == MainFragment.TAB_STORE);
        // From any tab other than home, back returns to the home tab; only back on home asks
        // whether to leave the game.
        main.onBackPressed();
        waitUntil("the home tab again", () -> tab(main) == MainFragment.TAB_HOME);
        main.onBackPressed();
        PopupMessageDialogFragment exit = dialog(main, PopupMessageDialogFragment.class);
        assertNotNull(text(exit.getView(), app.getString(R.string.doYouWant_exit_game)));
    }

    private static int tab(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.main_fragment_pager);
        // This returns -1 when the pager is not in the view tree, so the waits never match a tab
        // while some other content is showing.
        return pager == null ? -1 : pager.getCurrentItem();
    }
}
