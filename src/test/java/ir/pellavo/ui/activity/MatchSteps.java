package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.pellavo.R;
import ir.pellavo.ui.customui.dialogs.SelectCategoryDialogFragment;
import ir.pellavo.ui.fragment.ChoosePlayModeFragment;

/** What the tests' user does to play: starts a game from the home tab and picks an opponent and a category. */
final class MatchSteps {
    private MatchSteps() {
    }

    /** Home "start game", a random opponent, the first category offered. */
    static void startGame(MainActivity main) {
        waitUntil("the home tab's start button", () -> isShown(main.findViewById(R.id.home_start_game_container)));
        tap(main.findViewById(R.id.home_start_game_container));
        waitUntil("the play modes", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ChoosePlayModeFragment);
        View modes = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        waitUntil("the random opponent row", () -> isShown(text(modes,
                RuntimeEnvironment.getApplication().getString(R.string.play_mode_random_opponent))));
        tapRow(text(modes, RuntimeEnvironment.getApplication().getString(R.string.play_mode_random_opponent)));
        SelectCategoryDialogFragment categories = dialog(main, SelectCategoryDialogFragment.class);
        waitUntil("a category", () -> isShown(categories.getView().findViewById(R.id.fabButton)));
        tap(categories.getView().findViewById(R.id.fabButton));
    }

    /** Waits for a dialog of this type that shows this text. */
    static <T extends DialogFragment> T dialogWith(FragmentActivity activity, Class<T> type, String shown) {
        Object[] found = new Object[1];
        waitUntil(type.getSimpleName() + " " + shown, () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && fragment.getView() != null && text(fragment.getView(), shown) != null)
                    found[0] = fragment;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The search screen the app starts. */
    static SearchUserActivity search(MainActivity main) {
        return Robolectric.buildActivity(SearchUserActivity.class, AppUser.startedActivity(main)).setup().get();
    }

    /** Taps the row (its parent view) that shows the view. */
    static void tapRow(View view) {
        while (view.findViewById(R.id.parent) == null)
            view = (View) view.getParent();
        tap(view.findViewById(R.id.parent));
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " shown=" + v.isShown() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** The text of the last toast, shown in the app's own toast view. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null)
            return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    static boolean isShown(View view) {
        return view != null && view.isShown();
    }
}
