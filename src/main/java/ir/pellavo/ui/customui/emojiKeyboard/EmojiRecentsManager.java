/*
 * Keeps the recent emojis as one list for the whole process, backed by a single preferences string
 * joined with "~". The constructor splits that string into the list, push moves an emoji to the
 * front, and saveRecents joins the list and writes it back. Changes made by push stay in memory
 * only until saveRecents runs.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The recently used emojis, latest first, each once. The recents grid shows this list itself.
 * It is read from the preferences when first asked for and written back by saveRecents.
 */
public class EmojiRecentsManager extends ArrayList<String> {

    private static final String PREFERENCE_NAME = "emoji";
    private static final String PREF_RECENTS = "recent_emojis";
    private static final String SEPARATOR = "~";

    private static EmojiRecentsManager instance;
    private final transient Context context;

    /**
     * Synchronized, so two threads cannot each build an instance; the first caller's context sets
     * up the list, and later contexts are ignored.
     */
    public static synchronized EmojiRecentsManager getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiRecentsManager(context);
        }
        return instance;
    }

    EmojiRecentsManager(Context context) {
        // Keeps the application context, so the single instance does not hold an activity.
        this.context = context.getApplicationContext();
        String saved = getPreferences().getString(PREF_RECENTS, "");
        if (!TextUtils.isEmpty(saved)) {
            // Split on the separator; the order in the string is the list order, latest first.
            for (String emoji : saved.split(SEPARATOR)) {
                add(emoji);
            }
        }
    }

    /**
     * Moves the emoji to the front, or puts it there if it was not in the list.
     */
    public void push(String emoji) {
        // Removing first keeps each pushed emoji once, and pushing the front emoji again leaves
        // the list as it was.
        remove(emoji);
        add(0, emoji);
    }

    public void saveRecents() {
        // apply writes in the background; an empty list stores an empty string, which the
        // constructor skips.
        getPreferences().edit().putString(PREF_RECENTS, TextUtils.join(SEPARATOR, this)).apply();
    }

    /**
     * The page of the emoji keyboard that shows the recents: EmojiPopup puts it first.
     */
    public int getRecentPage() {
        return 0;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
