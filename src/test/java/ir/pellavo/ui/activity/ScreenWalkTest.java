/*
 * Walks the app by simulated taps, from the launcher icon through the splash dialogs and phone
 * permission to the main screen, each tab's list rows and the home buttons. After each tap, fits
 * checks the window on top and adds its faults to a list shared by the whole walk, so one failing
 * assertion at the end reports them all. touch and settle hold the walk together: each tap first
 * settles the screen and draws it, so positions come from a laid-out window. openedFits must come
 * right after the tap it checks, since it reads the next started activity and then goes back.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.grantPhonePermission;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tapIcon;
import static ir.pellavo.ui.activity.AppUser.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ir.pellavo.R;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.VasSubscribeDialogFragment;
import ir.pellavo.ui.fragment.HomeFragment;
import ir.pellavo.ui.fragment.MainFragment;

/**
 * The walk from the start on a phone of 360 by 740 dp, drawn with native graphics, by touch: the
 * sign-in dialogs, the main screen's tabs, the rows of their lists and the home buttons, and
 * what each opens. On every screen, each control and text shown outside a scrolling list has a
 * size, lies on the screen, takes a touch at its middle if it takes taps and lies on no other
 * text; a dialog draws a backdrop under its texts; each list has a size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is prefixed with the activity's simple name and its visible fragments, for
     * example "MainActivity MainFragment HomeFragment: 0 px: ...".
     */
    private final List<String> faults = new ArrayList<>();

    @Test
    public void everyScreenWithinThreeTouchesOfTheStartFitsThePhone() {
        SplashActivity splash = tapIcon();
        PopupMessageDialogFragment ask = dialog(splash, PopupMessageDialogFragment.class);
        touch(splash, text(ask.getView(), app.getString(R.string.ok)));
        grantPhonePermission();
        // The permission result is delivered by hand with the code and permissions last requested;
        // new int[1] is a single result of 0, which is PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions, new int[1]);
        dialog(splash, VasSubscribeDialogFragment.class);
        // fits takes the last shown dialog as the window, so with the subscribe dialog up this
        // checks the dialog, not the splash layout.
        fits(splash);

        MainActivity main = reachMainScreen();
        waitUntil("the main screen", () -> main.findViewById(R.id.main_fragment_pager) != null);
        fits(main);
        // While any dialog shows, fits checks it instead of the main screen, so dialogs are closed
        // before the tabs are walked.
        closeDialogs(main);
        for (int tab = 0; tab <= MainFragment.TAB_STORE; tab++) {
            touch(main, tabBar(main).getChildAt(tab));
            fits(main);
            ListView rows = rows(main);
            // getChildCount counts only the rows the list has laid out, not every adapter item.
            // rows is null on a page without a list, which skips the loop.
            for (int row = 0; rows != null && row < rows.getChildCount(); row++) {
                touch(main, rows.getChildAt(row).findViewById(R.id.parent));
                openedFits(main);
                // Tapping the tab again brings its page back after the row's screen is closed. The
                // list is read again because the page's views may have been rebuilt.
                touch(main, tabBar(main).getChildAt(tab));
                rows = rows(main);
            }
        }
        int[] buttons = {R.id.home_start_game_container, R.id.home_start_league_container,
                R.id.home_ultimate_game_container, R.id.home_btn_multiplier};
        for (int button : buttons) {
            // Each button starts from the home tab, because going back from the last screen may
            // have left another tab shown.
            touch(main, tabBar(main).getChildAt(MainFragment.TAB_HOME));
            touch(main, AppUser.page(main, HomeFragment.class).findViewById(button));
            openedFits(main);
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Checks what the last touch opened, an activity or a screen or dialog of this one, then goes back. */
    private void openedFits(MainActivity main) {
        // getNextStartedActivity takes the intent off the shadow's queue, so an intent is checked
        // once. One with no component falls through to checking the main screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            // The started screen is built as a new activity from the same intent and brought up by
            // setup, then torn down after its check so it does not stay alive for later steps.
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(activityClass(started), started).setup();
            fits(opened.get());
            opened.pause().stop().destroy();
        } else {
            fits(main);
        }
        // A dialog the tap opened is the thing to close. Otherwise back is pressed on the main
        // screen to leave whatever it shows.
        if (!closeDialogs(main))
            main.onBackPressed();
        settle(main);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // asSubclass throws ClassCastException if the class is not an Activity. A class that
            // cannot be found fails the test as an IllegalStateException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Touches the middle of the view as a finger does, on the window it shows in, which must reach it. */
    private void touch(Activity activity, View view) {
        // Settling first lays out and draws the window, so the location read below matches what is
        // on screen.
        settle(activity);
        assertTrue("can touch " + view, view != null && view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For a view at 40,100 of 200x48 px, the touch lands at x 140, y 124.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        // The hit test runs on the view's root view. A clickable view lying above the point makes
        // this fail, while a hit on a child of the view still counts as reaching it.
        assertTrue("a touch reaches " + describe(view), within(hit(window, (int) x, (int) y), view));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. Both events share the same
        // down time.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(activity);
    }

    /**
     * Lets the screen's animations run for four seconds of app time, then draws the activity's
     * window, as the phone does every frame (a pager scrolls to its page only as it is drawn).
     */
    private static void settle(Activity activity) {
        // The condition is false for the first 40 checks and true on the 41st. The one-element
        // array lets the lambda count down.
        int[] turns = {40};
        waitUntil("the screen to settle", () -> turns[0]-- <= 0);
        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already
        // have a size.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Checks the topmost window of the activity: its shown dialog, else the activity itself. */
    private void fits(Activity activity) {
        settle(activity);
        View window = activity.getWindow().getDecorView();
        // The loop leaves window at the last dialog in shownDialogs' order.
        if (activity instanceof FragmentActivity)
            for (DialogFragment dialog : shownDialogs((FragmentActivity) activity))
                window = dialog.getDialog().getWindow().getDecorView();
        List<String> found = new ArrayList<>();
        List<View> texts = new ArrayList<>();
        check(window, window, found, texts);
        // Every pair of collected texts is compared once.
        for (int i = 0; i < texts.size(); i++)
            for (int j = i + 1; j < texts.size(); j++)
                if (overlap(texts.get(i), texts.get(j)))
                    found.add("on top of each other: " + describe(texts.get(i)) + " and " + describe(texts.get(j)));
        // A backdrop is required only when the window checked is a dialog's.
        for (View text : texts)
            if (window != activity.getWindow().getDecorView() && !backed(text, window))
                found.add("over the screen with no backdrop: " + describe(text));
        for (String fault : found)
            faults.add(activity.getClass().getSimpleName() + " " + screen(activity) + ": " + fault);
    }

    /** The fragments and dialogs shown, that name the screen. */
    private static String screen(Activity activity) {
        StringBuilder names = new StringBuilder();
        if (activity instanceof FragmentActivity)
            for (Fragment fragment : allFragments(((FragmentActivity) activity).getSupportFragmentManager(), new ArrayList<>()))
                if (fragment.isVisible())
                    names.append(' ').append(fragment.getClass().getSimpleName());
        // With no visible fragments, the name is empty.
        return names.toString().trim();
    }

    /** The dialogs the activity and its fragments show, the last one on top. */
    private static List<DialogFragment> shownDialogs(FragmentActivity activity) {
        List<DialogFragment> shown = new ArrayList<>();
        for (Fragment fragment : allFragments(activity.getSupportFragmentManager(), new ArrayList<>()))
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing())
                shown.add((DialogFragment) fragment);
        return shown;
    }

    private static boolean closeDialogs(FragmentActivity activity) {
        List<DialogFragment> shown = shownDialogs(activity);
        for (DialogFragment dialog : shown)
            dialog.dismissAllowingStateLoss();
        settle(activity);
        return !shown.isEmpty();
    }

    private static List<Fragment> allFragments(FragmentManager manager, List<Fragment> found) {
        // Fragments are listed depth first, each before its children, all into the one list passed
        // in.
        for (Fragment fragment : manager.getFragments()) {
            found.add(fragment);
            // Child managers are only read for fragments that are added.
            if (fragment.isAdded())
                allFragments(fragment.getChildFragmentManager(), found);
        }
        return found;
    }

    /** The main screen's row of tabs, under its pager. */
    private static ViewGroup tabBar(MainActivity main) {
        // The tab bar is taken as the second child of the pager's parent. A different layout makes
        // the cast or the index fail.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_fragment_pager).getParent()).getChildAt(1);
    }

    /** The list of the tab page shown, or null where the page has none. */
    private static ListView rows(MainActivity main) {
        // The page chosen is the child of the content_frame fragment with the user-visible hint
        // and a view. findViewById can still return null where that page has no list.
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments())
            if (page.getUserVisibleHint() && page.getView() != null)
                return page.getView().findViewById(R.id.pageList);
        return null;
    }

    /**
     * A control or text shown outside scrolling content must have a size, lie on the screen, and
     * take a touch at its middle if it takes taps; a scrolling list or page must have a size.
     */
    private static void check(View window, View view, List<String> faults, List<View> texts) {
        // Returning here also skips every child. A pager's page is skipped unless its left edge
        // equals the pager's scroll: with pages 1080 px wide and scrollX 1080, the page at left
        // 2160 is off screen.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0
                || view.getParent() instanceof ViewPager && view.getLeft() != ((ViewPager) view.getParent()).getScrollX())
            return;
        // A clickable view counts only if it draws something, but any view with non-blank text
        // counts.
        boolean control = view.isClickable() && showsSomething(view) || hasText(view);
        // A scrolling view's own size is checked, but its contents are not walked.
        boolean scrolls = view instanceof AbsListView || view instanceof ScrollView || view instanceof ViewPager;
        if (control || scrolls) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String where = describe(view) + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight();
            if (view.getWidth() == 0 || view.getHeight() == 0)
                faults.add("0 px: " + where);
            else if (at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > window.getWidth() + 1
                    || at[1] + view.getHeight() > window.getHeight() + 1)
                faults.add("off the screen: " + where);
            else if (hasText(view))
                texts.add(view);
            View reached = hit(window, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
            // A text that does not take taps is never checked for being covered.
            if (view.isClickable() && !scrolls && view.getWidth() > 0 && view.getHeight() > 0 && !within(reached, view))
                faults.add("covered by " + describe(reached) + ": " + where);
        }
        if (view instanceof ViewGroup && !scrolls)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                check(window, ((ViewGroup) view).getChildAt(i), faults, texts);
    }

    private static boolean hasText(View view) {
        // Text of only spaces counts as none.
        return view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0;
    }

    /** Whether the text, or a view it lies in below the window, draws a shape or colour under it. */
    private static boolean backed(View view, View window) {
        // The walk stops below the window, so the window's own background never counts. A fully
        // transparent ColorDrawable is treated as no background.
        for (View v = view; v != window; v = (View) v.getParent())
            if (v.getBackground() != null && !(v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getAlpha() == 0))
                return true;
        return false;
    }

    /** Whether the two texts share more than a quarter of the smaller one's place. */
    private static boolean overlap(View one, View other) {
        Rect a = place(one), b = place(other);
        // Rect.intersect shrinks a to the shared part, and texts that only touch at an edge do not
        // intersect. For example, texts of 100x40 (4000) and 200x40 (8000) sharing 30x40 give 1200
        // * 4 = 4800 > 4000, so they count as overlapping.
        return a.intersect(b) && a.width() * a.height() * 4 > Math.min(one.getWidth() * one.getHeight(), other.getWidth() * other.getHeight());
    }

    private static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The rectangle is in window coordinates, matching the positions used by check and hit.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Whether the view draws a word, a picture or a shape, itself or in a child shown. */
    private static boolean showsSomething(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        // Unlike hasText, text made only of spaces counts here.
        if (view.getBackground() != null || view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (showsSomething(((ViewGroup) view).getChildAt(i)))
                return true;
        return false;
    }

    /** The clickable view a touch at this point of the window reaches first, or null. */
    private static View hit(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight())
            return null;
        // Children are tried from last to first, since later children draw on top. A child with
        // nothing clickable under the point returns null, so the sibling behind it is still tried.
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View hit = hit(((ViewGroup) view).getChildAt(i), x, y);
                if (hit != null)
                    return hit;
            }
        // When no child takes the point, the view itself is the hit only if it is clickable.
        return view.isClickable() ? view : null;
    }

    private static boolean within(View hit, View view) {
        // A null hit is never within any view.
        for (View v = hit; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v == view)
                return true;
        return false;
    }

    private static String describe(View view) {
        if (view == null)
            return "nothing";
        // An id taken from resources shows as its entry name, for example TextView#title "Play".
        String id = view.getId() > 0 ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + id + text;
    }
}
