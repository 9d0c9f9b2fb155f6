/*
 * Inflates emojicon_grid and fills its GridView with an EmojiAdapter over the given emoji strings.
 * When no strings are given, it uses the People set from EmojiCode, split on newlines. Each tapped
 * emoji goes first to the listener and then to recents, and either may be null.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import ir.pellavo.R;
import ir.pellavo.util.EmojiCode;

@SuppressWarnings("ALL")
public class EmojiGridView {

    public View rootView;
    EmojiRecents mRecents;
    String[] mData;

    public EmojiGridView(Context context, String[] emojis, EmojiRecents recents, EmojiPopup.OnEmojiconClickedListener listener, boolean useSystemDefault) {

        rootView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.emojicon_grid, null);

        setRecents(recents);

        GridView gridView = (GridView) rootView.findViewById(R.id.Emoji_GridView);

        if (emojis == null) {
            // A null array falls back to the People list, one emoji per line.
            mData = EmojiCode.getPeople().split("\n");
        } else {
            mData = emojis;
        }

        EmojiAdapter mEmojiGridAdapter = new EmojiAdapter(rootView.getContext(), mData, useSystemDefault);
        // The listener is notified before the emoji is added to recents, and each step is skipped
        // when its target is null.
        mEmojiGridAdapter.setEmojiClickListener(emoji -> {
            if (listener != null) {
                listener.onEmojiconClicked(emoji);
            }
            if (mRecents != null) {
                mRecents.addRecentEmoji(rootView.getContext(), emoji);
            }
        });
        gridView.setAdapter(mEmojiGridAdapter);
    }

    private void setRecents(EmojiRecents recents) {
        mRecents = recents;
    }

}
