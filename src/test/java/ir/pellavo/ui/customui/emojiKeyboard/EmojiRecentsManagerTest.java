/*
 * Robolectric test, run in a plain Application, of the emoji recents list. The list must keep the
 * newest entry first without duplicates and must survive being saved and read back by a new
 * EmojiRecentsManager, which is compared as a List.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiRecentsManagerTest {

    @Test
    public void latestEmojiComesFirstAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        EmojiRecentsManager recents = EmojiRecentsManager.getInstance(app);
        recents.push("\uD83D\uDE00");
        recents.push("\uD83D\uDE02");
        recents.push("\u2764");
        // Pushing the first emoji again moves it to the front rather than adding a copy, so the
        // order becomes first, third, second.
        recents.push("\uD83D\uDE00");
        recents.saveRecents();

        // A new process reads the list back from the preferences.
        assertEquals(Arrays.asList("\uD83D\uDE00", "\u2764", "\uD83D\uDE02"), new EmojiRecentsManager(app));
    }
}
