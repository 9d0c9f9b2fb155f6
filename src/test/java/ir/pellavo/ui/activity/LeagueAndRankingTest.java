/*
 * Walks from the main screen's ranking tab into the league, ranking and achievement screens, and
 * checks what they show against the test game server and score service. Each screen is reached
 * through tapRankingRow, and content then waits until the main content frame holds the wanted
 * fragment with a view. Lists are read with names, which draws every adapter row, so a check holds
 * whether or not the list has laid the rows out. Coins, scores and achievements are set on the
 * servers' user records, and the app is expected to read them or change them.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.content;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.page;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.row;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.tappable;
import static ir.pellavo.ui.activity.AppUser.text;
import static ir.pellavo.ui.activity.AppUser.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.ui.customui.dialogs.AchievementDialogFragment;
import ir.pellavo.ui.customui.dialogs.BuyCoinDialog;
import ir.pellavo.ui.customui.dialogs.CoinDialogFragment;
import ir.pellavo.ui.customui.dialogs.SingleButtonDialogFragment;
import ir.pellavo.ui.fragment.AchievementsFragment;
import ir.pellavo.ui.fragment.HomeFragment;
import ir.pellavo.ui.fragment.LeagueFinalRankingFragment;
import ir.pellavo.ui.fragment.LeagueFragment;
import ir.pellavo.ui.fragment.QuestionRankingFragment;
import ir.pellavo.ui.fragment.RankPagesFragment;
import ir.pellavo.ui.fragment.WealthyRankingFragment;
import ir.pellavo.ui.fragment.bottom.BottomRankingFragment;

/** Leagues, rankings and achievements from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LeagueAndRankingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GameServer server = TestNinjaApp.gameServer;

    @Test
    public void joiningTheWeeklyLeagueTakesItsFeeAndAsksForTheMatchAndTooFewCoinsOfferCoinPacks() {
        MainActivity main = reachMainScreen();
        GameServer.User me = server.user(PHONE);
        // With 50 coins the fee can't be paid. Confirming leads to the coin packs and their toast,
        // and the coins stay 50.
        me.coin = 50;
        View play = leagueScreen(main).getView().findViewById(R.id.btnPlay);
        waitUntil("the play button", play::isShown);
        tap(play);
        tap(dialog(main, SingleButtonDialogFragment.class).getView().findViewById(R.id.popup_buttonsContainer));
        waitUntil("the coin packs", () -> app.getString(R.string.youNeedMoreCoin).equals(toast()));
        dialog(main, BuyCoinDialog.class).dismiss();
        assertEquals(50, me.coin);

        // With 300 coins the join goes through. The match is asked for through the energy
        // endpoint, and the fee takes 100, leaving 300 − 100 = 200.
        me.coin = 300;
        tap(play);
        SingleButtonDialogFragment join = dialog(main, SingleButtonDialogFragment.class);
        assertEquals("در لیگ این هفته شرکت کن.", ((TextView) join.getView().findViewById(R.id.popup_description)).getText().toString());
        tap(join.getView().findViewById(R.id.popup_buttonsContainer));
        waitUntil("the match to be asked for", () -> server.asked("GET /rest_api/user/energy/"));
        assertEquals(200, me.coin);
        main.onBackPressed();
        // The home page shows coins in Persian digits, so 200 is compared as "۲۰۰".
        waitUntil("the coins shown", () -> "۲۰۰".equals(((TextView) page(main, HomeFragment.class).findViewById(R.id.coinNumber)).getText().toString()));
    }

    @Test
    public void theLeagueBoardShowsTheWeeksScoresWithItsCountdownAndStoresMyRank() {
        // With a week score of 20, the board must list the phone third of four. The stored profile
        // rank must then be 3.
        TestNinjaApp.vasServer.score("week", PHONE, 20);
        MainActivity main = reachMainScreen();
        LeagueFragment league = leagueScreen(main);
        ListView list = league.getView().findViewById(R.id.rankingFragment_list);
        waitUntil("the week's board", () -> names(list).equals(List.of("989120000003", "989120000001", PHONE, "989120000002")));
        assertTrue(league.getView().findViewById(R.id.digital_timer).isShown());
        assertEquals(3, DataBaseManager.getInstance().getProfile().getRank());
    }

    @Test
    public void aLeagueResultShowsTheFinalRankingInPositionOrderAndTheWinnersPrize() {
        server.addUser(PHONE, "پویا", 1, "");
        server.addUser("989120000002", "سارا", 2, "");
        server.addUser("989120000003", "نیما", 1, "");
        // The top list is given out of position order (2, 1, 3), and the final ranking must sort
        // it by position. With the users given ids 1, 2, 3 in the order added above, as the
        // expected names require, positions 1, 2, 3 hold ids 1, 3, 2.
        String extra = "{\"action\":\"action_league\",\"id\":10,\"position\":1,\"prize\":1000,\"top\":["
                + "{\"id\":3,\"position\":2,\"prize\":500,\"rate\":80},{\"id\":1,\"position\":1,\"prize\":1000,\"rate\":95},"
                + "{\"id\":2,\"position\":3,\"prize\":250,\"rate\":60}]}";
        server.addAdminMessage(PHONE, "هفته‌ی نخست", "", extra);
        MainActivity main = reachMainScreen();
        // The result intent is sent only once the app has kept the league's admin message as an
        // action_league notification.
        waitUntil("the league's message to be kept", () -> !DataBaseManager.getInstance().getNotification("action_league").isEmpty());

        // The same extra, sent with the league-result action, must open the final ranking and a
        // prize dialog whose text shows 1000 in Persian digits.
        main.onNewIntent(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_LEAGUE_RESULT).putExtra(MainActivity.EXTRA, extra));
        ListView list = content(main, LeagueFinalRankingFragment.class).getView().findViewById(R.id.rankingFragment_list);
        waitUntil("the final ranking", () -> names(list).equals(List.of("پویا", "نیما", "سارا")));
        CoinDialogFragment prize = dialog(main, CoinDialogFragment.class);
        assertTrue(((TextView) prize.getView().findViewById(R.id.popup_description)).getText().toString().contains("۱۰۰۰"));
    }

    @Test
    public void theHomeRankBadgeOpensBothRankingTabsFilled() {
        // These scores place the phone third on the total list and second on the month list. The
        // stored rank must be 3, its total place.
        TestNinjaApp.vasServer.score("month", PHONE, 100);
        TestNinjaApp.vasServer.score("total", PHONE, 600);
        MainActivity main = reachMainScreen();
        waitUntil("the rank badge", () -> main.findViewById(R.id.rankContainer) != null);
        tap(main.findViewById(R.id.rankContainer));
        RankPagesFragment pages = content(main, RankPagesFragment.class);
        List<String> total = List.of("989120000002", "989120000003", PHONE, "989120000001");
        List<String> month = List.of("989120000001", PHONE, "989120000002", "989120000003");
        // Tab 0 is the total page and tab 1 the month page, matched by rankList through their
        // fragment tags.
        waitUntil("the total tab", () -> total.equals(names(rankList(pages, 0))));
        // The month tab's title is a plain text view, so tappable climbs to its clickable parent
        // to take the tap.
        tap(tappable(text(pages.getView(), app.getString(R.string.in_last_month))));
        waitUntil("the last month's tab", () -> month.equals(names(rankList(pages, 1))));
        assertNull("no no-data page under the lists", text(pages.getView(), app.getString(R.string.error_notification)));
        assertEquals(3, DataBaseManager.getInstance().getProfile().getRank());
    }

    @Test
    public void theWealthiestAndTheBestQuestionSendersAreListedInTheServersOrder() {
        server.addUser(PHONE, "پویا", 1, "");
        GameServer.User sara = server.addUser("989120000002", "سارا", 2, "");
        GameServer.User nima = server.addUser("989120000003", "نیما", 1, "");
        // The wealthiest list must order the users by coins: 900, 300, 20. Pouya's 300 is set on
        // the server after the main screen opens, before the list is asked for.
        sara.coin = 900;
        nima.coin = 20;
        sara.questionCount = 2;
        // Question counts 7 and 2 list nima then sara. The phone's user sent none and must not be
        // listed.
        nima.questionCount = 7;
        MainActivity main = reachMainScreen();
        server.user(PHONE).coin = 300;

        tapRankingRow(main, R.string.wealthiest_users);
        ListView wealthy = content(main, WealthyRankingFragment.class).getView().findViewById(R.id.rankingFragment_list);
        waitUntil("the wealthiest", () -> names(wealthy).equals(List.of("سارا", "پویا", "نیما")));
        assertNull(text(wealthy.getRootView(), app.getString(R.string.no_user_in_list)));
        main.onBackPressed();
        tapRankingRow(main, R.string.best_question_senders);
        ListView senders = content(main, QuestionRankingFragment.class).getView().findViewById(R.id.rankingFragment_list);
        waitUntil("the question senders", () -> names(senders).equals(List.of("نیما", "سارا")));
        assertNull(text(senders.getRootView(), app.getString(R.string.no_user_in_list)));
    }

    @Test
    public void whenNobodyHasSentAQuestionTheSendersPageSaysNoUserIsListed() {
        MainActivity main = reachMainScreen();
        tapRankingRow(main, R.string.best_question_senders);
        View page = content(main, QuestionRankingFragment.class).getView();
        waitUntil("the no-data page", () -> text(page, app.getString(R.string.no_user_in_list)) != null);
    }

    @Test
    public void aFinishedAchievementBecomesTheNicknameAndAnUnfinishedOneIsRefused() {
        MainActivity main = reachMainScreen();
        GameServer.User me = server.user(PHONE);
        // The two entries set on the server's achievements map are what the grid shows. The test
        // expects one chosen row to be finished and the other unfinished.
        me.achievements.put(1, 1);
        me.achievements.put(3, 2);
        tapRankingRow(main, R.string.achievements);
        AbsListView grid = content(main, AchievementsFragment.class).getView().findViewById(R.id.achievement_gridView);
        waitUntil("the achievements", () -> grid.getAdapter() != null);
        // The row comes straight from the adapter and is not attached to a window, so tap's
        // isShown check would fail. performClick runs the row's own click listener instead.
        row(grid, "نخستین برد").performClick();
        tap(dialog(main, AchievementDialogFragment.class).getView().findViewById(R.id.achievementPopup_button));
        // The finished achievement becomes the nickname, both on the server and in the local
        // profile.
        waitUntil("the nickname", () -> app.getString(R.string.nickName_set, "نخستین برد").equals(toast()));
        assertEquals("نخستین برد", me.nickName);
        assertEquals("نخستین برد", DataBaseManager.getInstance().getProfile().getNickName());

        row(grid, "\u200F۲ پرسش‌ساز").performClick();
        tap(dialog(main, AchievementDialogFragment.class).getView().findViewById(R.id.achievementPopup_button));
        // The unfinished one brings the must-complete-first toast and leaves the nickname as it
        // was.
        waitUntil("the refusal", () -> app.getString(R.string.must_complete_first).equals(toast()));
        assertEquals("نخستین برد", me.nickName);
    }

    /** From the main screen's ranking tab through the league's row to its board. */
    private LeagueFragment leagueScreen(MainActivity main) {
        tapRankingRow(main, R.string.home_league_play);
        return content(main, LeagueFragment.class);
    }

    /** Taps the row of this title on the main screen's ranking tab (the row's parent view takes the tap). */
    private void tapRankingRow(MainActivity main, int title) {
        // The ranking tab is opened by tapping the text view that shows the league tab's title.
        // The wait first makes sure the tabs are drawn.
        waitUntil("the tabs", () -> text(main.getWindow().getDecorView(), app.getString(R.string.titleـleague)) != null);
        tap(text(main.getWindow().getDecorView(), app.getString(R.string.titleـleague)));
        View[] row = new View[1];
        // The page and its list are looked up again on each poll, since they may not exist yet.
        // The click then goes to the row's R.id.parent view.
        waitUntil("the ranking tab", () -> (row[0] = row(page(main, BottomRankingFragment.class).findViewById(R.id.pageList), app.getString(title))) != null);
        row[0].findViewById(R.id.parent).performClick();
    }

    private static ListView rankList(RankPagesFragment pages, int tab) {
        // Picks the tab page whose fragment tag ends in ":" plus the tab index and has a view. It
        // returns null if there is none yet, so callers can keep polling.
        for (Fragment page : pages.getChildFragmentManager().getFragments())
            if (page.getView() != null && page.getTag() != null && page.getTag().endsWith(":" + tab))
                return page.getView().findViewById(R.id.rankingFragment_list);
        return null;
    }

    /** The names on a ranking list's rows, top down, as its adapter draws them. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result, so polling waits can call this before the list
        // exists. Rows without a display-name view are skipped.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View name = list.getAdapter().getView(i, null, list).findViewById(R.id.rankingListItem_displayName);
            if (name != null)
                names.add(((TextView) name).getText().toString());
        }
        return names;
    }
}
