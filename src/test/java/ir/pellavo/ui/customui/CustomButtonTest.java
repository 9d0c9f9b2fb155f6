/*
 * Robolectric test of the empty friend list. After logging in and opening the friend list, it
 * waits for the no-data page and checks that its button shows only the find-friend text and that
 * the second button is GONE. It then clicks the button and waits until the content frame holds a
 * SearchingForFriendsFragment. The helper shownTexts collects the text of every visible TextView
 * under a view, so the first assertion fails if any other visible label or glyph sits inside the
 * button.
 */
package ir.pellavo.ui.customui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ir.pellavo.R;
import ir.pellavo.core.TestSteps;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.fragment.SearchingForFriendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomButtonTest {

    @Test
    public void playerWithNoFriendsIsOfferedAButtonToFindOne() {
        TestSteps.logIn("989120000300");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFriendListFragment();
        // The condition looks the page up again on each check, because it may not exist yet when
        // showFriendListFragment returns; the cast below is made only once it exists and is
        // VISIBLE.
        TestSteps.waitUntil("the empty friend list page is shown", () -> main.findViewById(R.id.noDataPage) != null
                && main.findViewById(R.id.noDataPage).getVisibility() == View.VISIBLE);
        NoDataPage page = main.findViewById(R.id.noDataPage);

        // One button, its text and no icon glyph.
        assertEquals(Arrays.asList(main.getString(R.string.find_friend)), shownTexts(page.getButton()));
        // The check is for GONE exactly, so a second button left INVISIBLE fails too.
        assertEquals(View.GONE, page.findViewById(R.id.customNoDataPage_second_button).getVisibility());

        page.getButton().performClick();
        // The click is judged through the fragment manager: whatever fragment sits in
        // content_frame must become a SearchingForFriendsFragment.
        TestSteps.waitUntil("the search screen is shown", () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return shown instanceof SearchingForFriendsFragment;
        });
        // Any visibility but VISIBLE passes, INVISIBLE as well as GONE.
        assertTrue(page.getVisibility() != View.VISIBLE);
    }

    /**
     * Walks the tree depth first, taking a parent's text before its children's. A view that is not
     * VISIBLE drops its whole subtree, visible children included. For example, a visible layout
     * holding a visible label "Find" and a GONE glyph label gives ["Find"].
     */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
