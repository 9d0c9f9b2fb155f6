/*
 * Handles the broadcasts fired by the alarms CallbackAlarm schedules, picking a branch from the
 * string stored under the CallbackAlarm.ACTION_ALARM extra, not from the intent action. The
 * reminder, energy and sign-up branches build a notification at once through NotificationHelper,
 * gated by the daily-notification preference or by whether the stored profile is a guest. The
 * check branch walks the cached invite notifications, re-posts the older ones through the
 * ShowNotification task, which fetches the avatar in the background and posts when done, and
 * writes back only entries younger than a day. Each branch catches and logs its own exceptions, so
 * they do not escape onReceive.
 */
package ir.pellavo.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.NotificationHelper;
import ir.pellavo.model.CachedNotificationModel;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;

public class CallBackAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The action stays null when the extra is missing, and a switch on a null String
            // throws NullPointerException; the outer catch logs it, so such a broadcast shows
            // nothing.
            String action = null;
            if (intent.getExtras().containsKey(CallbackAlarm.ACTION_ALARM))
                action = intent.getExtras().getString(CallbackAlarm.ACTION_ALARM);

            // Values with no case, such as the say-hello push extra CallbackAlarm schedules, reach
            // default and do nothing.
            switch (action) {
                case CallbackAlarm.ACTION_ALARM:
                    try {
                        // Reminders respect the user's daily-notification setting; when it is off
                        // the broadcast is dropped before any bitmap is decoded.
                        if (!PreferenceHandler.getDailyNotificationStatus(context))
                            return;
                        String alarmMessage = intent.getExtras().getString(CallbackAlarm.ALARM_MESSAGE);
                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                        // intent.getAction() is the action CallbackAlarm picked together with the
                        // message (free coin, coin prize or plain alarm), so it is forwarded as
                        // the notification's action; 1396 is the fixed id passed for this branch.
                        NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, intent.getAction(), 0, context.getString(R.string.boom_fa), alarmMessage, null, null, bm, 1396, "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case CallbackAlarm.ACTION_ADD_ENERGY:
                    try {
                        // Energy refill notices go only to registered users; a guest profile gets
                        // nothing.
                        if (!DataBaseManager.getInstance().getProfile().isGuest()) {
                            String alarmMessage = intent.getExtras().getString(CallbackAlarm.ALARM_MESSAGE);
                            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                            NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, intent.getAction(), 0, context.getString(R.string.boom_fa), alarmMessage, null, null, bm, 1405, "");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case CallbackAlarm.ACTION_HELP_FOR_SIGN_UP:
                    try {
                        // This is the opposite test from the energy branch: the reminder goes only
                        // to guests. It carries a NotificationModel whose button text points to
                        // support, the "openLink" action and a support link.
                        if (DataBaseManager.getInstance().getProfile().isGuest()) {
                            NotificationModel notificationModel = new NotificationModel(context.getString(R.string.not_registered_yet_title), context.getString(R.string.not_registered_yet), System.currentTimeMillis(), 0);
                            notificationModel.setButtonText(context.getString(R.string.go_to_support));
                            NotificationHelper.getInstance().showNotification(NinjaApp.getAppContext(), NotificationHelper.BIG_TEXT_TYPE, context.getString(R.string.not_registered_yet_title), context.getString(R.string.not_registered_yet), "openLink", 0, "", "http://telegram.me/example_support", null, null, 147888, "", false, true, notificationModel);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case CallbackAlarm.ACTION_CHECK_NOTIFICATION:
                    try {
                        List<CachedNotificationModel> notifications = CacheHelper.getInstance().getAllCachedNotification(context);
                        List<CachedNotificationModel> newNotificationList = new ArrayList<>();
                        // A null or empty cache skips the loop, and the empty list is still
                        // written back below, clearing the cache.
                        if (notifications != null && notifications.size() > 0) {
                            for (int i = 0; i < notifications.size(); i++) {
                                // keep invites younger than a day, re-show those older than three minutes
                                if (System.currentTimeMillis() - notifications.get(i).getFireTime() < 86400000L) {
                                    // For example, an invite fired 10 minutes ago gives 600000,
                                    // below 86400000, so it is kept, and above 180000, so it is
                                    // re-shown. One fired 2 minutes ago is kept but not shown, and
                                    // one 25 hours old fails the first test and is dropped.
                                    if (System.currentTimeMillis() - notifications.get(i).getFireTime() > 180000L) {
                                        String title = context.getString(R.string.invite_to_Play_title, "\"" + notifications.get(i).getUserName() + "\"");
                                        Category category = DataBaseManager.getInstance().getCategory(notifications.get(i).getCategoryId());
                                        // A category missing from the database is replaced with an
                                        // empty Category, so the getName call below does not
                                        // dereference null.
                                        if (category == null)
                                            category = new Category();
                                        // The message embeds the inviter's name, the fire time
                                        // compared with now by GeneralHelper and passed through
                                        // FontUtils.toPersianNumber, and the category name.
                                        String text = NinjaApp.getAppContext().getString(R.string.invite_to_Play_message_old, "\"" +
                                                notifications.get(i).getUserName() + "\"", FontUtils.toPersianNumber(GeneralHelper.getComparedDate(context, notifications.get(i).getFireTime())), "\"" + category.getName() + "\"");
                                        // Each re-shown invite gets its own ShowNotification task,
                                        // so the avatar fetch runs off the main thread and the
                                        // notification appears when the task finishes, which may
                                        // be after onReceive has returned.
                                        new ShowNotification(title, text, notifications.get(i).getUserAvatar(), notifications.get(i).getCategoryId(), notifications.get(i).getUserId(), notifications.get(i).getNotificationId(), notifications.get(i).getOneSignalId(), notifications.get(i).getFireTime()).execute();
                                    }
                                    // Kept entries are added whether or not they were re-shown. An
                                    // invite younger than a day therefore stays cached and, since
                                    // the check alarm repeats every 320000 ms, is shown again on
                                    // each later run once it is past three minutes old.
                                    newNotificationList.add(notifications.get(i));
                                }

                            }
                        }
                        // Overwriting the cache with the kept list is what prunes invites older
                        // than a day.
                        CacheHelper.getInstance().cacheInviteNotification(context, newNotificationList);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Carries one cached invite's fields from onReceive to the posted notification. avatar is
     * filled in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * after the background step.
     */
    private class ShowNotification extends AsyncTask {
        private String title;
        private String description;
        private String avatarLink;
        private int categoryId;
        private int friendId;
        private int notificationId;
        private String friendOneSignalId;
        private Bitmap avatar;
        private long receivedTime;

        private ShowNotification(String title, String description, String avatarLink, int categoryId, int friendId, int notificationId, String friendOneSignalId, long receivedTime) {
            this.title = title;
            this.description = description;
            this.avatarLink = avatarLink;
            this.categoryId = categoryId;
            this.friendId = friendId;
            this.notificationId = notificationId;
            this.friendOneSignalId = friendOneSignalId;
            this.receivedTime = receivedTime;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // A failed avatar fetch is logged and leaves avatar null; onPostExecute still runs
                // and passes that null along.
                avatar = NotificationHelper.getInstance().getLargeIcon(NinjaApp.getAppContext(), avatarLink);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                // The fixed "action_invite_to_play" action marks this as an invite, with the
                // friend's id, category and OneSignal id passed along. receivedTime keeps the
                // invite's original fire time rather than the time of this re-show.
                NotificationHelper.getInstance().showNotification(NinjaApp.getAppContext(), NotificationHelper.BIG_TEXT_TYPE, "action_invite_to_play", friendId, title, description, categoryId, friendOneSignalId, "", receivedTime, null, avatar, notificationId, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
