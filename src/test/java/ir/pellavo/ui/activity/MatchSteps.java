/*
 * Static steps the match tests share, acting as a user on real activities built by Robolectric.
 * startGame walks from the home tab through the play modes and a category dialog. botMatch and
 * onlineMatch then build the search screen and the game activity it starts, with the choreographer
 * paused so timers follow the clock. The round helpers read the questions from the game intent's
 * questionList extra, which is the sequence the screen is checked against. Every step waits until
 * its view is shown before acting, because each screen appears only after the previous tap is
 * handled.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import gamesocket.OtherPlayer;
import ir.pellavo.R;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.ui.customui.dialogs.SelectCategoryDialogFragment;
import ir.pellavo.ui.fragment.ChoosePlayModeFragment;

/** What the tests' user does to play: starts a game from the home tab and picks an opponent and a category. */
final class MatchSteps {
    /**
     * Only the static steps are used, so the class is never instantiated.
     */
    private MatchSteps() {
    }

    /** Home "start game", a random opponent, the first category offered. */
    static void startGame(MainActivity main) {
        waitUntil("the home tab's start button", () -> isShown(main.findViewById(R.id.home_start_game_container)));
        tap(main.findViewById(R.id.home_start_game_container));
        waitUntil("the play modes", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ChoosePlayModeFragment);
        View modes = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        waitUntil("the random opponent row", () -> isShown(text(modes,
                RuntimeEnvironment.getApplication().getString(R.string.play_mode_random_opponent))));
        // The text view holding the mode's name is not the clickable part, so the tap goes to its
        // row's parent view.
        tapRow(text(modes, RuntimeEnvironment.getApplication().getString(R.string.play_mode_random_opponent)));
        SelectCategoryDialogFragment categories = dialog(main, SelectCategoryDialogFragment.class);
        waitUntil("a category", () -> isShown(categories.getView().findViewById(R.id.fabButton)));
        // The category dialog's fab button picks the first category offered.
        tap(categories.getView().findViewById(R.id.fabButton));
    }

    /** From the home tab to the bot match, when no partner comes. */
    static RobotGameActivity botMatch(MainActivity main) {
        startGame(main);
        // The search screen built from main's started intent is what starts the game. With no
        // partner joining, the intent it starts is for the bot game.
        Intent game = AppUser.startedActivity(search(main));
        // The rounds' timers run as on a phone, frame by frame as the clock moves on: Robolectric
        // would run a whole animation at once, moving the clock on by its ten seconds.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(RobotGameActivity.class, game).setup().get();
    }

    /** From the home tab to the match with the other player, who joins the category the app searches in. */
    static GameActivity onlineMatch(MainActivity main, OtherPlayer other) {
        startGame(main);
        SearchUserActivity search = search(main);
        // The other player joins the category id the search screen was started with, or 0 if the
        // extra is missing. That is what makes them this search's opponent.
        other.join(search.getIntent().getIntExtra(SearchUserActivity.EXTRA_CAT_ID, 0));
        Intent game = AppUser.startedActivity(search);
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(GameActivity.class, game).setup().get();
    }

    /** The round's question. */
    static Question question(Activity game, int round) {
        // Rounds count from 1, so round 1 reads element 0 of the question list.
        return (Question) ((RandomQuestions) game.getIntent().getSerializableExtra("questionList")).getQuestionList().get(round - 1);
    }

    /** The choices that show the round's answers (a past round's may still show beside them). */
    static List<TextView> shownChoices(Activity game, int round) {
        List<String> answers = question(game, round).getShuffledChoices();
        List<TextView> shown = new ArrayList<>();
        // A choice may show as text or as an image button, so both sets of ids are searched. Only
        // views whose text is one of this round's shuffled choices are kept, which leaves out a
        // past round's choices still on screen.
        for (int id : new int[]{R.id.text_chooseBtn_0, R.id.text_chooseBtn_1, R.id.text_chooseBtn_2, R.id.text_chooseBtn_3,
                R.id.image_chooseBtn_0, R.id.image_chooseBtn_1, R.id.image_chooseBtn_2, R.id.image_chooseBtn_3})
            if (isShown(game.findViewById(id)) && answers.contains(((TextView) game.findViewById(id)).getText().toString()))
                shown.add(game.findViewById(id));
        return shown;
    }

    /** Waits until the round's question and its four choices show, with the helps, and the user has read them. */
    static void waitForRound(Activity game, int round) {
        TextView questionView = game.findViewById(R.id.matchActivity_question);
        // The question view may show more text before the title, hence endsWith. A round counts as
        // ready only when all four of its choices and the help layout are enabled.
        waitUntil("round " + round, () -> questionView.getText().toString().endsWith(question(game, round).getTitle())
                && shownChoices(game, round).stream().filter(View::isEnabled).count() == 4
                && game.findViewById(R.id.matchActivity_help_Layout).isEnabled());
        // One second of uptime must pass after the round shows, so answers are never tapped sooner
        // than a person could read them.
        long read = SystemClock.uptimeMillis() + 1000;
        waitUntil("the choices read", () -> SystemClock.uptimeMillis() > read);
    }

    /** Answers each of the seven rounds right, as the user sees them (online, the opponent answers too); the app then starts the result. */
    static Intent playSevenRounds(Activity game) {
        TextView questionView = game.findViewById(R.id.matchActivity_question);
        for (int round = 1; round <= 7; round++) {
            // The title is taken before the round so that its end can be detected as the question
            // view no longer ending with it.
            String title = question(game, round).getTitle();
            waitForRound(game, round);
            // Only the enabled view whose text equals the round's answer is tapped.
            for (TextView choice : shownChoices(game, round))
                if (choice.isEnabled() && choice.getText().toString().equals(question(game, round).getAnswer()))
                    tap(choice);
            waitUntil("round " + round + " to end", () -> !questionView.getText().toString().endsWith(title));
        }
        // After the seventh round the next started activity is expected to be the result screen.
        return AppUser.startedActivity(game);
    }

    /** Waits for a dialog of this type that shows this text. */
    static <T extends DialogFragment> T dialogWith(FragmentActivity activity, Class<T> type, String shown) {
        // A one-element array lets the lambda hand back what it found. If several fragments match,
        // the last one in the manager's list wins.
        Object[] found = new Object[1];
        waitUntil(type.getSimpleName() + " " + shown, () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && fragment.getView() != null && text(fragment.getView(), shown) != null)
                    found[0] = fragment;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The search screen the app starts. */
    static SearchUserActivity search(MainActivity main) {
        // This needs the next activity main started to be the search screen; an earlier leftover
        // start would be built instead.
        return Robolectric.buildActivity(SearchUserActivity.class, AppUser.startedActivity(main)).setup().get();
    }

    /** Taps the row (its parent view) that shows the view. */
    static void tapRow(View view) {
        // findViewById also checks the view itself and its descendants, so the walk up through
        // parents stops at the first ancestor that contains R.id.parent. The view must sit inside
        // such a row.
        while (view.findViewById(R.id.parent) == null)
            view = (View) view.getParent();
        tap(view.findViewById(R.id.parent));
    }

    static boolean isShown(View view) {
        // A missing view counts as not shown, so waits can poll views that do not exist yet.
        return view != null && view.isShown();
    }
}
