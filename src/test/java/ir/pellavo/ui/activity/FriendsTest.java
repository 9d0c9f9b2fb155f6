/*
 * Exercises the social screens against the test game and push servers. Each test reaches the main
 * screen, creates players on the server, opens a profile or a friends or settings tab, and then
 * checks both what the screen shows and what the server recorded. Profiles are opened through
 * openProfile and read with textOf, while list rows are found by the player's name. Replies from
 * the servers arrive later, so every check on data the app fetches goes through waitUntil rather
 * than a single assert.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.ui.activity.SocialSteps.answer;
import static ir.pellavo.ui.activity.SocialSteps.friends;
import static ir.pellavo.ui.activity.SocialSteps.openProfile;
import static ir.pellavo.ui.activity.SocialSteps.player;
import static ir.pellavo.ui.activity.SocialSteps.row;
import static ir.pellavo.ui.activity.SocialSteps.shown;
import static ir.pellavo.ui.activity.SocialSteps.shownView;
import static ir.pellavo.ui.activity.SocialSteps.tab;
import static ir.pellavo.ui.activity.SocialSteps.tapRow;
import static ir.pellavo.ui.activity.SocialSteps.tapText;
import static ir.pellavo.ui.activity.SocialSteps.textOf;
import static ir.pellavo.ui.activity.AppUser.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.customui.dialogs.ChooseDialogFragment;
import ir.pellavo.ui.customui.dialogs.FriendRequestLimitDialog;
import ir.pellavo.ui.customui.dialogs.SendFriendRequestDialog;
import ir.pellavo.ui.fragment.BlockedUserFragment;
import ir.pellavo.ui.fragment.FriendListFragment;
import ir.pellavo.ui.fragment.FriendRequestFragment;
import ir.pellavo.ui.fragment.ProfileFragment;
import ir.pellavo.ui.fragment.SearchingForFriendsFragment;
import ir.pellavo.ui.fragment.SettingsFragment;
import ir.pellavo.ui.fragment.bottom.BottomFriendFragment;
import ir.pellavo.ui.fragment.bottom.BottomSettingFragment;

/** Profiles, friend requests, friends, blocks and the name search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * The application context, used only to look up expected strings, so the assertions follow the
     * app's own resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFriendsProfileShowsHisNameAndTheButtonsOfAFriend() {
        MainActivity main = reachMainScreen();
        GameServer.User sara = player("سارا", 2);
        // friends links both users on the server before the app loads the profile, so the profile
        // arrives as a friend's.
        friends(TestNinjaApp.gameServer.user(PHONE), sara);

        View profile = openProfile(main, sara.id);
        waitUntil("his name", () -> "سارا".equals(textOf(profile, R.id.profileName)));
        // A friend's profile labels the block area as the delete-friend action.
        assertEquals(app.getString(R.string.delete_friend_top_title), textOf(profile, R.id.block_top_title));
        // Pressing the friend button for someone who is already a friend is checked only by the
        // already-friend toast.
        tap(profile.findViewById(R.id.friend_btn));
        assertEquals(app.getString(R.string.already_friend), toast());
    }

    @Test
    public void aDeletedPlayersProfileClosesAsDeleted() {
        MainActivity main = reachMainScreen();
        // No player was created with id 99 in this test, so the profile request finds nobody.
        main.onNewIntent(new android.content.Intent(MainActivity.ACTION_SHOW_PROFILE).putExtra(MainActivity.USER_ID, 99));
        waitUntil("the user deleted toast", () -> app.getString(R.string.userDeleted).equals(toast()));
        // The profile must close by itself after the toast, so the shown fragment is polled until
        // it is something else.
        waitUntil("the profile closed", () -> !(shown(main) instanceof ProfileFragment));
    }

    @Test
    public void openingAnOppositeSexProfileSendsOneVisitPushADay() {
        // Registers the app's own user with 1 before the main screen loads him, so his third value
        // differs from Sara's 2 and matches Reza's.
        TestNinjaApp.gameServer.addUser(PHONE, "علی", 1, null);
        MainActivity main = reachMainScreen();
        GameServer.User sara = player("سارا", 2);

        View profile = openProfile(main, sara.id);
        waitUntil("her name", () -> "سارا".equals(textOf(profile, R.id.profileName)));
        // Exactly one visit push to Sara is expected once her profile has loaded.
        waitUntil("the visit push", () -> TestNinjaApp.pushServer.sentTo(sara.gcid).size() == 1);
        assertEquals("action_visit_profile", TestNinjaApp.pushServer.sentTo(sara.gcid).get(0).get("action").getAsString());
        GameServer.User reza = player("رضا", 1);
        View his = openProfile(main, reza.id);
        waitUntil("his name", () -> "رضا".equals(textOf(his, R.id.profileName)));
        // Opening Reza's profile in between and then Sara's again must not add a second push, so
        // her count stays at one.
        View again = openProfile(main, sara.id);
        waitUntil("her name again", () -> "سارا".equals(textOf(again, R.id.profileName)));
        assertEquals(1, TestNinjaApp.pushServer.sentTo(sara.gcid).size());
    }

    @Test
    public void aFriendRequestLeavesTheButtonWaiting() {
        MainActivity main = reachMainScreen();
        GameServer.User sara = player("سارا", 2);

        View profile = openProfile(main, sara.id);
        waitUntil("her name", () -> "سارا".equals(textOf(profile, R.id.profileName)));
        tap(profile.findViewById(R.id.friend_btn));
        // The friend button opens a confirmation dialog, and its right button sends the request.
        SendFriendRequestDialog request = dialog(main, SendFriendRequestDialog.class);
        tap(request.getView().findViewById(R.id.popup_rightButton));
        waitUntil("the request sent", () -> app.getString(R.string.friend_request_sent).equals(toast()));
        // The server stores the pending request on the receiver, keyed by the sender.
        assertTrue(sara.requests.containsKey(TestNinjaApp.gameServer.user(PHONE)));
        // A second press while the request is pending only shows the wait-for-response toast.
        tap(profile.findViewById(R.id.friend_btn));
        assertEquals(app.getString(R.string.wait_for_response), toast());
    }

    @Test
    public void theDaysLastRequestOpensTheLimitDialogInstead() {
        MainActivity main = reachMainScreen();
        GameServer.User sara = player("سارا", 2);
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        // Ten request timestamps from just now are put on the server's record of the user before
        // the screen opens, so the next request runs into the limit.
        for (int i = 0; i < 10; i++)
            me.requestTimes.add(System.currentTimeMillis());

        View profile = openProfile(main, sara.id);
        waitUntil("her name", () -> "سارا".equals(textOf(profile, R.id.profileName)));
        tap(profile.findViewById(R.id.friend_btn));
        tap(dialog(main, SendFriendRequestDialog.class).getView().findViewById(R.id.popup_rightButton));
        FriendRequestLimitDialog limit = dialog(main, FriendRequestLimitDialog.class);
        // The limit text is formatted with Persian digits, so the expected string is built the
        // same way from the string resource.
        assertEquals(app.getString(R.string.friend_request_limit_desc, "۱۰", "۲۳"), textOf(limit.getView(), R.id.popup_description));
        // The refused request must leave Sara with no pending requests.
        assertTrue(sara.requests.isEmpty());
    }

    @Test
    public void approvingARequestInTheRequestsListMakesAFriend() {
        MainActivity main = reachMainScreen();
        GameServer.User reza = player("رضا", 1);
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        // A pending request from Reza, with an empty value, placed on the server before the list
        // is fetched.
        me.requests.put(reza, "");

        tapText(tab(main, R.string.titleـfriends, BottomFriendFragment.class).findViewById(R.id.pageList),
                app.getString(R.string.friends_request_list));
        ListView requests = shownView(main, FriendRequestFragment.class).findViewById(R.id.notificationList);
        tap(row(requests, "رضا").findViewById(R.id.approveBtn));
        // Approval is confirmed first in the local database, then on both sides of the server's
        // friendship.
        waitUntil("the friend stored", () -> DataBaseManager.getInstance().getFriend(reza.id) != null);
        assertTrue(me.friends.contains(reza) && reza.friends.contains(me));
    }

    @Test
    public void theFriendsListOpensAFriendsProfileWhereHeIsUnfriended() {
        MainActivity main = reachMainScreen();
        GameServer.User reza = player("رضا", 1);
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        friends(me, reza);

        tapText(tab(main, R.string.titleـfriends, BottomFriendFragment.class).findViewById(R.id.pageList),
                app.getString(R.string.friends_list));
        tapRow(shownView(main, FriendListFragment.class).findViewById(R.id.resultList), "رضا");
        View profile = shownView(main, ProfileFragment.class);
        // The block-area title proves the profile loaded as a friend's; the top layout must also
        // be shown before the block button is tapped.
        waitUntil("his friend buttons", () -> app.getString(R.string.delete_friend_top_title).equals(textOf(profile, R.id.block_top_title)));
        waitUntil("his profile's top shown", () -> profile.findViewById(R.id.topLayout).isShown());
        assertTrue(DataBaseManager.getInstance().getFriend(reza.id) != null);
        // On a friend's profile this button removes the friend, after a yes in the confirmation.
        tap(profile.findViewById(R.id.block_btn));
        answer(main, app.getString(R.string.yes));
        waitUntil("unfriended", () -> !me.friends.contains(reza));
        // The unfriend must also remove him from the local friend table.
        waitUntil("the friend forgotten", () -> DataBaseManager.getInstance().getFriend(reza.id) == null);
    }

    @Test
    public void searchingANameListsThePlayersWhoHaveIt() {
        MainActivity main = reachMainScreen();
        // Three players, two of whose names contain the search term, one of them as part of a
        // longer name.
        player("مریم رضایی", 2);
        player("رضا", 1);
        player("سارا", 2);

        tapText(tab(main, R.string.titleـfriends, BottomFriendFragment.class).findViewById(R.id.pageList),
                app.getString(R.string.friends_list));
        View friends = shownView(main, FriendListFragment.class);
        // With no friends the list shows its empty page, whose find-friend link opens the search.
        tapText(friends.findViewById(R.id.noDataPage), app.getString(R.string.find_friend));
        View search = shownView(main, SearchingForFriendsFragment.class);
        ((EditText) search.findViewById(R.id.searchTerm)).setText("رضا");
        tap(search.findViewById(R.id.startSearch));
        ListView found = search.findViewById(R.id.commentsList);
        // Both matches must be found, and the longer name shows that the search matches inside a
        // name.
        row(found, "مریم رضایی");
        row(found, "رضا");
        // Sara's name lacks the term, so she must not be listed.
        assertFalse(SocialSteps.shows(found, "سارا"));
    }

    @Test
    public void aBlockedPlayerIsListedInSettingsUntilUnblocked() {
        MainActivity main = reachMainScreen();
        GameServer.User sara = player("سارا", 2);
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);

        View profile = openProfile(main, sara.id);
        waitUntil("her name", () -> "سارا".equals(textOf(profile, R.id.profileName)));
        // On a non-friend's profile the same button blocks, after a yes.
        tap(profile.findViewById(R.id.block_btn));
        answer(main, app.getString(R.string.yes));
        waitUntil("the block", () -> app.getString(R.string.userBlockedToast).equals(toast()));
        assertTrue(me.blockedUsers.contains(sara));
        // Once the block is done, the block area offers unblocking.
        assertEquals(app.getString(R.string.unBlockUser), textOf(profile, R.id.block_top_title));

        // Back to the main screen, then to the settings tab and on to the blocked-users list.
        main.onBackPressed();
        tapText(tab(main, R.string.settings, BottomSettingFragment.class).findViewById(R.id.pageList), app.getString(R.string.settings));
        tap(shownView(main, SettingsFragment.class).findViewById(R.id.showBlockUserButton));
        ListView blocked = shownView(main, BlockedUserFragment.class).findViewById(R.id.resultList);
        // Tapping the row's ripple area opens a choice dialog, whose unblock item is picked by its
        // text.
        tap(row(blocked, "سارا").findViewById(R.id.txtRipple));
        tapRow(dialog(main, ChooseDialogFragment.class).getDialog().findViewById(R.id.itemsList), app.getString(R.string.dialog_unblock));
        waitUntil("the unblock", () -> me.blockedUsers.isEmpty());
        // The list view is the one kept from before the unblock, so the check needs her row
        // dropped in place.
        waitUntil("her row gone", () -> text(blocked, "سارا") == null);
    }
}
