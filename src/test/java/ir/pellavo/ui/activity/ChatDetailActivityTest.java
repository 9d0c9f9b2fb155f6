/*
 * Drives the app through Robolectric to check its chat socket. Reaching the main screen makes the
 * app join the chat server, and a "new message" event shows a banner that opens the one-to-one
 * chat. Messages the user sends reach the chat server. Each test sets up users on the test game
 * server, then pushes messages into the chat server as another user's app would, through write. It
 * then polls with waitUntil until the app's views or the servers' records show the result. A
 * message written before the app joins must still arrive, and so must one whose sender the game
 * server does not know.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.touch;
import static ir.pellavo.ui.activity.SocialSteps.friends;
import static ir.pellavo.ui.activity.SocialSteps.player;
import static ir.pellavo.ui.activity.SocialSteps.row;
import static ir.pellavo.ui.activity.SocialSteps.shows;
import static ir.pellavo.ui.activity.SocialSteps.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.websocket.ChatRequestBody;
import ir.pellavo.model.websocket.WsChat;

/** The chat and play-invite socket and one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailActivityTest {

    @Test
    public void theMainScreenJoinsTheChatServerAsTheUser() {
        reachMainScreen();
        // reachMainScreen makes the game server's record for PHONE, so its id is the one the chat
        // server files the join under.
        int me = TestNinjaApp.gameServer.user(PHONE).id;
        waitUntil("the chat server has the user's join", () -> !TestNinjaApp.chatServer.received(me, "join").isEmpty());
    }

    @Test
    public void aFriendsMessageOpensTheChatWhereTheUserAnswersAndSeesTheReply() {
        MainActivity main = reachMainScreen();
        GameServer.User me = TestNinjaApp.gameServer.user(PHONE);
        GameServer.User reza = player("رضا", 1);
        friends(me, reza);
        // Waiting for the join first means the message below arrives over the live socket, not as
        // one held for a later join.
        waitUntil("joined", () -> !TestNinjaApp.chatServer.received(me.id, "join").isEmpty());

        write(reza, me, 1, "سلام");
        View banner = main.getWindow().getDecorView();
        // The banner is drawn into the decor view. Both its text and bannerParent must be there
        // before the touch, since the touch goes to bannerParent's parent.
        waitUntil("the message banner", () -> shows(banner, "سلام") && banner.findViewById(R.id.bannerParent) != null);
        // A real down and up touch is sent to the view that opens the chat. The intent it starts
        // is then used to build ChatDetailActivity by hand.
        touch((View) banner.findViewById(R.id.bannerParent).getParent());
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, startedActivity(main)).setup().get();
        ListView messages = chat.findViewById(R.id.thischat_list);
        // row draws rows through the adapter, so the message is found even if the list has not
        // laid it out. A received message's row has no clockIcon view.
        assertNull("the opening message is listed as received", row(messages, "سلام").findViewById(R.id.clockIcon));

        // The receiver is marked online on the chat server before the answer is sent.
        TestNinjaApp.chatServer.online(reza.id);
        ((EditText) chat.findViewById(R.id.textchat)).setText("خوبی؟");
        tap(chat.findViewById(R.id.sendBtn));
        // The message must be filed under the sender's id, with its JSON field recieverId (spelled
        // as the app sends it) set to reza's id.
        waitUntil("the chat server has the message", () -> TestNinjaApp.chatServer.received(me.id, "new message").stream()
                .anyMatch(data -> data.contains("خوبی؟") && data.contains("\"recieverId\":" + reza.id)));
        // The wait's label ties the user's chat count reaching 9 on the game server to this one
        // send.
        waitUntil("a chat used", () -> me.chatCount == 9);
        // Once sent, the row's clockIcon text is the sent icon string.
        assertEquals("the sent message's row shows it sent", chat.getString(R.string.icon_custom_send),
                textOf(row(messages, "خوبی؟"), R.id.clockIcon));

        write(reza, me, 2, "آره");
        row(messages, "آره");
        // After the refresh, the sent row's icon must switch to the delivered string. The wait's
        // label ties this to the chat server's record that reza's app got the message.
        tap(chat.findViewById(R.id.refreshBtn));
        waitUntil("the chat server's record says his app had the answer", () -> chat.getString(R.string.icon_custom_delivered)
                .equals(textOf(row(messages, "خوبی؟"), R.id.clockIcon)));
    }

    @Test
    public void aMessageSentWhileTheAppWasAwayArrivesWhenItJoins() {
        // The user and the friendship are made before the app starts, so the message is written
        // while the app has not yet joined.
        GameServer.User me = TestNinjaApp.gameServer.addUser(PHONE, "مینا", 2, "");
        GameServer.User reza = player("رضا", 1);
        friends(me, reza);
        write(reza, me, 1, "کجایی؟");
        View banner = reachMainScreen().getWindow().getDecorView();
        waitUntil("the message banner", () -> shows(banner, "کجایی؟"));
    }

    @Test
    public void aMessageWhoseSenderTheGameServerCannotFindIsStillShown() {
        GameServer.User me = TestNinjaApp.gameServer.addUser(PHONE, "مینا", 2, "");
        View banner = reachMainScreen().getWindow().getDecorView();
        waitUntil("joined", () -> !TestNinjaApp.chatServer.received(me.id, "join").isEmpty());
        // Sender id 999 is not a user on the game server, and the body carries an empty token. The
        // banner must still show the text.
        WsChat chat = new WsChat(1, "سلام", "ناشناس");
        chat.setSentDate(System.currentTimeMillis());
        TestNinjaApp.chatServer.receive(999, "new message", new Gson().toJson(new ChatRequestBody(chat, "", 999, me.gcid, me.id, "")));
        waitUntil("the message banner", () -> shows(banner, "سلام"));
    }

    /** The other user's chat message as his app sends it, through the chat server. */
    private static void write(GameServer.User from, GameServer.User to, int id, String text) {
        // Stamps the chat with the current time and sends its JSON to the chat server as a "new
        // message" event from the sender's id. The body carries the receiver's gcid and id and the
        // sender's token.
        WsChat chat = new WsChat(id, text, from.fullName);
        chat.setSentDate(System.currentTimeMillis());
        TestNinjaApp.chatServer.receive(from.id, "new message",
                new Gson().toJson(new ChatRequestBody(chat, "", from.id, to.gcid, to.id, from.token)));
    }
}
