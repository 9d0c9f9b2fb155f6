package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;

/**
 * Receiver for emojis that should be recorded as recently used.
 */
public interface EmojiRecents {
    /**
     * Adds an emoji to the recents list.
     */
    void addRecentEmoji(Context context, String emoji);
}
