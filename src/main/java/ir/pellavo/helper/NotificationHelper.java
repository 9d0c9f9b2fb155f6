/*
 * Builds Android notifications from caller-supplied text, icons and routing fields, posts them
 * through the system NotificationManager, and then plays a sound or vibrates according to the
 * ringer mode. Each public showNotification overload follows the same path. It assembles the tap
 * Intent, either inline from a page name or through createIntent, and wraps it together with a
 * delete broadcast in PendingIntents. It then takes a builder from getNotificationBuilder, which
 * makes sure a channel exists on API 26+, fills it through one of the style methods, and passes
 * the result to sendNotification. dismissNotification cancels by id and, for invite notifications,
 * also rewrites the cached list without that id. Callers reach the class through a lazily created
 * static instance, which holds no per-call state.
 */
package ir.pellavo.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.model.CachedNotificationModel;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.ui.activity.DialogActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.activity.SplashActivity;
import ir.pellavo.ui.activity.WebViewActivity;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Builds, shows and dismisses the app's notifications in default, big text,
 * inbox and big picture styles.
 */
public class NotificationHelper {

    /**
     * Prepended by createIntent to any non-empty link that does not already start with "http", so
     * a link starting with "https" is left as it is.
     */
    public static final String URL_PREFIX = "http://";
    /**
     * Extra key written on both the tap intent and the delete broadcast, so whichever component
     * receives either one can tell which posted notification it belongs to.
     */
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String ONE_SIGNAL_NOTIFICATION_ID = "oneSignalNotifId";
    /**
     * Action of the broadcast fired when the user clears a notification; the NOTIFICATION_ID extra
     * on it carries the id that was cleared.
     */
    public static final String NOTIFICATION_DELETED_ACTION = "ir.idek.boom.notificationDeleted";

    /**
     * Style selectors. The first two showNotification overloads handle 1 to 3 and post a blank
     * Notification for any other value. The last overload checks only for BIG_IMAGE_TYPE and uses
     * big text for everything else.
     */
    public static final int DEFAULT_TYPE = 1;
    public static final int BIG_TEXT_TYPE = 2;
    public static final int INBOX_TYPE = 3;
    public static final int BIG_IMAGE_TYPE = 4;
    /**
     * Milliseconds handed to Vibrator.vibrate by both playNotificationSound and vibrate.
     */
    private static final int VIBRATE_TIME = 500;
    private static final int SMALL_ICON = R.drawable.ic_stat_onesignal_default;
    private static final int LED_LIGHT = R.color.ledLight;
    /**
     * LED on and off durations in milliseconds, passed to builder.setLights together with the
     * ledLight colour.
     */
    private static final int LED_ON_TIME = 500;
    private static final int LED_OFF_TIME = 500;
    private static NotificationHelper instance;

