package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.fragment.ProfileFragment;

/** What the social tests' user does besides AppUser's steps: opens profiles, taps rows, reads toasts. */
final class SocialSteps {
    private SocialSteps() {
    }

    private static int players;

    /** Another player with his own phone and device, as the test's own call on the game server. */
    static GameServer.User player(String name, int sex) {
        players++;
        return TestNinjaApp.gameServer.addUser("98935500000" + players, name, sex, "device-" + players);
    }

    /** The two are friends on the game server, as the test's own call. */
    static void friends(GameServer.User one, GameServer.User other) {
        one.friends.add(other);
        other.friends.add(one);
    }

    /** Opens a player's profile as a notification or a chat's avatar does, and waits for it. */
    static View openProfile(MainActivity main, int userId) {
        main.onNewIntent(new Intent(MainActivity.ACTION_SHOW_PROFILE).putExtra(MainActivity.USER_ID, userId));
        return shownView(main, ProfileFragment.class);
    }

    /** The fragment the main screen shows over its tabs. */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the main screen shows a fragment of this type, and gives its view. */
    static View shownView(MainActivity main, Class<? extends Fragment> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown(main)) && shown(main).getView() != null);
        return shown(main).getView();
    }

    static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the row that shows this text and taps it: the list's item click. */
    static void tapRow(AdapterView<?> list, String text) {
        View[] row = new View[1];
        waitUntil("a row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (text(list.getChildAt(i), text) != null)
                    row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
    }

    /** Answers the question the app asks (PopupMessageDialogFragment) with this button's text. */
    static void answer(MainActivity main, String button) {
        DialogFragment question = dialog(main, PopupMessageDialogFragment.class);
        tap(text(question.getDialog().getWindow().getDecorView(), button));
    }

    /** The text of the last toast, or null. */
    static String toast() {
        if (ShadowToast.getLatestToast() == null)
            return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
}
