/*
 * Checks inviting a friend to play. From his profile and a chosen category, SearchFriendActivity
 * sends the invite over the chat socket. His acceptance, over the chat socket and then the game
 * socket, must start GameActivity with his details and the same questions his side got. A second
 * test checks that, while waiting, another player's invite taken from a banner is answered to her
 * own phone. Choreographer frames are paused before SearchFriendActivity is built in both tests,
 * so its animations can't move the clock past its timeout.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.touch;
import static ir.pellavo.ui.activity.SocialSteps.friends;
import static ir.pellavo.ui.activity.SocialSteps.openProfile;
import static ir.pellavo.ui.activity.SocialSteps.playInvite;
import static ir.pellavo.ui.activity.SocialSteps.player;
import static ir.pellavo.ui.activity.SocialSteps.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import gameserver.GameServer;
import gamesocket.OtherPlayer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.SelectCategoryDialogFragment;
import ir.pellavo.util.Base64;

/** Inviting a friend to play. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {
    /**
     * Parses the JSON records the chat server keeps of what the app sent.
     */
    private final Gson gson = new Gson();

    @Test
    public void aFriendInvitedFromHisProfileAcceptsOverTheChatSocketAndTheMatchStarts() throws Exception {
        MainActivity main = reachMainScreen();
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        GameServer.User reza = player("رضا", 1);
        friends(me, reza);
        reza.appData = Base64.encode("{\"ver\":3}"); // as his app writes it when he is made
        // He is marked online on the chat server before the invite is sent.
        TestNinjaApp.chatServer.online(reza.id);

        View profile = openProfile(main, reza.id);
        waitUntil("his profile", () -> "رضا".equals(textOf(profile, R.id.profileName)));
        tap(profile.findViewById(R.id.play_btn));
        SelectCategoryDialogFragment categories = dialog(main, SelectCategoryDialogFragment.class);
        // The fab button is tapped only once MatchSteps.isShown reports it, after the dialog's
        // categories load.
        waitUntil("a category", () -> MatchSteps.isShown(categories.getView().findViewById(R.id.fabButton)));
        tap(categories.getView().findViewById(R.id.fabButton));
        Intent waiting = startedActivity(main);
        assertEquals(SearchFriendActivity.class.getName(), waiting.getComponent().getClassName());
        // Its waiting animations run frame by frame as the clock moves on: Robolectric would move
        // the clock itself with each frame, and one idle could pass the search's 3-minute timeout.
        ShadowChoreographer.setPaused(true);
        // Robolectric does not launch started activities, so the waiting screen is built from the
        // intent MainActivity started.
        SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class, waiting).setup().get();

        waitUntil("the invite over the chat socket", () -> !TestNinjaApp.chatServer.received(me.id, "play invite").isEmpty());
        // The first play-invite record the app sent is parsed. Its receiver must be reza.
        PushNotificationData invite = gson.fromJson(TestNinjaApp.chatServer.received(me.id, "play invite").get(0), PushNotificationData.class);
        assertEquals(reza.id, invite.getReceiverId());
        // he accepts: his app answers with its own invite, then asks to play with the inviter
        playInvite(reza, me, invite.getCategoryId());
        // The game socket must report the user as waiting before reza's side plays, so the pairing
        // finds him.
        waitUntil("the request to play with him", () -> TestNinjaApp.gameSocket.waits(me.id));
        // The invite carries the category id as a string, and it is parsed to the int that
        // OtherPlayer's playWithFriend takes.
        OtherPlayer rezasApp = new OtherPlayer(TestNinjaApp.gameSocket, reza).playWithFriend(me.id, Integer.parseInt(invite.getCategoryId()));

        Intent game = startedActivity(search);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // The game intent must carry reza as enemyInfo, and question titles in the same order as
        // those reza's side received.
        assertEquals(reza.id, (int) ((UserSerializer) game.getSerializableExtra("enemyInfo")).getId());
        List<String> titles = new ArrayList<>();
        for (Object question : ((RandomQuestions) game.getSerializableExtra("questionList")).getQuestionList())
            titles.add(((Question) question).getTitle());
        assertEquals(rezasApp.questionTitles(), titles);
        // One of the invites the app sent must have startPlaying set.
        assertTrue(TestNinjaApp.chatServer.received(me.id, "play invite").stream()
                .anyMatch(sent -> gson.fromJson(sent, PushNotificationData.class).startPlaying));
    }

    @Test
    public void anotherPlayersInviteTakenFromTheBannerWhileWaitingGoesToHerPhone() {
        MainActivity main = reachMainScreen();
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        GameServer.User reza = player("رضا", 1);
        GameServer.User sara = player("سارا", 2);
        friends(me, reza);
        waitUntil("joined", () -> !TestNinjaApp.chatServer.received(me.id, "join").isEmpty());
        int category = DataBaseManager.getInstance().getCategories().get(0).getId();
        ShadowChoreographer.setPaused(true);
        // The waiting screen is built straight from createIntent for reza, without the profile
        // path of the first test.
        SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class,
                SearchFriendActivity.createIntent(main, category, reza.id, "", reza.gcid, false)).setup().get();

        // Sara's invite arrives while the app is waiting for reza.
        playInvite(sara, me, String.valueOf(category));
        View window = search.getWindow().getDecorView();
        waitUntil("her banner", () -> window.findViewById(R.id.bannerParent) != null);
        touch((View) window.findViewById(R.id.bannerParent).getParent());
        // The popup's right button takes her invite, as the wait that follows requires.
        tap(dialog(search, PopupMessageDialogFragment.class).getView().findViewById(R.id.popup_rightButton));
        // The app's answer must go to sara's id and to her gcid, not to reza's.
        waitUntil("the invite to her phone", () -> TestNinjaApp.chatServer.received(me.id, "play invite").stream()
                .map(sent -> gson.fromJson(sent, PushNotificationData.class))
                .anyMatch(sent -> sent.getReceiverId() == sara.id && sara.gcid.equals(sent.getReceiverGcmId())));
    }
}
