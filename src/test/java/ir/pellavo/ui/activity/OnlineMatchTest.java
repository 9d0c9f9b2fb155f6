/*
 * Plays matches against an OtherPlayer that shares the test game socket with the app. Each test
 * reaches the main screen and starts a random-opponent game. The other player joins the category
 * the search screen uses, and the test checks what crosses the socket in both directions. Topics
 * are the opponent and questions both sides get, each choice relayed over seven rounds, leaving by
 * back, and rejoining the room after the connection drops. Scores and loss counts are read through
 * decodeNumber, because the app keeps them as encoded strings.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.ui.activity.SocialSteps.player;
import static ir.pellavo.util.EncodeUtils.decodeNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gamesocket.OtherPlayer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.websocket.UserChoice;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;

/** A match against another player over the game websocket. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPlayerSearchingTheSameCategoryIsTheOpponentAndBothPlayTheMastersQuestions() {
        MainActivity main = reachMainScreen();
        // Reza is a user of the fake game server, playing through the same test socket the app
        // connects to.
        OtherPlayer reza = new OtherPlayer(TestNinjaApp.gameSocket, player("رضا", 1));
        MatchSteps.startGame(main);
        SearchUserActivity search = MatchSteps.search(main);
        reza.join(search.getIntent().getIntExtra(SearchUserActivity.EXTRA_CAT_ID, 0));

        TextView enemyName = search.findViewById(R.id.enemyName);
        waitUntil("the VS page with the opponent", () -> enemyName.getText().toString().contains("رضا"));
        Intent game = AppUser.startedActivity(search);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // The game intent's enemyInfo must carry Reza's server id.
        assertEquals(reza.user.id, (int) ((UserSerializer) game.getSerializableExtra("enemyInfo")).getId());
        List<String> titles = new ArrayList<>();
        for (Object question : ((RandomQuestions) game.getSerializableExtra("questionList")).getQuestionList())
            titles.add(((Question) question).getTitle());
        assertEquals(7, titles.size());
        // Both players must receive the same seven titles in the same order. The test also checks
        // that the app asked the REST endpoint for random questions.
        assertEquals(reza.questionTitles(), titles);
        assertTrue(TestNinjaApp.gameServer.asked("GET /rest_api/rand_question/"));
    }

    @Test
    public void inSevenRoundsEachChoiceReachesTheOpponentHisShowsAndTheResultHasBothScores() {
        OtherPlayer reza = new OtherPlayer(TestNinjaApp.gameSocket, player("رضا", 1));
        GameActivity game = MatchSteps.onlineMatch(reachMainScreen(), reza);

        List<String> answers = new ArrayList<>();
        for (int round = 1; round <= 7; round++) {
            MatchSteps.waitForRound(game, round);
            String answer = MatchSteps.question(game, round).getAnswer();
            answers.add(answer);
            // waitForRound has already waited for four enabled choices from this round's answers,
            // so the correct one is among them.
            TextView choice = MatchSteps.shownChoices(game, round).stream()
                    .filter(shown -> shown.getText().toString().equals(answer)).findFirst().get();
            tap(choice);
            // The opponent's mark has an id named after the tapped choice's id plus
            // "_enemyChoose". For example, text_chooseBtn_2 maps to text_chooseBtn_2_enemyChoose.
            View opponentsMark = game.findViewById(app.getResources().getIdentifier(
                    app.getResources().getResourceEntryName(choice.getId()) + "_enemyChoose", "id", app.getPackageName()));
            waitUntil("the opponent's choice in round " + round, opponentsMark::isShown);
        }
        Intent result = AppUser.startedActivity(game);

        List<String> heard = new ArrayList<>();
        // Each userChoice message Reza heard is parsed as UserChoice JSON. Their order must match
        // the order of the user's taps.
        for (String choice : reza.heard("userChoice"))
            heard.add(new Gson().fromJson(choice, UserChoice.class).getChoice());
        assertEquals(answers, heard);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The result screen gets Reza's own score. Since every answer was right, the user's score
        // must be above zero.
        assertEquals(reza.score(), decodeNumber(result.getStringExtra(ResultActivity.ENEMY_SUM_SCORE)));
        assertTrue(decodeNumber(result.getStringExtra(ResultActivity.USER_SUM_SCORE)) > 0);
    }

    @Test
    public void leavingTheMatchByBackTellsTheOpponentAndCountsAsALoss() {
        OtherPlayer reza = new OtherPlayer(TestNinjaApp.gameSocket, player("رضا", 1));
        GameActivity game = MatchSteps.onlineMatch(reachMainScreen(), reza);
        MatchSteps.waitForRound(game, 1);
        // The loss count is read before leaving, so the check below expects exactly one more.
        int losses = decodeNumber(DataBaseManager.getInstance().getProfile().geteLoseCount());

        game.onBackPressed();
        // Back only opens a confirmation dialog; tapping its yes button is what ends the match.
        tap(text(dialog(game, PopupMessageDialogFragment.class).getView(), app.getString(R.string.yes)));

        Intent result = AppUser.startedActivity(game);
        waitUntil("the opponent told", () -> !reza.heard("cancelGame").isEmpty());
        // The cancel message Reza receives names the back button as its reason.
        assertTrue(reza.heard("cancelGame").get(0).contains("backButton"));
        // The result screen has to be built; the test waits for the loss count to rise only after
        // this.
        Robolectric.buildActivity(ResultActivity.class, result).setup();
        waitUntil("a loss counted", () -> decodeNumber(DataBaseManager.getInstance().getProfile().geteLoseCount()) == losses + 1);
    }

    @Test
    public void theMatchPingsTheOpponentAndWhenTheConnectionDropsTheServiceRejoinsTheRoomAndTheMatchGoesOn() {
        MainActivity main = reachMainScreen();
        int me = TestNinjaApp.gameServer.user(PHONE).id;
        OtherPlayer reza = new OtherPlayer(TestNinjaApp.gameSocket, player("رضا", 1));
        GameActivity game = MatchSteps.onlineMatch(main, reza);
        MatchSteps.waitForRound(game, 1);
        // The app pings the opponent over the socket once the round is up; the test looks for a
        // request whose pingTarget is Reza's id.
        waitUntil("the opponent pinged", () -> TestNinjaApp.gameSocket.received(me).stream()
                .anyMatch(request -> request.has("pingTarget") && request.get("pingTarget").getAsInt() == reza.user.id));

        // The game socket drops the app's connection, and the app must find its own way back.
        TestNinjaApp.gameSocket.drop(me);

        // the app answers reconnectedUser by telling the opponent it is alive
        waitUntil("the app back in the room", () -> !reza.heard("userAlive").isEmpty());
        // The rejoin request has to carry a category id and exactly the room Reza is in.
        assertTrue(TestNinjaApp.gameSocket.received(me).stream()
                .anyMatch(request -> request.has("catId") && request.has("room") && request.get("room").getAsString().equals(reza.room())));
        // the round's choice (the user lets the time run out) reaches the opponent, whose answer ends it
        MatchSteps.waitForRound(game, 2);
    }
}
