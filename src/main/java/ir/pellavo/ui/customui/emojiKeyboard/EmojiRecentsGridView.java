/*
 * Shows recently used emoji as the first emoji page. It reuses the layout built by EmojiGridView
 * but binds that grid to a new EmojiAdapter backed by the EmojiRecentsManager singleton. Taps are
 * forwarded to the given click listener. addRecentEmoji pushes an emoji into the manager and
 * refreshes the grid.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;
import android.widget.GridView;

import ir.pellavo.R;

public class EmojiRecentsGridView  extends EmojiGridView implements EmojiRecents {

    EmojiAdapter mAdapter;
    private boolean mUseSystemDefault = false;

    public EmojiRecentsGridView(Context context, String[] emojis, EmojiRecents recents, EmojiPopup.OnEmojiconClickedListener listener, boolean mUseSystemDefault) {
        super(context, emojis, recents, listener, mUseSystemDefault);
        this.mUseSystemDefault = mUseSystemDefault;
        // rootView has already been inflated by the superclass constructor, so its context is used
        // here.
        final EmojiRecentsManager emojis2 = EmojiRecentsManager.getInstance(rootView.getContext());
        mAdapter = new EmojiAdapter(rootView.getContext(), emojis2, mUseSystemDefault);
        mAdapter.setEmojiClickListener(emojiString -> {
            if (listener != null) {
                listener.onEmojiconClicked(emojiString);
            }
        });
        GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);
        gridView.setAdapter(mAdapter);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void addRecentEmoji(Context context, String emoji) {
        EmojiRecentsManager recents = EmojiRecentsManager.getInstance(context);
        // The adapter reads the manager directly, so pushing and then notifying is enough to show
        // the new emoji.
        recents.push(emoji);
        // notify dataset changed
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
