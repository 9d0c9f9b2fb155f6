/*
 * Checks a play invite pushed over the chat socket. MainActivity must start DialogActivity and
 * store the invite, declining must push a do-not-want-to-play action to the inviter's gcid, and
 * during a game the invite screen must finish at once.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.SocialSteps.playInvite;
import static ir.pellavo.ui.activity.SocialSteps.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.customui.dialogs.PlayInviteDialogFragment;
import ir.pellavo.util.PreferenceHandler;

/** A play invite that arrives over the chat socket. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void anInviteOpensTheFullScreenInviteAndDecliningTellsTheInviter() {
        MainActivity main = reachMainScreen();
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        GameServer.User reza = player("رضا", 1);
        // The invite is sent only after the join, so it goes over the live socket.
        waitUntil("joined", () -> !TestNinjaApp.chatServer.received(me.id, "join").isEmpty());

        playInvite(reza, me, "1");

        Intent shown = startedActivity(main);
        assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
        // The first of the stored play-invite notifications, in their sorted order, must be from
        // the inviter.
        assertEquals(reza.id, DataBaseManager.getInstance().getPlayInviteNotificationSorted().get(0).getUserId());
        DialogActivity full = Robolectric.buildActivity(DialogActivity.class, shown).setup().get();
        // The dialog is looked up among the full-screen activity's fragments. Its left button
        // declines.
        tap(dialog(full, PlayInviteDialogFragment.class).getView().findViewById(R.id.popup_leftButton));
        waitUntil("the inviter told", () -> TestNinjaApp.pushServer.sentTo(reza.gcid).stream()
                .anyMatch(data -> data.get("action").getAsString().equals("action_do_not_want_to_play")));

        PreferenceHandler.setInGame(main, true); // during a game an invite's screen closes unseen
        // The same intent is built again. With the in-game flag set, the activity must be
        // finishing right after setup.
        assertTrue(Robolectric.buildActivity(DialogActivity.class, shown).setup().get().isFinishing());
    }
}
