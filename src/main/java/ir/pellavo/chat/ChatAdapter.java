/*
 * Backs a chat conversation list: it holds the messages in display order, picks a received or sent
 * row layout per message, and binds text, sticker image, delivery state, relative time and avatar
 * into recycled rows. Messages arrive by prepending a batch, appending a batch or a single
 * message, and by in-place update or removal; these changes mark the chat viewed where they apply
 * and then call notifyDataSetChanged. Two maps keyed by message id make the bounce-in and the
 * avatar fade-in play once per message, and two Handlers delay the avatar fades. Adding, removing
 * and resending cast the context to ChatDetailActivity, so the adapter must be built with that
 * activity.
 */
package ir.pellavo.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.ChatModel;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.util.CalendarTool;
import ir.pellavo.util.FontUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {
    /**
     * Chat partner id passed to DataBaseManager.updateChatViewed whenever messages are added, or a
     * received message is updated.
     */
    private int receiverId;
    private Context context;
    private ChatUser otherUser;
    private Typeface emojiSans;
    /**
     * Number of row layouts: getViewTypeCount returns it, and getItemViewType maps any
     * sentOrReceived value at or above it to type 0.
     */
    public static final int MAX_COUNT = 2;
    private Profile profile;
    private DateComparator dateComparator = new DateComparator();
    /**
     * Per message id, true means the row bounces in on its next bind. Only additem stores true,
     * and binding flips it to false, so the animation plays once and not again when the row
     * scrolls back into view.
     */
    private SparseArray<Boolean> animationNeeded = new SparseArray<>();
    /**
     * Per message id, absent or true means the avatar beside that message still has to fade in.
     * The first bind that shows it stores false, and later binds show the avatar at once.
     */
    private SparseArray<Boolean> avatarAnimationNeeded = new SparseArray<>();
    /**
     * 15dp and 5dp converted to pixels once in the constructor and reused as bubble padding for
     * normal-length text.
     */
    private int paddingLeft;
    private int paddingTop;
    /**
     * One handler per side, so cancelling a pending fade for sent avatars leaves a queued
     * received-avatar fade untouched.
     */
    Handler senderHandler = new Handler();
    Handler receiverHandler = new Handler();

    private OnClickListener clickListener;

    private OnClickListener stickerOnClick = new OnClickListener() {
        @Override
        public void onClick(View buy) {
            // The view is made unclickable until the 400 ms post re-enables it, so a quick second
            // tap cannot open the store dialog twice.
            buy.setClickable(false);
            DialogHelper.showStorePackage(context, ((AppCompatActivity) context).getSupportFragmentManager(), context.getString(R.string.buyAvatarsFromStore), 2);
            new Handler().postDelayed(() -> buy.setClickable(true), 400);
        }
    };

    public ChatAdapter(Context context, int receiverId, ChatUser otherUser, OnClickListener clickListener) {
        this.context = context;
        this.receiverId = receiverId;
        this.otherUser = otherUser;
        this.clickListener = clickListener;
        paddingLeft = GeneralHelper.dipToPx(context.getResources(), 15);
        paddingTop = GeneralHelper.dipToPx(context.getResources(), 5);
        // The local profile is read once here, and sent-row avatars use this object for the
        // adapter's lifetime.
        profile = DataBaseManager.getInstance().getProfile();

        // Loaded once from the asset path held in a string resource and shared by the message
        // TextViews of both row kinds.
        emojiSans = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_iransans));

    }

    @Override
    public int getViewTypeCount() {
        return MAX_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row of the same view type, so the branches below set
        // visibility, alpha and text size explicitly instead of relying on the layout's defaults.
        View row = convertView;

        final int type = getItemViewType(position);
        final ChatModel item = items.get(position);


        switch (type) {
            case 0:
                ReciveViewHolder holder;
                // Child views are looked up and cached in a holder only when a row is inflated; a
                // recycled row's holder is read back from its tag.
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.row_chat_recive, parent, false);
                    holder = new ReciveViewHolder();
                    holder.msg = row.findViewById(R.id.chat_textmsg);
                    holder.msg.setTypeface(emojiSans);
                    holder.stickerBackground = row.findViewById(R.id.imgStickerBackground);
                    holder.imgSticker = row.findViewById(R.id.imgSticker);
                    holder.time = row.findViewById(R.id.time);
                    holder.userimage = row.findViewById(R.id.chat_imageview);
                    row.setTag(holder);
                } else {
                    holder = (ReciveViewHolder) row.getTag();

                }

                // For a sticker, the message string is the image source handed to
                // ImageLoaderHelper, and the text view is hidden.
                if (item.isSticker()) {
                    //handle sticker
                    holder.msg.setVisibility(View.GONE);
                    holder.imgSticker.setVisibility(View.VISIBLE);
                    ImageLoaderHelper.load(context, holder.imgSticker.getImageView(), item.getMessage());
                } else {
                    //handle normal message
                    holder.msg.setVisibility(View.VISIBLE);
                    holder.imgSticker.setVisibility(View.GONE);
                    // clearPhoto drops any sticker image left over from the message this recycled
                    // row showed before.
                    holder.imgSticker.clearPhoto();
                    holder.stickerBackground.setVisibility(View.VISIBLE);
                    // two-character messages are shown enlarged, without the bubble background
                    if (item.message.length() == 2) {
                        holder.msg.getBackground().setAlpha(0);
                        holder.msg.setPadding(0, 0, 0, paddingTop);
                        holder.stickerBackground.setVisibility(View.VISIBLE);
                        holder.msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.chatStickerSize));
                    } else {
                        holder.msg.getBackground().setAlpha(255);
                        holder.stickerBackground.setVisibility(View.GONE);
                        holder.msg.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
                        holder.msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.chatTextSize));
                    }
                    holder.msg.setText(item.message);
                }
                // A positive date shows the relative label, with its digits converted by
                // FontUtils.toPersianNumber.
                if (item.date > 0) {
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(FontUtils.toPersianNumber(getComparedDate(item.date)));
                } else {
                    holder.time.setVisibility(View.VISIBLE);
                }

                // The partner avatar appears only beside the last message of a run of received
                // messages: on the final item, or when the next item is not RECEIVED. Otherwise it
                // is INVISIBLE, which keeps its space. For received, received, sent, only the
                // second row shows it.
                if (position == getCount() - 1) {
                    if (otherUser.getAvaterLink() != null) {
                        ImageLoaderHelper.load(context, holder.userimage, otherUser.getAvaterLink(), otherUser.getSex());
                    }

                    // The first time this message shows the avatar, false is stored and the avatar
                    // fades in after a delay; later binds show it immediately.
                    if (avatarAnimationNeeded.get(item.getId()) == null || avatarAnimationNeeded.get(item.getId()).booleanValue()) {
                        avatarAnimationNeeded.put(item.getId(), false);
                        setReceiverFadeInAnim(holder.userimage);
                    } else {
                        holder.userimage.setVisibility(View.VISIBLE);
                    }
                } else {
                    ChatModel nextItem = items.get(position + 1);
                    if (nextItem.sentOrReceived == ChatModel.RECEIVED) {
                        holder.userimage.setVisibility(View.INVISIBLE);
                    } else {
                        if (otherUser.getAvaterLink() != null) {
                            ImageLoaderHelper.load(context, holder.userimage, otherUser.getAvaterLink(), otherUser.getSex());
                        }
                        if (avatarAnimationNeeded.get(item.getId()) == null || avatarAnimationNeeded.get(item.getId()).booleanValue()) {
                            avatarAnimationNeeded.put(item.getId(), false);
                            setReceiverFadeInAnim(holder.userimage);
                        } else {
                            holder.userimage.setVisibility(View.VISIBLE);
                        }
                    }
                }
                holder.userimage.setOnClickListener(clickListener);
                // The null check above guarantees the key exists, so indexOfKey finds the slot
                // that setValueAt clears after the 500 ms bounce starts.
                if (animationNeeded.get(item.getId()) != null && animationNeeded.get(item.getId()).booleanValue() == true) {
                    YoYo.with(Techniques.BounceInUp)
                            .duration(500)
                            .playOn(row);
                    animationNeeded.setValueAt(animationNeeded.indexOfKey(item.getId()), false);
                }
                return row;
            case 1:
                SendViewHolder holder2;
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.row_chat_send, parent, false);
                    holder2 = new SendViewHolder();
                    holder2.msg = row.findViewById(R.id.chat_textmsg);
                    holder2.msg.setTypeface(emojiSans);
                    holder2.time = row.findViewById(R.id.time);
                    holder2.imgSticker = row.findViewById(R.id.imgSticker);
                    holder2.stickerBackground = row.findViewById(R.id.imgStickerBackground);
                    holder2.refreshIcon = row.findViewById(R.id.refreshIcon);
                    holder2.userimage = row.findViewById(R.id.chat_imageview);
                    holder2.clockIcon = row.findViewById(R.id.clockIcon);
                    row.setTag(holder2);
                } else {
                    holder2 = (SendViewHolder) row.getTag();
                }
                // A failed message gets a red failure icon, failure text in place of the time, and
                // an active retry icon. A sending message gets a bubble at alpha 128 of 255 and
                // pending text. Any other state gets a full bubble, a delivered or sent icon in
                // the same green, and the relative time.
                if (item.state == ChatModel.STATE_FAIL) {
                    holder2.clockIcon.setText(context.getString(R.string.icon_custom_failed));
                    holder2.clockIcon.setTextColor(context.getResources().getColor(R.color.palette_red));
                    holder2.refreshIcon.setClickable(true);
                    holder2.refreshIcon.setVisibility(View.VISIBLE);
                    holder2.time.setText(context.getString(R.string.fail_chat_message));
                    // The resend handler is installed again on each bind, because a recycled row
                    // may now hold a different message.
                    enableRefresh(holder2.refreshIcon, holder2.msg, item);
                    holder2.msg.getBackground().setAlpha(255);

                } else if (item.state == ChatModel.STATE_SENDING) {
                    holder2.refreshIcon.setVisibility(View.INVISIBLE);
                    holder2.refreshIcon.setClickable(false);
                    holder2.msg.getBackground().setAlpha(128);
                    holder2.time.setText(context.getString(R.string.pending_chat_message));
                    holder2.clockIcon.setText(context.getString(R.string.icon_custom_clock));
                    holder2.clockIcon.setTextColor(context.getResources().getColor(R.color.gray110));

                } else {
                    holder2.refreshIcon.setVisibility(View.INVISIBLE);
                    holder2.refreshIcon.setClickable(false);
                    holder2.msg.getBackground().setAlpha(255);
                    if (item.state == ChatModel.STATE_MESSAGE_DELIVERD) {
                        holder2.clockIcon.setText(context.getString(R.string.icon_custom_delivered));
                        holder2.clockIcon.setTextColor(context.getResources().getColor(R.color.app_green4));

                    } else {
                        holder2.clockIcon.setText(context.getString(R.string.icon_custom_send));
                        holder2.clockIcon.setTextColor(context.getResources().getColor(R.color.app_green4));

                    }

                    if (item.date > 0) {
                        holder2.time.setVisibility(View.VISIBLE);
                        holder2.time.setText(FontUtils.toPersianNumber(getComparedDate(item.date)));
                    } else {
                        holder2.time.setVisibility(View.INVISIBLE);
                    }

                }

                // The same run rule as received rows, using the local profile's avatar: it is
                // shown only beside the last of consecutive sent messages.
                if (position == getCount() - 1) {
                    ImageLoaderHelper.load(context, holder2.userimage, profile.avatarLink, profile.getSex());
                    if (avatarAnimationNeeded.get(item.getId()) == null || avatarAnimationNeeded.get(item.getId()).booleanValue()) {
                        avatarAnimationNeeded.put(item.getId(), false);
                        setSenderFadeInAnim(holder2.userimage);
                    } else {
                        holder2.userimage.setVisibility(View.VISIBLE);
                    }
                } else {
                    ChatModel nextItem = items.get(position + 1);
                    if (nextItem.sentOrReceived == ChatModel.SENT) {
                        holder2.userimage.setVisibility(View.INVISIBLE);
                    } else {
                        ImageLoaderHelper.load(context, holder2.userimage, profile.avatarLink, profile.getSex());
                        if (avatarAnimationNeeded.get(item.getId()) == null || avatarAnimationNeeded.get(item.getId()).booleanValue()) {
                            avatarAnimationNeeded.put(item.getId(), false);
                            setSenderFadeInAnim(holder2.userimage);
                        } else {
                            holder2.userimage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The previous image is cleared before the new sticker loads from the message
                // string.
                if (item.isSticker()) {
                    //handle sticker
                    holder2.msg.setVisibility(View.GONE);
                    holder2.imgSticker.setVisibility(View.VISIBLE);
                    holder2.stickerBackground.setVisibility(View.GONE);
                    holder2.imgSticker.clearPhoto();
                    ImageLoaderHelper.load(context, holder2.imgSticker.getImageView(), item.getMessage());
                } else {
                    holder2.imgSticker.setVisibility(View.GONE);
                    holder2.msg.setVisibility(View.VISIBLE);
                    // Two-character messages get the sticker text size and a transparent bubble,
                    // as on received rows.
                    if (item.getMessage().length() == 2) {
                        holder2.msg.getBackground().setAlpha(0);
                        holder2.stickerBackground.setVisibility(View.VISIBLE);
                        holder2.msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.chatStickerSize));
                    } else {
                        holder2.msg.getBackground().setAlpha(255);
                        holder2.stickerBackground.setVisibility(View.GONE);
                        holder2.msg.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
                        holder2.msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.chatTextSize));
                    }
                    holder2.msg.setText(item.getMessage());
                }
                // Here the flag is cleared with put before the animation starts, which has the
                // same effect as the setValueAt call on received rows.
                if (animationNeeded.get(item.getId()) != null && animationNeeded.get(item.getId()).booleanValue() == true) {
                    animationNeeded.put(item.getId(), false);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(500)
                            .playOn(row);
                }
                return row;

            // View types other than 0 and 1 land here: a recycled row is returned as it is,
            // otherwise an empty View.
            default:
                if (row != null) {
                    return row;
                }
                return new View(context);
        }
    }

    /**
     * Orders messages by date, earlier first: it returns -1 when lhs is older and 1 otherwise,
     * including when the dates are equal.
     */
    public class DateComparator implements Comparator<ChatModel> {

        @Override
        public int compare(ChatModel lhs, ChatModel rhs) {
            if (lhs.date < rhs.date) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    }

    /**
     * Appends a batch after the current last row, marks the chat viewed and refreshes; unlike
     * additem, it sets no bounce flags.
     */
    public void addNewMessages(List<ChatModel> newList) {
        items.addAll(newList);
        DataBaseManager.getInstance().updateChatViewed(receiverId);
        notifyDataSetChanged();
    }

    /**
     * Views of a sent row, cached in the row tag so findViewById runs only when a row is inflated.
     */
    class SendViewHolder {
        TextView time;
        TextView msg;
        TextView refreshIcon;
        PicHolder imgSticker;
        TextView stickerBackground;
        TextView clockIcon;
        PicHolder userimage;
    }

    class ReciveViewHolder {
        TextView time;
        TextView msg;
        PicHolder userimage;
        PicHolder imgSticker;
        TextView stickerBackground;
    }

    /**
     * Index 0 is the top row and each getView position indexes straight into this list; additems
     * inserts at the front, and the other add methods append.
     */
    private List<ChatModel> items = new ArrayList<>();

    /**
     * Inserts the batch at index 0 in the batch's own order, above all current rows, then marks
     * the chat viewed and refreshes.
     */
    public void additems(List<ChatModel> list) {
        items.addAll(0, list);
        DataBaseManager.getInstance().updateChatViewed(receiverId);
        notifyDataSetChanged();
    }

    /**
     * Empties the list only: it neither refreshes the view nor resets the animation flags, whereas
     * clearArrays resets both maps too.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Appends one message and flags it to bounce in on its first bind, hiding the activity's
     * receiver avatar first if it is visible. A context that is not a ChatDetailActivity makes the
     * cast throw ClassCastException here.
     */
    public synchronized void additem(ChatModel item) {
        if (((ChatDetailActivity) context).getReceiverAvatarVisibilityState() == View.VISIBLE) {
            ((ChatDetailActivity) context).hideReceiverAvatar();
        }

        items.add(item);
        animationNeeded.put(item.getId(), true);
        DataBaseManager.getInstance().updateChatViewed(receiverId);
        notifyDataSetChanged();
    }

    /**
     * Removes the element equal to item by ChatModel.equals and refreshes. When the list becomes
     * empty, the activity shows its receiver avatar again. Any exception, including a failed cast
     * of the context, is caught and printed.
     */
    public synchronized void removeItem(ChatModel item) {
        try {
            if (items.contains(item)) {
                int index = items.indexOf(item);
                items.remove(index);
                notifyDataSetChanged();

                if (items == null || items.size() == 0) {
                    ((ChatDetailActivity) context).showReceiverAvatar();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts item at the same index as the equal element it replaces, so the row keeps its place.
     * Only a received message marks the chat viewed, and nothing happens if no equal element
     * exists.
     */
    public synchronized void updateItem(ChatModel item) {
        try {
            if (items.contains(item)) {
                int index = items.indexOf(item);
                items.remove(index);
                items.add(index, item);
                if (item.getSentOrReceived() == ChatModel.RECEIVED) {
                    DataBaseManager.getInstance().updateChatViewed(receiverId);
                }
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A long argument selects this timestamp search, while an int argument selects the
     * position-based getItem below. Returns the first message with exactly this date, or null.
     */
    public ChatModel getItem(long date) {
        for (ChatModel item : items) {
            if (item.date == date) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it reach the screen only
     * after notifyDataSetChanged.
     */
    public List<ChatModel> get_list() {
        return items;
    }

    /**
     * Shows the retry icon of a failed message; tapping it marks the message pending and sends it again.
     */
    public void enableRefresh(View refreshIcon, View normalBox, ChatModel item) {

        // Any leftover animation is cleared and full alpha restored, since a RotateOut played on
        // this recycled icon earlier may have left it faded or turned.
        refreshIcon.setAnimation(null);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.setAlpha(1);
        refreshIcon.setOnClickListener(view -> {
            // Disabled at once so taps during the animation cannot resend the message a second
            // time.
            refreshIcon.setClickable(false);
            normalBox.getBackground().setAlpha(128);
            // The pivot is set to the icon's centre so RotateOut spins it in place.
            refreshIcon.setPivotX(refreshIcon.getWidth() / 2);
            refreshIcon.setPivotY(refreshIcon.getHeight() / 2);
            YoYo.with(Techniques.RotateOut)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The stored state becomes STATE_SENDING and the activity resends as
                            // soon as the animation starts, not when it ends.
                            DataBaseManager.getInstance().updateChatState(item.getId(), ChatModel.STATE_SENDING);
                            ((ChatDetailActivity) context).sendChat(item);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            refreshIcon.setVisibility(View.INVISIBLE);
                            // The refresh rebinds the row from the item's current state.
                            notifyDataSetChanged();
                        }
                    })
                    .playOn(refreshIcon);
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // sentOrReceived doubles as the view type: values below MAX_COUNT are used directly, and
        // larger ones render as type 0, so 5 gives 0.
        int type = items.get(position).sentOrReceived;
        if (type < MAX_COUNT) {
            return type;
        }
        {
            return 0;
        }
    }

    @Override
    public ChatModel getItem(int position) {
        return items.get(position);
    }

    /**
     * Linear search by message id; returns the first match, or null.
     */
    public ChatModel getItemById(int id) {
        for (ChatModel item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are message ids, so an id stays with its message when rows are inserted above
        // it.
        return getItem(position).getId();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Cancels any fade still pending on this handler, then after 600 ms fades the view in over 500
     * ms, making it VISIBLE as the animation starts. If several sent rows bind within 600 ms, only
     * the last one posted fades.
     */
    private void setSenderFadeInAnim(View animatedView) {
        senderHandler.removeCallbacksAndMessages(null);
        senderHandler.postDelayed(() -> YoYo.with(Techniques.FadeIn)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animatedView.setVisibility(View.VISIBLE);
                    }
                })
                .duration(500)
                .playOn(animatedView), 600);
    }

    /**
     * Works like setSenderFadeInAnim, but on the received-side handler.
     */
    private void setReceiverFadeInAnim(View animatedView) {
        receiverHandler.removeCallbacksAndMessages(null);
        receiverHandler.postDelayed(() -> YoYo.with(Techniques.FadeIn)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animatedView.setVisibility(View.VISIBLE);
                    }
                })
                .duration(500)
                .playOn(animatedView), 600);
    }

    /**
     * Resets the items and both animation-flag maps without refreshing the view; exceptions are
     * caught and printed.
     */
    public void clearArrays() {
        try {
            if (animationNeeded != null) {
                animationNeeded.clear();
            }
            if (avatarAnimationNeeded != null) {
                avatarAnimationNeeded.clear();
            }
            if (items != null) {
                items.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a label from the whole seconds elapsed. Under 60 s, including a future timestamp with
     * negative difference, gives right_now. Under 3600 s gives minutes (150 s gives 2); under
     * 86400 s gives hours (7300 s gives 2); under 172800 s gives yesterday plus hh:mm. Strictly
     * between 259200 and 345600 s gives a day count, always 3, plus hh:mm. Any other age,
     * including 172800 to 259200 s, gets the full date.
     */
    private String getComparedDate(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        String newDate;

        long secondDiff = diff / 1000;
        if (secondDiff < 60) {
            newDate = context.getString(R.string.right_now);
        } else if (secondDiff < 3600) {
            newDate = context.getString(R.string.some_minutes_ago, String.valueOf(secondDiff / 60));
        } else if (secondDiff < 86400) {
            newDate = context.getString(R.string.some_hours_ago, String.valueOf(secondDiff / 3600));
        } else if (secondDiff < 172800) {
            newDate = context.getString(R.string.yesterday) + " " + getTimeString(timestamp);
        } else if (secondDiff < 345600 && secondDiff > 259200) {
            newDate = context.getString(R.string.some_days_ago, String.valueOf(diff / (24 * 60 * 60 * 1000))) + " " + getTimeString(timestamp);
        } else {
            newDate = getDateString(timestamp);
        }
        return newDate;
    }

    /*
      Iranian date followed by the hh:mm time
     */
    private String getDateString(long timestamp) {
        Date date = new Date(timestamp);
        // The zone is fixed at GMT+3:30 whatever the device zone, and hh is the 12-hour clock with
        // no AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+3:30"));
        String formattedDate = sdf.format(date);
        // Fixed offsets of the yyyy-MM-dd hh:mm pattern: year at 0 to 3, month at 5 to 6, day at 8
        // to 9, time from 11 on.
        String timeStamp = formattedDate.substring(11);
        int year = Integer.valueOf(formattedDate.substring(0, 4));
        int month = Integer.valueOf(formattedDate.substring(5, 7));
        int day = Integer.valueOf(formattedDate.substring(8, 10));
        // The Gregorian year, month and day in that zone are handed to CalendarTool, whose
        // getIranianDate supplies the date part.
        CalendarTool cal = new CalendarTool(year, month, day);
        String iranianCalendar = cal.getIranianDate();

        return iranianCalendar + " " + timeStamp;

    }

    /*
     return time as hh:mm format
      */
    private String getTimeString(long timestamp) {
        Date date = new Date(timestamp);
        // Same pattern and fixed zone as getDateString; only the characters from index 11, the
        // hh:mm part, are kept.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+3:30"));
        String formattedDate = sdf.format(date);
        return formattedDate.substring(11);
    }

    /**
     * Replaces the partner and rebinds, so received rows load the new avatar link and sex.
     */
    public void setOtherUser(ChatUser otherUser) {
        this.otherUser = otherUser;
        notifyDataSetChanged();
    }

}