    /**
     * Returns the shared helper, creating it on the first call.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Convenience overload that passes colorResId 0, so the style methods fall back to the
     * purple_dark accent. Any exception from building or posting is printed here and not rethrown
     * to the caller.
     */
    public void showNotification(Context context,
                                 int type,
                                 String pageName,
                                 int userId,
                                 String notifTitle,
                                 String notifText,
                                 String bigImageUrl,
                                 Notification.InboxStyle inboxStyle,
                                 Bitmap notification_large_icon,
                                 int notificationId,
                                 String oneSignalNotificationId) {
        try {
            showNotification(context, type, pageName, userId, notifTitle, notifText,
                    bigImageUrl, inboxStyle, notification_large_icon, notificationId,
                    oneSignalNotificationId, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The suppression covers the deprecated Resources.getColor(int) used for the LED colour.
     */
    @SuppressWarnings("deprecation")
    public void showNotification(Context context,
                                 int type,
                                 String pageName,
                                 int userId,
                                 String notifTitle,
                                 String notifText,
                                 String bigImageUrl,
                                 Notification.InboxStyle inboxStyle,
                                 Bitmap notification_large_icon,
                                 int notificationId,
                                 String oneSignalNotificationId,
                                 int colorResId) {

        Intent notificationIntent;

        // The two alarm page names open SplashActivity; every other page name, including an empty
        // one, opens MainActivity.
        if (!TextUtils.isEmpty(pageName)) {
            if (pageName.equals("alarmActionFreeCoin") || pageName.equals("alarmActionCoinPrize")) {
                notificationIntent = new Intent(context, SplashActivity.class);
            } else {
                notificationIntent = new Intent(context, MainActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, MainActivity.class);
        }

        // The page name becomes the intent action that the opened activity routes on; an empty
        // name falls back to "showChats".
        if (!TextUtils.isEmpty(pageName)) {
            notificationIntent.setAction(pageName);
        } else {
            notificationIntent.setAction("showChats");
        }

        // A zero id and an empty string both count as absent, so no extra is written for them; the
        // same convention holds for the checks that follow.
        if (userId != 0) {
            notificationIntent.putExtra("userId", userId);
        }

        if (!TextUtils.isEmpty(bigImageUrl)) {
            notificationIntent.putExtra("extra", bigImageUrl);
        }

        if (notificationId != 0) {
            notificationIntent.putExtra(NOTIFICATION_ID, notificationId);
        }

        if (!TextUtils.isEmpty(oneSignalNotificationId)) {
            notificationIntent.putExtra(ONE_SIGNAL_NOTIFICATION_ID, oneSignalNotificationId);
        }

        // A random request code in the range 0 to 99999 gives each notification its own
        // PendingIntent. Without it, two notifications with the same action and target would share
        // one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier one's extras with
        // the later one's.
        int random = new Random().nextInt(100000);

        PendingIntent contentIntent = PendingIntent.getActivity(context, random, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
        deleteIntent.putExtra(NOTIFICATION_ID, notificationId);

        // The delete PendingIntent is keyed by notificationId, so posting again under the same id
        // reuses the matching broadcast.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, notificationId, deleteIntent, 0);

        // Kept as the posted value when type matches none of the cases below.
        Notification notification = new Notification();

        Notification.Builder builder = getNotificationBuilder(context);

        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(pendingDeleteIntent);
        builder.setLights(context.getResources().getColor(LED_LIGHT), LED_OFF_TIME, LED_ON_TIME);

        switch (type) {
            case DEFAULT_TYPE:
                notification = getDefaultNotification(context, builder, notification_large_icon, notifTitle, notifText, colorResId);
                break;
            case BIG_TEXT_TYPE:
                notification = getBigTextStyle(context, builder, notification_large_icon, notifTitle, notifText, colorResId);
                break;
            case INBOX_TYPE:
                notification = getInboxStyle(context, builder, inboxStyle, notification_large_icon, notifTitle, notifText, colorResId);
                break;
        }

        // This path never passes silent, so the sound and vibration step always runs.
        sendNotification(context, notification, notificationId);
    }


    /**
     * Overload used with chat fields such as category, sender email and receipt time. It passes
     * colour 0 to the style methods and lets the caller suppress the sound with silent.
     */
    public void showNotification(Context context,
                                 int type,
                                 String pageName,
                                 int userId,
                                 String notifTitle,
                                 String notifText,
                                 int catId,
                                 String oneSignalId,
                                 String otherUserEmail,
                                 long receivedTime,
                                 Notification.InboxStyle inboxStyle,
                                 Bitmap notification_large_icon,
                                 int notificationId,
                                 boolean silent) {

        Intent notificationIntent;

        if (!TextUtils.isEmpty(pageName)) {
            if (pageName.equals("alarmActionFreeCoin") || pageName.equals("alarmActionCoinPrize")) {
                notificationIntent = new Intent(context, SplashActivity.class);
            } else {
                notificationIntent = new Intent(context, MainActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, MainActivity.class);
        }

        if (!TextUtils.isEmpty(pageName)) {
            notificationIntent.setAction(pageName);
        } else {
            notificationIntent.setAction("showChats");
        }

        if (userId != 0) {
            notificationIntent.putExtra("userId", userId);
        }

        if (catId != 0) {
            notificationIntent.putExtra("catId", catId);
        }

        if (notificationId != 0) {
            notificationIntent.putExtra(NOTIFICATION_ID, notificationId);
        }

        if (!TextUtils.isEmpty(oneSignalId)) {
            notificationIntent.putExtra("oneSignalId", oneSignalId);
        }

        if (!TextUtils.isEmpty(otherUserEmail)) {
            notificationIntent.putExtra("otherUserEmail", otherUserEmail);
        }

        // Only a positive timestamp is attached, so a receipt time of 0 or a negative value is
        // dropped.
        if (receivedTime > 0) {
            notificationIntent.putExtra("receivedTime", receivedTime);
        }


        // The request code here is notificationId rather than a random value. Repeated calls with
        // the same id therefore share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its
        // extras with those of the latest call.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
        deleteIntent.putExtra(NOTIFICATION_ID, notificationId);

        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, notificationId, deleteIntent, 0);

        Notification notification = new Notification();

        Notification.Builder builder = getNotificationBuilder(context);

        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(pendingDeleteIntent);
        builder.setLights(context.getResources().getColor(LED_LIGHT), LED_OFF_TIME, LED_ON_TIME);

        switch (type) {
            case DEFAULT_TYPE:
                notification = getDefaultNotification(context, builder, notification_large_icon, notifTitle, notifText, 0);
                break;
            case BIG_TEXT_TYPE:
                notification = getBigTextStyle(context, builder, notification_large_icon, notifTitle, notifText, 0);
                break;
            case INBOX_TYPE:
                notification = getInboxStyle(context, builder, inboxStyle, notification_large_icon, notifTitle, notifText, 0);
                break;
        }

        // When silent is true the notification is still posted, but no sound or vibration follows.
        sendNotification(context, notification, notificationId, silent);
    }


    /**
     * Overload for pushed messages whose tap behaviour comes from createIntent. The big picture
     * style is used only for BIG_IMAGE_TYPE; every other type is shown as big text.
     */
    public void showNotification(Context context,
                                 int type, String notifTitle,
                                 String notifText, String pageName,
                                 int categoryId,
                                 String targetPage, String link,
                                 Bitmap notification_large_icon,
                                 Bitmap bigImageLicon,
                                 int notificationId,
                                 String oneSignalNotificationId,
                                 boolean openDetail,
                                 boolean adminDialog,
                                 NotificationModel model) {

        // createIntent may return a detail or admin-dialog intent, and the id extras below are
        // then added to that intent as well.
        Intent notificationIntent = createIntent(context, notifTitle, pageName, link, targetPage, categoryId, openDetail, adminDialog, model);

        if (notificationId != 0) {
            notificationIntent.putExtra(NOTIFICATION_ID, notificationId);
        }

        if (!TextUtils.isEmpty(oneSignalNotificationId)) {
            notificationIntent.putExtra(ONE_SIGNAL_NOTIFICATION_ID, oneSignalNotificationId);
        }

        int random = new Random().nextInt(100000);

        PendingIntent contentIntent = PendingIntent.getActivity(context, random, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
        deleteIntent.putExtra(NOTIFICATION_ID, notificationId);

        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, notificationId, deleteIntent, 0);

        Notification.Builder builder = getNotificationBuilder(context);

        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(pendingDeleteIntent);
        builder.setLights(context.getResources().getColor(LED_LIGHT), LED_OFF_TIME, LED_ON_TIME);

        Notification notification;
        // bigImageLicon fills the expanded picture, while notification_large_icon stays the
        // collapsed large icon.
        if (type == BIG_IMAGE_TYPE) {
            notification = getBigImageStyle(context, builder, notification_large_icon, bigImageLicon, notifTitle, notifText, 0);
        } else {
            notification = getBigTextStyle(context, builder, notification_large_icon, notifTitle, notifText, 0);
        }

        sendNotification(context, notification, notificationId);
    }

    /**
     * if API level is 26 or higher, create a notification channel.
     * You cannot create notifications without creating a channel for them.
     *
     * @param context Application context
     * @return an instance of Notification.Builder with notification channel if
     * API level is 26 or higher
     */
    private Notification.Builder getNotificationBuilder(Context context) {

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist only on API 26+

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // the id of the channel
            String id = "ir.idek.ninja_channel";
            // The user-visible name of the channel.
            String channelName = "ir.idek.ninja_channel";
            // Importance of the channel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The channel is created only when the lookup finds none. An existing channel is left
            // untouched, so changing its name, description or colour here takes effect only on
            // devices where it does not exist yet.
            NotificationChannel channel = notificationManager.getNotificationChannel(id);

            if (channel == null) {

                String descriptionText = "ir.idek.ninja_channelDescription";

                channel = new NotificationChannel(id, channelName, importance);
                channel.setDescription(descriptionText);
                channel.setLightColor(ContextCompat.getColor(context, R.color.ledLight));
                notificationManager.createNotificationChannel(channel);
            }

            // On API 26+ the builder must name a channel, so it is bound to the id ensured above.
            builder = new Notification.Builder(context, id);

        } else {
            builder = new Notification.Builder(context);
        }

        return builder;
    }

    /**
     * Cancel the notification based on provided notification id
     *
     * @param context        application context
     * @param notificationId provided notification id which used to show notification
     */
    public void dismissNotification(
            Context context,
            int notificationId,
            boolean isInviteNotif) {

        // The system notification is cancelled first, whether or not the cache update below
        // succeeds.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);


        // For invite notifications the cache is rewritten with every entry whose id differs from
        // notificationId. For example, cached ids 5, 7 and 5 with notificationId 5 leave only 7
        // stored. A null or empty cache is not written at all, and any cache failure is printed
        // and swallowed.
        if (isInviteNotif) {
            try {
                List<CachedNotificationModel> cachedNotifications = CacheHelper.getInstance().getAllCachedNotification(context);
                if (cachedNotifications != null && cachedNotifications.size() > 0) {
                    List<CachedNotificationModel> cachedNotificationModels = CacheHelper.getInstance()
                            .getAllCachedNotification(context);

                    if (cachedNotificationModels != null && cachedNotificationModels.size() > 0) {

                        List<CachedNotificationModel> removedCacheNotification = new ArrayList<>();
                        for (CachedNotificationModel singleNotification : cachedNotificationModels) {
                            if (singleNotification.getNotificationId() != notificationId) {
                                removedCacheNotification.add(singleNotification);
                            }
                        }
                        CacheHelper.getInstance().cacheInviteNotification(context, removedCacheNotification);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Build a notification with BIG_TEXT style
     *
     * @param context      application  context
     * @param builder      notification builder object
     * @param bitmap       large icon
     * @param notifTitle   title of notification
     * @param notifText    text of notification
     * @return object of Notification class
     */
    private Notification getBigTextStyle(Context context, Notification.Builder builder,
                                         Bitmap bitmap,
                                         String notifTitle,
                                         String notifText,
                                         int colorResId) {

        // Sets the collapsed content. The ticker joins title and text with a newline, and
        // auto-cancel removes the notification once it is tapped.
        builder.setContentTitle(notifTitle)
                .setContentText(notifText)
                .setTicker(notifTitle + "\n" + notifText)
                .setAutoCancel(true)
                .setSmallIcon(SMALL_ICON)
                .setLargeIcon(bitmap);

        // A colorResId above 0 selects that colour resource; 0 or a negative value selects
        // purple_dark. The accent is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (colorResId > 0) {
                builder.setColor(context.getResources().getColor(colorResId));
            } else {
                builder.setColor(context.getResources().getColor(R.color.purple_dark));
            }
        }

        // On API 16+ the expanded view repeats the title and shows the full text with the "see"
        // string as summary; below API 16 the configured builder is not used and an empty
        // Notification is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return new Notification.BigTextStyle(builder)
                    .bigText(notifText)
                    .setBigContentTitle(notifTitle)
                    .setSummaryText(context.getString(R.string.see))
                    .build();
        }
        return new Notification();
    }

    /**
     * Build a notification with BIG_PICTURE style
     *
     * @param context      application  context
     * @param builder      notification builder object
     * @param bitmap       large icon
     * @param bigImage     big picture
     * @param notifTitle   title of notification
     * @param notifText    text of notification
     * @return object of Notification class
     */
    private Notification getBigImageStyle(Context context,
                                          Notification.Builder builder,
                                          Bitmap bitmap,
                                          Bitmap bigImage,
                                          String notifTitle,
                                          String notifText,
                                          int colorResId) {

        // Same collapsed setup as the big text style, so only the expanded view differs.
        builder.setContentTitle(notifTitle)
                .setContentText(notifText)
                .setTicker(notifTitle + "\n" + notifText)
                .setAutoCancel(true)
                .setSmallIcon(SMALL_ICON)
                .setLargeIcon(bitmap);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (colorResId > 0) {
                builder.setColor(context.getResources().getColor(colorResId));
            } else {
                builder.setColor(context.getResources().getColor(R.color.purple_dark));
            }
        }

        // The expanded view shows bigImage while the collapsed view keeps bitmap as its large
        // icon; below API 16 an empty Notification is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return new Notification.BigPictureStyle(builder)
                    .bigPicture(bigImage)
                    .setBigContentTitle(notifTitle)
                    .setSummaryText(context.getString(R.string.see))
                    .build();
        }

        return new Notification();
    }

    /**
     * Styles a notification with an InboxStyle whose lines the caller has already added. The style
     * is attached to the builder here and then built.
     */
    private Notification getInboxStyle(Context context,
                                       Notification.Builder builder,
                                       Notification.InboxStyle inboxStyle,
                                       Bitmap large_icon,
                                       String notifTitle,
                                       String notifText,
                                       int colorResId) {

        builder.setContentTitle(notifTitle)
                .setContentText(notifText)
                .setTicker(notifTitle + "\n" + notifText)
                .setAutoCancel(true)
                .setSmallIcon(SMALL_ICON)
                .setLargeIcon(large_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (colorResId > 0) {
                builder.setColor(context.getResources().getColor(colorResId));
            } else {
                builder.setColor(context.getResources().getColor(R.color.purple_dark));
            }
        }

        // On API 16+ inboxStyle is dereferenced, so callers choosing INBOX_TYPE must pass a
        // non-null style; it receives the title, the summary and the builder before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            inboxStyle.setBigContentTitle(notifTitle);
            inboxStyle.setSummaryText(context.getString(R.string.see));
            inboxStyle.setBuilder(builder);

            return inboxStyle.build();
        }

        return new Notification();

    }

    /**
     * Build a default notification
     *
     * @param notifTitle  title of notification
     * @param notifText   text of notification
     * @param large_icon  large icon
     * @param builder     notification builder object
     * @param colorResId the resource id of color
     * @return instance of Notification object
     */
    private Notification getDefaultNotification(Context context,
                                                Notification.Builder builder,
                                                Bitmap large_icon,
                                                String notifTitle,
                                                String notifText,
                                                int colorResId) {

        // Only this style sets a timestamp and PRIORITY_HIGH. Below API 16 none of these fields is
        // set, and the bare builder is built as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setSmallIcon(SMALL_ICON).setWhen(System.currentTimeMillis())
                    .setContentTitle(notifTitle)
                    .setTicker(notifTitle + "\n" + notifText)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentText(notifText)
                    .setLargeIcon(large_icon);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (colorResId > 0) {
                builder.setColor(context.getResources().getColor(colorResId));
            } else {
                builder.setColor(context.getResources().getColor(R.color.purple_dark));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }

        // getNotification is the pre-API-16 way to build from the builder.
        return builder.getNotification();
    }


    /**
     * Non-silent shortcut used by the overloads that have no silent flag.
     */
    private void sendNotification(Context context, Notification notification, int notificationId) {
        sendNotification(context, notification, notificationId, false);
    }

    /**
     * Posting under an id that is already showing replaces that notification. The sound or
     * vibration step runs after posting.
     */
    private void sendNotification(Context context, Notification notification, int notificationId, boolean silent) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Pass the notification to NotificationManager
        notificationManager.notify(notificationId, notification);

        if (!silent) {
            playNotificationSound(context);
        }
    }

    /**
     * API levels above KitKat (20+) use the small-bitmap loader; KitKat itself and earlier levels
     * use the other loader.
     */
    public Bitmap getLargeIcon(Context context, String imageStr) {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            bitmap = ImageLoaderHelper.loadUrlAsSmallBitmap(context, imageStr);
        } else {
            bitmap = ImageLoaderHelper.loadUrlAsBitmapBelowKitkat(context, imageStr);
        }
        return bitmap;
    }

    /**
     * Play notification sound when a notification arrives
     *
     * @param context application context
     */
    public void playNotificationSound(Context context) {
        // Silent mode does nothing. Vibrate mode only vibrates, and normal mode plays a sound and
        // then vibrates; in both cases vibration needs the user to be out of game and to allow it.
        // Any exception from these steps is printed and swallowed.
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringe = audioManager.getRingerMode();
            switch (ringe) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (!PreferenceHandler.isInGame(context) && PreferenceHandler.isVibrateAllowed(context)) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(VIBRATE_TIME);
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    // While the app reports itself up, the bundled raw sound is played; otherwise
                    // the system's default notification sound is played.
                    if (NinjaApp.isApplicationUp()) {
                        //play internal sound
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.onesignal_default_sound);
                        mediaPlayer.start();
                    } else {
                        //play notification sound
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
                            ringtone.play();
                        } catch (Exception e) {
                            // If the Ringtone path throws, the same default notification sound is
                            // tried through MediaPlayer instead.
                            MediaPlayer mediaPlayer = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            mediaPlayer.start();
                            e.printStackTrace();
                        }
                    }
                    if (!PreferenceHandler.isInGame(context) && PreferenceHandler.isVibrateAllowed(context)) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(VIBRATE_TIME);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrate device when a notification shows is seen
     *
     * @param context application context
     */
    public void vibrate(Context context) {
        // Unlike playNotificationSound, this checks only the vibrate preference and ignores both
        // the ringer mode and the in-game state.
        if (PreferenceHandler.isVibrateAllowed(context)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VIBRATE_TIME);
        }
    }

    /**
     * Chooses the tap intent in a fixed order: openDetail first, then adminDialog, then pageName.
     * model must be non-null for either flag. With both flags false, pageName must be non-null,
     * because a switch on a null String throws a NullPointerException.
     */
    public Intent createIntent(Context context, String notifTitle, String pageName, String link, String targetPage, int categoryCode, boolean openDetail, boolean adminDialog, NotificationModel model) {

        Intent notificationIntent = null;

        if (openDetail) {
            notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setAction("action_detail_notification");
            notificationIntent.putExtra("notificationModel", model);
            return notificationIntent;
        } else if (adminDialog) {
            // The dialog intent takes its text, button text and category from model; link and
            // targetPage come from the arguments.
            return DialogActivity.createAdminDialogIntent(context, pageName, notifTitle, model.getText(), link, targetPage, model.getButtonText(), model.categoryId);
        }

        switch (pageName) {
            case "action_admin":
                notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setAction("action_admin");
                break;
            case "openApp":
                notificationIntent = new Intent(context, SplashActivity.class);
                break;
            case "openLink":

                // links without a scheme get the http prefix
                if (!TextUtils.isEmpty(link) && !link.startsWith("http")) {
                    link = URL_PREFIX + link;
                }

                // Opens the link in whichever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK lets
                // the link open as a new task rather than inside the app's own task.
                notificationIntent = new Intent(Intent.ACTION_VIEW);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setData(Uri.parse(link));
                break;
            case "webViewLink":
                // The same scheme rule as openLink applies here, but the page opens inside the
                // app's WebViewActivity with the notification title as its page title.
                notificationIntent = new Intent(context, WebViewActivity.class);

                if (!TextUtils.isEmpty(link) && !link.startsWith("http")) {
                    link = URL_PREFIX + link;
                }

                notificationIntent.putExtra("url", link);
                notificationIntent.putExtra("pageTitle", notifTitle);
                break;

            default:
                // Any other page name becomes the MainActivity action; targetPage travels as the
                // "pageName" extra, and categoryId is attached only when it is non-zero.
                notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setAction(pageName);
                notificationIntent.putExtra("pageName", targetPage);

                if (categoryCode != 0) {
                    notificationIntent.putExtra("categoryId", categoryCode);
                }
                break;
        }

        return notificationIntent;
    }


    /**
     * Cancels the notification posted under this fixed id, without touching the invite cache.
     */
    public static void cancelChatNotifications(Context context) {
        NotificationHelper.getInstance().dismissNotification(context, 1394, false);
    }

    /**
     * Same as above, for the other fixed id.
     */
    public static void cancelAdminNotifications(Context context) {
        NotificationHelper.getInstance().dismissNotification(context, 1395, false);
    }
}
