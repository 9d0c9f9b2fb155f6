package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;

/** The chat and play-invite socket (J72) and one-to-one chat (J57). */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailActivityTest {

    @Test
    public void theMainScreenJoinsTheChatServerAsTheUser() {
        reachMainScreen();
        int me = DataBaseManager.getInstance().getProfile().getId();
        waitUntil("the chat server has the user's join", () -> !TestNinjaApp.chatServer.received(me, "join").isEmpty());
    }
}
