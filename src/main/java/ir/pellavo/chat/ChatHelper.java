/*
 * Turns one incoming chat message into stored data and user-facing signals. processReceivedChat
 * first makes sure the sender exists as a ChatUser. If the sender is unknown, it inserts a
 * placeholder and fetches the profile from the server before going on. handleChat then stores the
 * message and either hands it to the registered chatListener or marks it as not yet delivered. It
 * then raises a system notification when the app is not up, or sends local broadcasts when it is.
 * Every handled message ends by refreshing the launcher badge. The static chatListener is the only
 * state kept between calls.
 */
package ir.pellavo.chat;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.UpdateFriendNotification;
import ir.pellavo.helper.NotificationHelper;
import ir.pellavo.model.db.ChatModel;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.websocket.WsChat;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.PreferenceHandler;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatHelper {
    /**
     * Intent extra keys and local broadcast actions. handleChat puts SENDER_ID, SENDER_NAME,
     * SENDED_MESSAGE and SENDED_GCM_ID on the SHOW_MESSAGE_BANNER_ACTION broadcast; the other
     * actions carry no extras here.
     */
    public static final String SENDER_ID = "senderId";
    public static final String SENDER_NAME = "senderName";
    public static final String SENDER_SEX = "sex";
    public static final String SENDER_AVATAR_LINK = "avatarLink";
    public static final String ACTION = "action";
    public static final String SENDED_MESSAGE = "msg";
    public static final String SENDED_GCM_ID = "gcid";
    public static final String SHOW_MESSAGE_BANNER_ACTION = "showMsgBannerAction";
    public static final String UPDATE_MESSAGE_LIST_ACTION = "updateMessageList";
    public static final String UPDATE_MAIN_NOTIF_ACTION = "updateMainNotif";
    public static final String SENDED_STICKER_ID = "sId";
    public static final String UPDATE_CHAT_DETAIL_NOTIF_ACTION = "updateChatDetailNotif";
    /**
     * Every chat notification from ShowNotification uses this one id, whether it covers a single
     * sender or several.
     */
    public final static int CHAT_NOTIFICATION_ID = 1394;

    /**
     * Static, so it stays set until setChatListener is called again; handleChat uses it only when
     * it is non-null and the sender matches PreferenceHandler.getSenderId.
     */
    private static ChatDetailActivity.MessageReceivedListener chatListener;

    /**
     * Resolves the sender and then calls handleChat. For a known sender this happens at once; for
     * an unknown one it happens only after the profile request finishes, whether that request
     * succeeds or fails.
     */
    public static void processReceivedChat(final Context context, final WsChat chat, final int senderId) {
        // One-element arrays let the anonymous Callback below overwrite these values, since
        // captured locals must be effectively final.
        final String[] gcid = {""};
        final String[] avaterUrl = {""};
        ChatUser user = DataBaseManager.getInstance().getChatUser(senderId);
        if (user != null) {
            gcid[0] = user.getGCMId();
            avaterUrl[0] = user.getAvaterLink();
            DataBaseManager.getInstance().updateChatUser(user);
        }
        // A stored row whose userId is 0 counts as unknown, the same as no row, so the profile is
        // fetched again.
        if (user == null || user.getUserId() == 0) {
            // Placeholder with only the id and the name carried in the chat. It is inserted now so
            // the sender has a row even if the server lookup fails.
            final ChatUser chatUser = new ChatUser(senderId, chat.getSenderName(), "", false, 0);
            DataBaseManager.getInstance().insertChatUser(chatUser);

            // Asynchronous: the message is not stored until one of the two callbacks runs.
            ServiceHelper.getInstance().getChatUserInfo(DataBaseManager.getInstance().getProfile().getToken(), senderId, new Callback<UserSerializer>() {
                @Override
                public void success(UserSerializer serializer, Response response) {
                    // Fills the placeholder from the server profile, then also puts the GCM id and
                    // avatar link into the arrays so handleChat gets the fresh values.
                    chatUser.setUserName(serializer.getUsername());
                    chatUser.setName(serializer.getDisplayName());
                    chatUser.setSex(serializer.getSex());
                    chatUser.setGCMId(serializer.getGCMId());
                    gcid[0] = serializer.getGCMId();
                    avaterUrl[0] = serializer.getAvatarLink();
                    chatUser.setIsBlocked(serializer.userIsBlockedByMe());

                    DataBaseManager.getInstance().updateChatUser(chatUser);
                    try {
                        handleChat(context, senderId, chat, gcid[0], avaterUrl[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The message is still handled, with the values read above: empty strings for
                    // a brand-new sender.
                    Log.d("ChatHelper", "userid " + senderId + " not found in server");
                    try {
                        handleChat(context, senderId, chat, gcid[0], avaterUrl[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            handleChat(context, senderId, chat, gcid[0], avaterUrl[0]);
        }
    }

    /**
     * Stores the message, then picks one path by two checks: whether a listener is registered for
     * this sender, and whether the app is up.
     */
    private static void handleChat(Context context, int senderId, WsChat chat, String senderGCMId, String senderAvatarUrl) {
        // A null chat stores nothing and also skips the badge refresh at the end.
        if (chat == null)
            return;
        // The message goes to the listener only when one is registered and the sender equals the
        // id saved in PreferenceHandler; it is stored first, so the listener can read it back.
        if (chatListener != null && PreferenceHandler.getSenderId(context) == senderId) {
            ChatModel receiveChat = ChatModel.createReceivedChat(senderId, chat.getId(), chat.getMessage(), System.currentTimeMillis());
            DataBaseManager.getInstance().insertChatModel(receiveChat);
            chatListener.onMessageReceived(chat, senderId);
        } else {
            ChatModel receiveChat = ChatModel.createReceivedChat(senderId, chat.getId(), chat.getMessage(), System.currentTimeMillis());
            // Otherwise it is stored with STATE_MESSAGE_DELIVERY_NOT_SENT instead of being passed
            // on.
            receiveChat.setState(ChatModel.STATE_MESSAGE_DELIVERY_NOT_SENT);
            DataBaseManager.getInstance().insertChatModel(receiveChat);
        }

        // With the app not up, the notification is built on a background task because the avatar
        // bitmap must be loaded first.
        if (!NinjaApp.isApplicationUp()) {
            new ShowNotification(senderAvatarUrl).execute();
        } else {
            // With the app up, nothing is broadcast when the sender equals the saved sender id.
            if (PreferenceHandler.getSenderId(context) != senderId) {
                Intent intent = new Intent();
                intent.setAction(ChatHelper.SHOW_MESSAGE_BANNER_ACTION);
                intent.putExtra(ChatHelper.SENDER_ID, senderId);
                intent.putExtra(ChatHelper.SENDER_NAME, chat.getSenderName());
                intent.putExtra(ChatHelper.SENDED_MESSAGE, chat.getMessage());
                intent.putExtra(ChatHelper.SENDED_GCM_ID, senderGCMId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // The list and detail refreshes are sent only to screens that PreferenceHandler
                // reports as up; the main notification update is always sent.
                if (PreferenceHandler.isChatListUp(context)) {
                    Intent intent2 = new Intent();
                    intent2.setAction(ChatHelper.UPDATE_MESSAGE_LIST_ACTION);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                }
                if (PreferenceHandler.isChatDetailUp(context)) {
                    Intent intent2 = new Intent();
                    intent2.setAction(ChatHelper.UPDATE_CHAT_DETAIL_NOTIF_ACTION);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                }
                Intent intent3 = new Intent();
                intent3.setAction(ChatHelper.UPDATE_MAIN_NOTIF_ACTION);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent3);

            }
        }

        // Runs on every non-null chat, whichever path was taken above.
        updateBadgerNotifCountIcon();
    }

    /**
     * Reads the badge count from the database, shows it on the launcher icon and posts
     * UpdateFriendNotification. Any exception is printed and ignored, so a launcher without badge
     * support does not break message handling.
     */
    public static void updateBadgerNotifCountIcon() {
        try {
            int count = DataBaseManager.getInstance().getBadgeCount();
            ShortcutBadger.with(NinjaApp.getAppContext()).count(count);
            EventBus.getDefault().post(new UpdateFriendNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pass null to stop direct delivery; later messages are then stored with the not-sent state.
     */
    public static void setChatListener(ChatDetailActivity.MessageReceivedListener chatListener) {
        ChatHelper.chatListener = chatListener;
    }

    /**
     * Loads the avatar off the main thread, then builds a notification that sums up all unread
     * chats in the database, not only the message that triggered it.
     */
    private static class ShowNotification extends AsyncTask {
        private String avatarUrl;
        private Bitmap avatar;

        private ShowNotification(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            if (!TextUtils.isEmpty(avatarUrl)) {
                avatar = NotificationHelper.getInstance().getLargeIcon(NinjaApp.getAppContext(), avatarUrl);
            } else {
                avatar = BitmapFactory.decodeResource(NinjaApp.getAppContext().getResources(), R.mipmap.ic_launcher);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {

                // Each row holds a sender id and that sender's unread count, both as strings. With
                // no rows, neither branch runs and nothing is shown.
                List<String[]> groupedUsers = DataBaseManager.getInstance().getUnreadChatsCountGroupByUser();
                String title = NinjaApp.getAppContext().getString(R.string.boom_fa);
                // Only one sender has unread messages: the title or body names that sender.
                if (groupedUsers.size() == 1) {
                    int senderID = Integer.valueOf(groupedUsers.get(0)[0]);
                    String count = FontUtils.toPersianNumber(groupedUsers.get(0)[1]);
                    ChatUser user = DataBaseManager.getInstance().getChatUser(senderID);
                    String body = "";
                    // For exactly one message, the body is the last stored message, or the sticker
                    // label if that message is a sticker.
                    if (Integer.parseInt(count) == 1) {
                        title = NinjaApp.getAppContext().getString(R.string.one_new_messages_from_one_person_title,
                                user.getName());
                        ChatModel chat = DataBaseManager.getInstance().getLastChatModel(user.getUserId());
                        if (chat.isSticker()) {
                            body = NinjaApp.getAppContext().getString(R.string.sticker);
                        } else {
                            body = chat.getMessage();
                        }
                    } else {
                        // Several messages from one sender: generic title, and a body with the
                        // converted count and the sender name.
                        title = NinjaApp.getAppContext().getString(R.string.boom_fa);
                        body = NinjaApp.getAppContext().getString(R.string.new_messages1,
                                count, user.getName());
                    }
                    NotificationHelper.getInstance().showNotification(NinjaApp.getAppContext(), NotificationHelper.BIG_TEXT_TYPE, null,
                            user.getUserId(), title, body, null, null,
                            avatar, CHAT_NOTIFICATION_ID, "");
                } else if (groupedUsers.size() > 1) {
                    // Rows like [5, "2"] and [9, "3"] give two inbox lines, count 5 and a body
                    // built from "5" and "2" (two senders).
                    int count = 0;
                    Notification.InboxStyle inboxStyle = null;
                    // InboxStyle needs API 16. Below it, inboxStyle stays null and count stays 0,
                    // so the body shows a total of 0.
                    if (Build.VERSION.SDK_INT >= 16) {
                        inboxStyle = new Notification.InboxStyle();
                        for (String[] user : groupedUsers) {
                            int uid = Integer.valueOf(user[0]);
                            ChatUser chatUser = DataBaseManager.getInstance().getChatUser(uid);
                            String name = chatUser.getName();
                            int cnt = Integer.valueOf(user[1]);
                            inboxStyle.addLine(NinjaApp.getAppContext().getString(R.string.new_messages_big_text,
                                    FontUtils.toPersianNumber(String.valueOf(cnt)), name));
                            count += cnt;
                        }
                    }
                    String body = NinjaApp.getAppContext().getString(R.string.new_messages2, String.valueOf(count),
                            String.valueOf(groupedUsers.size()));
                    NotificationHelper.getInstance().showNotification(NinjaApp.getAppContext(), NotificationHelper.INBOX_TYPE,
                            null, 0, title,
                            body, null, inboxStyle,
                            avatar, CHAT_NOTIFICATION_ID, "");
                }
            } catch (Exception e) {
                // Any exception while building the notification means none is shown.
                e.printStackTrace();
            }
        }
    }
}
