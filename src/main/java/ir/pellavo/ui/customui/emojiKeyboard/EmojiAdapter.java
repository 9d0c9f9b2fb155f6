/*
 * An ArrayAdapter of emoji strings for the emoji grid. Each cell is inflated from emojicon_item
 * and reused through a ViewHolder kept in the view's tag. Tapping a cell may set a chat flag,
 * plays a click animation and passes the emoji to emojiClickListener.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.util.AnimationHelper;

import java.util.List;

@SuppressWarnings("ALL")
class EmojiAdapter extends ArrayAdapter<String> {
    EmojiPopup.OnEmojiconClickedListener emojiClickListener;

    public EmojiAdapter(Context context, List<String> data, boolean useSystemDefault) {
        super(context, R.layout.emojicon_item, data);
    }

    public EmojiAdapter(Context context, String[] data, boolean useSystemDefault) {
        super(context, R.layout.emojicon_item, data);
    }

    public void setEmojiClickListener(EmojiPopup.OnEmojiconClickedListener emojiClickListener) {
        this.emojiClickListener = emojiClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmojiAdapter.ViewHolder holder;
        // A new cell is built only when there is no recycled view; otherwise the stored holder is
        // reused.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.emojicon_item, null);
            holder = new EmojiAdapter.ViewHolder();
            holder.icon = (TextView) convertView.findViewById(R.id.emojicon_icon);
            convertView.setTag(holder);
        } else {
            holder = (EmojiAdapter.ViewHolder) convertView.getTag();
        }
        holder.icon.setText(getItem(position));
        // The listener is reattached on every bind, so a recycled cell reports the emoji at its
        // current position.
        holder.icon.setOnClickListener(v -> {
            // An emoji tapped into an empty chat input sets ChatDetailActivity.isSticker.
            if (ChatDetailActivity.chatInput.getText().toString().length() == 0) {
                ChatDetailActivity.isSticker = true;
            }
            AnimationHelper.clickAnimation(v, null);
            // emojiClickListener must be set before any tap, or this call throws.
            emojiClickListener.onEmojiconClicked(getItem(position));
        });

        return convertView;
    }

    class ViewHolder {
        TextView icon;
    }

}
