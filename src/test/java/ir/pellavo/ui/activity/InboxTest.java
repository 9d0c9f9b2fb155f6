/*
 * Fills the inbox with two play invites sent through the test chat server, opens it from the
 * friends tab, and uses the long-press selection toolbar twice. The first use deletes Reza's
 * invite and the second blocks Sara. Each action must remove its row, and at the end Sara is
 * blocked on the server and no invite notification is left in the local database.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.ui.activity.SocialSteps.answer;
import static ir.pellavo.ui.activity.SocialSteps.playInvite;
import static ir.pellavo.ui.activity.SocialSteps.player;
import static ir.pellavo.ui.activity.SocialSteps.row;
import static ir.pellavo.ui.activity.SocialSteps.shows;
import static ir.pellavo.ui.activity.SocialSteps.shownView;
import static ir.pellavo.ui.activity.SocialSteps.tab;
import static ir.pellavo.ui.activity.SocialSteps.tapText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.fragment.AllNotificationListFragment;
import ir.pellavo.ui.fragment.bottom.BottomFriendFragment;

/** The notifications inbox. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theInboxDeletesASelectedRowAndBlocksTheSenderOfAnother() {
        MainActivity main = reachMainScreen();
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        GameServer.User reza = player("رضا", 1);
        GameServer.User sara = player("سارا", 2);
        // Invites sent before the socket has joined would have nobody listening, so the test waits
        // for the join.
        waitUntil("joined", () -> !TestNinjaApp.chatServer.received(me.id, "join").isEmpty());
        playInvite(reza, me, "1");
        playInvite(sara, me, "1");
        // Both invites must be stored before the inbox is opened, or the list could be built with
        // only one.
        waitUntil("both invites stored", () -> DataBaseManager.getInstance().getPlayInviteNotificationSorted().size() == 2);

        tapText(tab(main, R.string.titleـfriends, BottomFriendFragment.class).findViewById(R.id.pageList),
                app.getString(R.string.notifications));
        ListView inbox = shownView(main, AllNotificationListFragment.class).findViewById(R.id.notificationList);
        View back = main.findViewById(R.id.selectedToolbar_backBtn);
        // The selection toolbar appears only while a row is selected, which the long press below
        // brings about.
        assertFalse("no selection toolbar before a row is pressed", back.isShown());
        row(inbox, "رضا").findViewById(R.id.parent).performLongClick();
        waitUntil("the selection toolbar", back::isShown);
        tap(main.findViewById(R.id.selectedToolbar_deleteSelected));
        answer(main, app.getString(R.string.yes));
        waitUntil("his row gone", () -> !shows(inbox, "رضا"));
        // Once the selected row is deleted the selection is empty, so the toolbar hides again.
        assertFalse("the selection toolbar goes with the selection", back.isShown());

        row(inbox, "سارا").findViewById(R.id.parent).performLongClick();
        // The block action is found by its icon's text inside the selection toolbar.
        tap(text(main.findViewById(R.id.selectedToolbar), app.getString(R.string.icon_material_block)));
        answer(main, app.getString(R.string.yes));
        waitUntil("her row gone", () -> !shows(inbox, "سارا"));
        assertTrue(me.blockedUsers.contains(sara));
        // Blocking the sender also removes her invite from the database, leaving none.
        assertTrue(DataBaseManager.getInstance().getPlayInviteNotificationSorted().isEmpty());
    }
}
