/*
 * Handles incoming play invites and sends outgoing invite, decline and "is playing" messages.
 * processInviteMessage posts a UserIsPlaying event, then saves invites that are not start-of-play
 * signals and decides how to surface them. When the user is not in a game, server time decides
 * between a dialog for a fresh invite and a system notification for an older one, with a second
 * time source as a fallback. ShowNotification loads the sender avatar in the background, then
 * replaces any cached notification from the same sender before posting the new one.
 */
package ir.pellavo.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ir.pellavo.R;
import ir.pellavo.chat.ChatService;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.UserIsPlaying;
import ir.pellavo.model.CachedNotificationModel;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.model.rest.ServerTime;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.DialogActivity;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteToPlayHelper {

    /**
     * The window is 15 minutes; the first time check compares it in seconds, and the fallback
     * check multiplies it by 1000 to compare in milliseconds.
     */
    private static final int SHOW_DIALOG_DELAY_TIME = 900; //seconds

    public static void processInviteMessage(PushNotificationData data) {
        if (data == null)
            return;

        // A server-side flag can turn off all handling of incoming invites, including the
        // UserIsPlaying event.
        if (AppData.getInstance().disablePlayInvite)
            return;

        // An empty category id stops processing here, because both the event and the saved record
        // parse it as an int.
        if (TextUtils.isEmpty(data.getCategoryId()))
            return;

        EventBus.getDefault().post(new UserIsPlaying(data.getSenderId(), data.getSenderName(), data.getSenderAvatar(), data.getSex(), Integer.parseInt(data.getCategoryId()), data.getSenderGcmId(), data.getSenderUserName(), data.isStartPlaying()));

        // Start-of-play signals only produce the event; they are never stored or shown to the
        // user.
        if (!data.isStartPlaying())
            saveInviteNotificationInDB(data);

    }

    private static void saveInviteNotificationInDB(final PushNotificationData data) {
        // Parsed outside the try block, so a non-numeric id throws to the caller instead of being
        // printed and swallowed.
        int categoryId = Integer.parseInt(data.getCategoryId());
        try {

            // The stored record carries the local receive time (System.currentTimeMillis), not the
            // sender's send time.
            NotificationModel item = NotificationModel.createInviteToPlayNotificationModel(data.getSenderId(), data.getSenderName(), data.getSenderAvatar(), System.currentTimeMillis()
                    , data.getAge(), data.getSex(), 0, categoryId, 2);
            DataBaseManager.getInstance().insertVisitProfile(item);
            final String title = NinjaApp.getAppContext().getString(R.string.invite_to_Play_title, "\"" + data.getSenderName() + "\"");
            Category category = DataBaseManager.getInstance().getCategory(categoryId);
            // An empty Category stands in when the id is not in the local database, so getName()
            // can be called without a null check.
            if (category == null)
                category = new Category();
            final String description = NinjaApp.getAppContext().getString(R.string.invite_to_Play_message_new, "\"" + data.getSenderName() + "\"", "\"" + category.getName() + "\"");

            // Nothing is shown while the user is in a game, but the record is still saved, counts
            // are refreshed and delivery is still acknowledged.
            if (!PreferenceHandler.isInGame(NinjaApp.getAppContext())) {
                // The time request is asynchronous, so the count update and delivery
                // acknowledgement below run without waiting for its result.
                ServiceHelper.getTimeApi().getUnixTime(new Callback<ServerTime>() {
                    @Override
                    public void success(ServerTime time, Response response) {
                        try {
                            // The server timestamp is in seconds and sendTime is in milliseconds,
                            // so sendTime is divided by 1000. Example: server 1,000,500 and
                            // sendTime 1,000,000,000 give 500 seconds, under 900, so a dialog
                            // opens.
                            if ((time.getTimestamp() - (data.getSendTime() / 1000)) < SHOW_DIALOG_DELAY_TIME) {
                                showDialogActivity(title, description, data.getSenderName(), data.getSenderUserName(), data.getSenderLocation(), data.getAge(),
                                        data.getSex(), categoryId, data.getSenderId(), data.getSenderAvatar(), data.getSenderGcmId());
                            } else {
                                // Looked up again here because this callback runs later; it falls
                                // back to an empty Category in the same way.
                                Category category = DataBaseManager.getInstance().getCategory(categoryId);
                                if (category == null)
                                    category = new Category();
                                String d = NinjaApp.getAppContext().getString(R.string.invite_to_Play_message_old, "\"" + data.getSenderName() + "\"",
                                        FontUtils.toPersianNumber(GeneralHelper.getComparedDate(NinjaApp.getAppContext(), data.getSendTime())), "\"" + category.getName() + "\"");
                                // Older invites become a system notification whose text includes
                                // the elapsed time, converted to Persian digits.
                                new ShowNotification(title, d, data.getSenderAvatar(), categoryId, data.getSenderName(), data.getSenderUserName(), data.getSenderId(), data.getSenderGcmId()).execute();
                            }
                        } catch (Exception e) {
                            // Any error while checking time or building the notification falls
                            // back to showing the dialog.
                            e.printStackTrace();
                            try {
                                showDialogActivity(title, description, data.getSenderName(), data.getSenderUserName(), data.getSenderLocation(), data.getAge(),
                                        data.getSex(), categoryId, data.getSenderId(), data.getSenderAvatar(), data.getSenderGcmId());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The fallback time source is compared in milliseconds after subtracting
                        // 21,600,000 ms (six hours) from its timestamp.
                        ServiceHelper.getInstance().getTimeStamp(new Callback<ServerTime>() {
                            @Override
                            public void success(ServerTime time, Response response) {
                                try {
                                    // Example: a timestamp of 30,000,000 minus 21,600,000 minus a
                                    // sendTime of 8,000,000 gives 400,000 ms, under 900,000, so a
                                    // dialog opens.
                                    if ((time.getTimestamp() - (6 * 60 * 60 * 1000) - data.getSendTime()) < (SHOW_DIALOG_DELAY_TIME * 1000)) {
                                        showDialogActivity(title, description, data.getSenderName(), data.getSenderUserName(), data.getSenderLocation(), data.getAge(),
                                                data.getSex(), categoryId, data.getSenderId(), data.getSenderAvatar(), data.getSenderGcmId());
                                    } else {
                                        Category category = DataBaseManager.getInstance().getCategory(categoryId);
                                        if (category == null)
                                            category = new Category();
                                        String d = NinjaApp.getAppContext().getString(R.string.invite_to_Play_message_old, "\"" + data.getSenderName() + "\"",
                                                FontUtils.toPersianNumber(GeneralHelper.getComparedDate(NinjaApp.getAppContext(), data.getSendTime())), "\"" + category.getName() + "\"");
                                        new ShowNotification(title, d, data.getSenderAvatar(), categoryId, data.getSenderName(), data.getSenderUserName(), data.getSenderId(), data.getSenderGcmId()).execute();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        showDialogActivity(title, description, data.getSenderName(), data.getSenderUserName(), data.getSenderLocation(), data.getAge(),
                                                data.getSex(), categoryId, data.getSenderId(), data.getSenderAvatar(), data.getSenderGcmId());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // When both time sources fail, the invite is treated as fresh and
                                // shown as a dialog.
                                try {
                                    showDialogActivity(title, description, data.getSenderName(), data.getSenderUserName(), data.getSenderLocation(), data.getAge(),
                                            data.getSex(), categoryId, data.getSenderId(), data.getSenderAvatar(), data.getSenderGcmId());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }

            // The refresh broadcasts are only sent while the application is up.
            if (NinjaApp.isApplicationUp())
                updateNotificationCount();

            // Sent for every saved invite, whether or not a dialog or notification is shown.
            PushNotificationHelper.sendDelivery(data.getSenderId(), data.getSenderGcmId(), "playInviteDelivery");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends local broadcasts so open screens reload their notification counts. The chat-detail one
     * goes out only while that screen is marked as up, and the main one always goes out.
     */
    private static void updateNotificationCount() {
        // update chat detail
        if (PreferenceHandler.isChatDetailUp(NinjaApp.getAppContext())) {
            Intent intent = new Intent();
            intent.setAction("updateChatDetailNotif");
            LocalBroadcastManager.getInstance(NinjaApp.getAppContext()).sendBroadcast(intent);
        }
        Intent intent = new Intent();
        intent.setAction("updateMainNotif");
        LocalBroadcastManager.getInstance(NinjaApp.getAppContext()).sendBroadcast(intent);
    }

    private static void showDialogActivity(String title, String description, String senderName, String senderUSerName, String senderLocation, int senderAge,
                                           int senderGender, int categoryId, int senderId, String senderAvatar, String senderGCMId) {

        Intent dialogIntent = DialogActivity.createPlayIntent(NinjaApp.getAppContext(), "action_invite_to_play", title, description,
                senderName, senderUSerName, senderLocation, senderAge, senderGender, categoryId, senderId, senderAvatar, senderGCMId, NinjaApp.isApplicationUp());

        // NEW_TASK is required because the activity is started from the application context rather
        // than an activity. SINGLE_TOP reuses a DialogActivity already on top instead of stacking
        // a second one.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NinjaApp.getAppContext().startActivity(dialogIntent);

    }


    /**
     * Convenience overload that sends a regular invite, with isStartPlaying false.
     */
    public static void inviteUserToPlay(int senderId, String senderName, String senderGcmId, String receiverGcmId, String senderUserName
            , String senderPhotoUrt, int senderAge, int senderGender, String senderLocation, int receiverId, int categoryId) {
        inviteUserToPlay(senderId, senderName, senderGcmId, receiverGcmId, senderUserName, senderPhotoUrt, senderAge, senderGender, senderLocation, receiverId, categoryId, false);
    }

    /**
     * Builds the invite payload and sends it through ChatService. The category id travels as a
     * string, which processInviteMessage parses back with Integer.parseInt. Errors are printed and
     * not rethrown.
     */
    public static void inviteUserToPlay(int senderId, String senderName, String senderGcmId, String receiverGcmId, String senderUserName
            , String senderPhotoUrt, int senderAge, int senderGender, String senderLocation, int receiverId, int categoryId, boolean isStartPlaying) {

        try {
            PushNotificationData message = new PushNotificationData();
            message.setAction("action_invite_to_play");
            message.setSenderId(senderId);
            message.setSenderName(senderName);
            message.setSenderUserName(senderUserName);
            message.setAge(senderAge);
            message.setSex(senderGender);
            message.setSenderLocation(senderLocation);
            message.setSenderAvatar(senderPhotoUrt);
            message.setSenderGcmId(senderGcmId);
            message.setReceiverGcmId(receiverGcmId);
            message.setReceiverId(receiverId);
            message.setCategoryId(String.valueOf(categoryId));
            message.setStartPlaying(isStartPlaying);

            ChatService.getInstance().sendPlayInviteMessage(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The caller supplies the action string; the sender id comes from the locally stored profile,
     * and the message goes straight to the receiver's GCM id.
     */
    public static void sendUserDontWantToPlayMessage(int receiverId, String action, String receiverGcmId) {
        Profile profile = DataBaseManager.getInstance().getProfile();
        PushNotificationData message = new PushNotificationData();
        message.setAction(action);
        message.setSenderId(profile.getId());
        message.setReceiverId(receiverId);
        SendMessageHelper.sendMessage(message, receiverGcmId, null);
    }

    /**
     * Builds the same payload as the decline message, with the caller-chosen action, and addresses
     * it to userId.
     */
    public static void sendUserIsPlayingMessage(int userId, String action, String receiverGcmId) {
        Profile profile = DataBaseManager.getInstance().getProfile();
        PushNotificationData message = new PushNotificationData();
        message.setAction(action);
        message.setSenderId(profile.getId());
        message.setReceiverId(userId);
        SendMessageHelper.sendMessage(message, receiverGcmId, null);
    }


    /**
     * Created and executed once per stale invite. The avatar download runs off the main thread,
     * then the notification is posted from onPostExecute.
     */
    private static class ShowNotification extends AsyncTask {
        private Context context = NinjaApp.getAppContext();

        private int categoryId;
        private int friendId;
        private String friendName;
        /**
         * Receives the sender user name from the caller.
         */
        private String friendEmail;
        /**
         * Receives the sender GCM id from the caller.
         */
        private String friendOneSignalId;
        /**
         * Filled by doInBackground; it stays null if loading fails.
         */
        private Bitmap avatar;
        private String title;
        private String description;
        private String avatarLink;


        private ShowNotification(String title, String description, String avatarLink, int categoryId, String friendName, String friendEmail, int friendId, String friendOneSignalId) {
            this.title = title;
            this.description = description;
            this.avatarLink = avatarLink;
            this.categoryId = categoryId;
            this.friendId = friendId;
            this.friendName = friendName;
            this.friendEmail = friendEmail;
            this.friendOneSignalId = friendOneSignalId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // A failure here only loses the large icon; onPostExecute still posts the
                // notification with a null avatar.
                avatar = NotificationHelper.getInstance().getLargeIcon(NinjaApp.getAppContext(), avatarLink);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {

                // The id is random in the range 0 to 999,999 and is stored in the cache so the
                // notification can be dismissed later.
                int localNotificationId = new Random().nextInt(1000000);
                List<CachedNotificationModel> list = CacheHelper.getInstance().getAllCachedNotification(context);
                List<CachedNotificationModel> toSave = new ArrayList<>();
                // remove old notification model
                for (CachedNotificationModel item : list) {
                    // Earlier invite notifications from the same sender are dismissed and left out
                    // of the saved list, so each sender keeps at most one cached invite
                    // notification.
                    if (item.getUserId() == friendId) {
                        NotificationHelper.getInstance().dismissNotification(context, item.getNotificationId(), false);
                    } else {
                        toSave.add(item);
                    }
                }
                CachedNotificationModel item = new CachedNotificationModel();
                item.setCategoryId(categoryId);
                item.setFireTime(System.currentTimeMillis());
                item.setNotificationId(localNotificationId);
                item.setUserName(friendName);
                item.setUserId(friendId);
                item.setUserAvatar(avatarLink);
                item.setOneSignalId(friendOneSignalId);
                // add  notification model
                toSave.add(item);
                // The whole list is written back, replacing the previous cache with the surviving
                // items plus the new one.
                CacheHelper.getInstance().cacheInviteNotification(context, toSave);

                // Uses the same id as the cached item, so a later invite from this sender can find
                // and dismiss this notification.
                NotificationHelper.getInstance().showNotification(context, 2, "action_invite_to_play", friendId, title, description, categoryId, friendOneSignalId, friendEmail,
                        System.currentTimeMillis(), null, avatar, localNotificationId, true);

            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }
}
