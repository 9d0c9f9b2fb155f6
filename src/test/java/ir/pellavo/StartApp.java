/*
 * Plays a cold start from the launcher and prints each settled screen as text, with no assertions.
 * start() resolves the launcher activity and then loops. Each round it advances the main looper by
 * 100 ms, switches to any activity the current one started, renders the screen, counts how long it
 * has stayed the same and answers permission requests. A screen is printed once it has held for 10
 * rounds, and the loop ends after 200 unchanged rounds or two minutes of real time. screen(),
 * fragments() and texts() build the text; tapInDialogs() and tap() press a dialog's button by its
 * label.
 */
package ir.pellavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part, as Android plays it when a user taps the app's icon, under
 * Robolectric with the test application (behind the VAS check) and both server stand-ins. It
 * launches the manifest's launcher activity; when the app asks for the phone-state permission, taps
 * OK and allows it, as a user does; follows each activity the app starts; runs the main looper until no new screen
 * shows for 20 s of app time; and prints each screen that stays a second: the activity, the
 * fragments and dialogs shown, and their visible texts. It runs as a new phone: the VAS stand-in
 * says the phone is not subscribed, so it ends at the subscribe dialog. The README gives the
 * command; Surefire's default includes leave this class out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Asks the package manager which activity answers the launcher intent, as the home screen
        // does, and takes the first match.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // An explicit component lets launch() load the activity class by name.
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        System.out.println("Start: " + launcher.activityInfo.name + ", phone not subscribed");
        ActivityController<? extends Activity> controller = launch(launch);
        // getLastRequestedPermission keeps returning the same request, so each new one is compared
        // by identity with this one and answered only once.
        ShadowActivity.PermissionsRequest answered = null;
        // printed is the last screen written out; seen is the screen from the round before.
        String printed = "", seen = "";
        // 200 unchanged rounds of 100 ms each make the 20 s of app time; the deadline caps real
        // time at two minutes in case screens keep changing.
        long unchanged = 0, deadline = System.currentTimeMillis() + 120_000;
        while (unchanged < 200 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real sleep gives work on other threads time to post to the main looper
            // before the next round.
            Thread.sleep(20);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            // Only intents naming a component are followed; launch() could not load a class for
            // any other.
            if (next != null && next.getComponent() != null) {
                // The old activity is paused and stopped, as when another covers it, and destroyed
                // only if it is finishing.
                controller.pause().stop();
                if (controller.get().isFinishing())
                    controller.destroy();
                controller = launch(next);
            }
            String screen = screen(controller.get());
            // The count restarts whenever the text changes; at round 10 a screen is printed unless
            // it equals the last one printed.
            unchanged = screen.equals(seen) ? unchanged + 1 : 0;
            seen = screen;
            if (unchanged == 10 && !screen.equals(printed)) {
                System.out.println(printed = screen);
                // On the phone-permission explanation dialog the OK button is tapped, as a user
                // would tap it.
                if (screen.contains(app.getString(R.string.phone_permission_dialog_title)))
                    tapInDialogs((FragmentActivity) controller.get(), app.getString(R.string.ok));
            }
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // Grants everything asked and reports it granted: a new int array is all zeros,
                // and 0 is PERMISSION_GRANTED.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
        }
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent; setup() takes it through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The activity, its fragments and dialogs, and the texts each shows. */
    private static String screen(Activity activity) {
        // "(finished)" marks an activity that has called finish but is still the one being shown.
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : "") + "\n");
        texts(activity.getWindow().getDecorView(), "    ", out);
        if (activity instanceof FragmentActivity)
            fragments(((FragmentActivity) activity).getSupportFragmentManager(), "  ", out);
        // The latest toast is listed whenever one has been shown, even if it appeared several
        // screens earlier.
        if (ShadowToast.getLatestToast() != null) {
            out.append("  toast\n");
            texts(ShadowToast.getLatestToast().getView(), "    ", out);
        }
        return out.toString();
    }

    private static void fragments(FragmentManager manager, String indent, StringBuilder out) {
        for (Fragment fragment : manager.getFragments()) {
            // A dialog fragment is reported through its dialog's own window, because that window
            // is not inside the activity's decor view.
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                out.append(indent).append("dialog ").append(fragment.getClass().getSimpleName()).append("\n");
                texts(dialog.getWindow().getDecorView(), indent + "  ", out);
            } else if (fragment.isVisible() && fragment.getUserVisibleHint()) {
                out.append(indent).append("fragment ").append(fragment.getClass().getSimpleName()).append("\n");
                // Nested fragments are listed by name under their parent with deeper indent; their
                // texts already come from the decor view that screen() walks.
                fragments(fragment.getChildFragmentManager(), indent + "  ", out);
            }
        }
    }

    /** Taps the shown view of this text in the dialogs shown. */
    private static void tapInDialogs(FragmentActivity activity, String text) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null)
                tap(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), text);
    }

    private static boolean tap(View view, String text) {
        // Only a shown TextView, Button included, whose whole text equals the label is clicked; if
        // performClick handles it the search stops, otherwise it goes on to later views.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Shown texts that are not empty, leaving out pages of a pager that are out of sight. */
    private static void texts(View view, String indent, StringBuilder out) {
        // A page in a ViewPager is in sight only when its left edge equals the pager's scroll
        // offset; other pages, and anything not VISIBLE, are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE
                || view.getParent() instanceof ViewPager && view.getLeft() != ((ViewPager) view.getParent()).getScrollX())
            return;
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        if (!text.isEmpty())
            out.append(indent).append('"').append(text.replaceAll("\\s+", " ")).append("\"\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), indent, out);
    }
}
