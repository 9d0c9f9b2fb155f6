package ir.pellavo.ui.activity;

import static org.junit.Assert.assertTrue;
import static ir.pellavo.core.TestSteps.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.helper.GeneralHelper;

/**
 * What the tests' user does: taps the app's icon, grants the phone permission, taps what a screen
 * shows, and waits (the main looper runs) until the app shows what is awaited.
 */
final class AppUser {
    static final String PHONE = "989121234567";

    private AppUser() {
    }

    static void grantPhonePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The VAS stand-in is told this phone is subscribed, on this device, as the test's own call. */
    static void subscribed() {
        TestNinjaApp.vasServer.subscribe(PHONE, GeneralHelper.createPhoneUniqueKey());
        grantPhonePermission();
    }

    static SplashActivity tapIcon() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** From the icon to the main screen, for a subscribed phone. */
    static MainActivity reachMainScreen() {
        subscribed();
        Intent main = startedActivity(tapIcon());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Waits for the activity the given one starts. */
    static Intent startedActivity(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a dialog of this type to show (shown by the activity or by one of its fragments). */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        return dialog(activity, type, null);
    }

    /** Waits for a dialog of this type that shows this text. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type, String text) {
        Object[] found = new Object[1];
        waitUntil(type.getSimpleName() + (text == null ? "" : " " + text),
                () -> (found[0] = shown(activity.getSupportFragmentManager(), type, text)) != null);
        return type.cast(found[0]);
    }

    private static Fragment shown(FragmentManager manager, Class<?> type, String text) {
        Fragment found = null;
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()
                    && (text == null || text(fragment.getView(), text) != null))
                found = fragment;
            Fragment child = fragment.isAdded() ? shown(fragment.getChildFragmentManager(), type, text) : null;
            found = child != null ? child : found;
        }
        return found;
    }

    /** The shown text view of this text under the view, or null. */
    static TextView text(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void tap(View view) {
        assertTrue("can tap " + view, view != null && view.isShown());
        view.performClick();
    }

    /** A finger's tap: down and up at one place. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * The row of the list that shows this text, as the list's adapter draws it (so it is found
     * whether or not the list has laid it out), or null.
     */
    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text))
                return row;
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    /** The view of the main screen's tab page of this type. */
    static View page(MainActivity main, Class<? extends Fragment> type) {
        View[] page = new View[1];
        waitUntil(type.getSimpleName(), () -> {
            Fragment mainFragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            for (Fragment tab : mainFragment.getChildFragmentManager().getFragments())
                if (type.isInstance(tab))
                    page[0] = tab.getView();
            return page[0] != null;
        });
        return page[0];
    }

    /** Waits for the screen of this type to show in the main screen's content. */
    static <T extends Fragment> T content(MainActivity main, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                && main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView() != null);
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** The view that takes a tap on this one: itself or its nearest clickable parent. */
    static View tappable(View view) {
        while (view != null && !view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        return view;
    }

    /** The text of the last toast the app showed, or null. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null)
            return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
    /** Waits for a shown fragment of this type, at any depth of the activity's fragments. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        waitUntil(type.getSimpleName(), () -> (found[0] = shown(activity.getSupportFragmentManager().getFragments(), type)) != null);
        return type.cast(found[0]);
    }

    private static Fragment shown(List<Fragment> fragments, Class<?> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment) && fragment.getView() != null && fragment.getView().isShown())
                return fragment;
            Fragment child = fragment.isAdded() ? shown(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (child != null)
                return child;
        }
        return null;
    }
}
