/*
 * Helper steps for the social tests, used alongside AppUser's steps. They seed the in-test game
 * and chat servers with extra players, friendships and play invites, then drive MainActivity
 * through intents, tab taps and list item clicks. Every view lookup starts from shown(main), the
 * fragment that holds R.id.content_frame. Most steps first wait on a condition, so a screen still
 * being built is not read too early. The static players counter is shared by all calls and gives
 * each added player a distinct phone and device suffix.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.fragment.MainFragment;
import ir.pellavo.ui.fragment.ProfileFragment;

/** What the social tests' user does besides AppUser's steps: opens profiles, taps rows, reads toasts. */
final class SocialSteps {
    private SocialSteps() {
    }

    /**
     * Only player() changes this counter and nothing resets it, so numbering carries on across
     * tests in the same run and every suffix stays distinct.
     */
    private static int players;

    /** Another player with his own phone and device, as the test's own call on the game server. */
    static GameServer.User player(String name, int sex) {
        // The counter is incremented before use, so the first player gets suffix 1: phone
        // "98935500000" + 1 and device "device-1".
        players++;
        return TestNinjaApp.gameServer.addUser("98935500000" + players, name, sex, "device-" + players);
    }

    /** The two are friends on the game server, as the test's own call. */
    static void friends(GameServer.User one, GameServer.User other) {
        // The friendship is added on both users, so it holds whichever of the two the server looks
        // up.
        one.friends.add(other);
        other.friends.add(one);
    }

    /** A play invite from one player to another in a category, as his app sends it over the chat socket. */
    static void playInvite(GameServer.User from, GameServer.User to, String categoryId) {
        // The payload carries the sender's id, name and gcid, the receiver and the category. It is
        // serialized to JSON with Gson and handed to the chat server as if it came from the
        // sender's id.
        PushNotificationData invite = new PushNotificationData();
        invite.setAction("action_invite_to_play");
        invite.setSenderId(from.id);
        invite.setSenderName(from.fullName);
        invite.setSenderGcmId(from.gcid);
        invite.setReceiverId(to.id);
        invite.setCategoryId(categoryId);
        TestNinjaApp.chatServer.receive(from.id, "play invite", new Gson().toJson(invite));
    }

    /** Opens a player's profile as a notification or a chat's avatar does, and waits for it. */
    static View openProfile(MainActivity main, int userId) {
        // The intent goes straight to onNewIntent instead of starting a new activity, so the
        // existing MainActivity changes its content. shownView then waits until a ProfileFragment
        // holds content_frame and has a built view.
        main.onNewIntent(new Intent(MainActivity.ACTION_SHOW_PROFILE).putExtra(MainActivity.USER_ID, userId));
        return shownView(main, ProfileFragment.class);
    }

    /** Goes to a tab of the main screen by tapping its label, and gives that tab's page. */
    static View tab(MainActivity main, int label, Class<? extends Fragment> page) {
        // The tab labels sit under the MainFragment view's second child (index 1). text finds the
        // label there, and tapping it switches the tab.
        ViewGroup mainScreen = (ViewGroup) shownView(main, MainFragment.class);
        tap(text(mainScreen.getChildAt(1), main.getString(label)));
        // A one-element array lets the lambda hand back the view it found, because captured locals
        // must be effectively final.
        View[] found = new View[1];
        waitUntil(page.getSimpleName(), () -> {
            // Searches the child fragments of whatever content_frame holds. A page counts only
            // once its view exists and is shown, so a tab that is built but hidden is skipped. If
            // several fragments match, the last one in the list wins.
            for (Fragment each : shown(main).getChildFragmentManager().getFragments())
                if (page.isInstance(each) && each.getView() != null && each.getView().isShown())
                    found[0] = each.getView();
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for this text under the view and taps it, or the row around it that takes the tap. */
    static void tapText(View root, String text) {
        // Waiting first keeps a text that is still loading from making the lookup below return
        // null.
        waitUntil("a shown " + text, () -> text(root, text) != null);
        View view = text(root, text);
        // Climbs from the text view to its nearest ancestor that has a click listener, stopping at
        // root. If no ancestor has a listener, root itself is tapped.
        while (!view.hasOnClickListeners() && view != root)
            view = (View) view.getParent();
        tap(view);
    }

    /** The fragment the main screen shows over its tabs. */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the main screen shows a fragment of this type, and gives its view. */
    static View shownView(MainActivity main, Class<? extends Fragment> type) {
        // The condition needs both the right type and a built view, because a fragment can be
        // attached before its view exists.
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown(main)) && shown(main).getView() != null);
        return shown(main).getView();
    }

    /**
     * Casts the view found by this id to TextView. A missing id gives a NullPointerException, and
     * a view that is not a TextView gives a ClassCastException.
     */
    static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether a shown text view under the view holds this text (lists mark their names' direction). */
    static boolean shows(View view, String text) {
        // Uses contains rather than equals, so a name wrapped in direction marks still matches. A
        // hidden TextView never counts. The search recurses depth-first through ViewGroups and
        // returns at the first match.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown())
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Waits for the row of the list that shows this text, scrolling the list through its rows. */
    static View row(AdapterView<?> list, String text) {
        // row holds the match and next holds the scroll position, and both keep their values
        // between runs of the condition.
        View[] row = new View[1];
        int[] next = {0};
        waitUntil("a row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (shows(list.getChildAt(i), text))
                    row[0] = list.getChildAt(i);
            // When no visible child matches, the next adapter position is selected, wrapping with
            // modulo getCount. A list of 5 rows tries 0, 1, 2, 3, 4, then 0 again. An empty list
            // is never scrolled, and the condition stays false.
            if (row[0] == null && list.getCount() > 0)
                list.setSelection(next[0]++ % list.getCount());
            return row[0] != null;
        });
        return row[0];
    }

    /** Waits for the row that shows this text and taps it: the list's item click. */
    static void tapRow(AdapterView<?> list, String text) {
        View row = row(list, text);
        // performItemClick goes through the list's item click listener with the row's adapter
        // position and id, which a plain tap on the row view would not do.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Answers the question the app asks (PopupMessageDialogFragment) with this button's text. */
    static void answer(MainActivity main, String button) {
        DialogFragment question = dialog(main, PopupMessageDialogFragment.class);
        // The button text is searched in the dialog window's decor view, so buttons outside the
        // fragment's own view are found as well.
        tap(text(question.getDialog().getWindow().getDecorView(), button));
    }
}
