/*
 * Shows a dialog that can appear over the lock screen and wake the device, driven by the extras of
 * the launching intent. processIntent copies the extras into fields, and onCreate then takes one
 * of two paths. An "action_invite_to_play" action shows a play invite and a background-built
 * notification, with sound, repeating vibration and a three-minute timeout queued on one Handler.
 * Any other action shows a one-button message whose dismissal starts a follow-up screen. Declined
 * invites are counted per user in a cached map, and reaching the limit offers to remove that
 * friend through the server.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.InviteToPlayHelper;
import ir.pellavo.helper.NotificationHelper;
import ir.pellavo.model.CachedNotificationModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.receiver.NewMessageReceiver;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Each instance serves one intent: fields are filled once from extras, and onNewIntent relaunches
 * rather than refilling them.
 */
public class DialogActivity extends FragmentActivity {

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_FRIEND_ID = "friendId";
    public static final String EXTRA_FRIEND_NAME = "friendName";
    public static final String EXTRA_FRIEND_EMAIL = "friendEmail";
    public static final String EXTRA_ONE_SIGNAL_ID = "friendOneSignalId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_AVATAR_LINK = "avatarLink";
    public static final String EXTRA_CAT_ID = "categoryId";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_AGE = "age";
    public static final String EXTRA_SEX = "sex";
    public static final String EXTRA_IS_APPLICATION_UP = "isApplicationUp";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PAGE_NAME = "pageName";
    public static final String EXTRA_BUTTON_TEXT = "buttonText";

    /**
     * Recorded declines of one user before the block offer. Traced through addUserToDismissCache,
     * declines one to three store counts 1, 2 and 3. The fourth sees 3 >= 3 and shows the block
     * dialog instead of counting. The same number is also formatted into that dialog's message.
     */
    private final int SHOW_BLOCK_DIALOG_LIMIT = 3;

    /**
     * Filled by processIntent; any extra absent from the intent leaves its field null.
     */
    private String action,
            title,
            descrption,
            friendName,
            avatarLink,
            friendEmail,
            friendOneSignalId,
            location,
            url,
            pageName,
            buttonText;

    /**
     * notificationId stays 0 until ShowNotification posts the notification and stores its random
     * id here, and the invite buttons dismiss whatever id is stored at that moment.
     */
    private int categoryId, age, sex, friendId, notificationId;

    private boolean isApplicationUp;
    /**
     * Set when the invite is shown and handed to MainActivity as "receivedTime" on acceptance.
     */
    private long arrivalTime;
    /**
     * Lost-dialog events stamped before this time belong to earlier screens and are ignored in
     * onDialogLost.
     */
    private long activityStartTimeStamp;
    /**
     * Gate for the vibration loop: once false, the loop stops re-posting itself.
     */
    private boolean playVibrate = true;

    /**
     * One main-thread queue holds the vibration ticks, the sound and vibration cutoffs and the
     * three-minute timeout, so removeCallbacksAndMessages(null) cancels all of them together.
     */
    private Handler handler = new Handler();
    /**
     * Set by every invite button before its work, so onDismissed can tell a button press from any
     * other dismissal, and so a late ShowNotification skips posting.
     */
    private boolean isDialogButtonPressed = false;

    /**
     * Replaced with a fresh receiver in each onResume and unregistered in onPause.
     */
    private NewMessageReceiver newMessageReceiver = new NewMessageReceiver(this);

    /**
     * A dialog reported lost by the event bus, held until onPostResume can show it.
     */
    private DialogLostEvent dialogLostEvent;
    /**
     * The dialog that dismissDialog closes; it holds the invite dialog or, while a friend is being
     * removed, the loading dialog.
     */
    private DialogFragment dialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These four window flags let the dialog show over the keyguard and switch the screen on;
        // onDestroy clears them again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Paired with the fade-out applied in finish.
        overridePendingTransition(R.anim.fade_in, 0);
        setContentView(R.layout.activity_dialog);

        // Replaces the process-wide default handler for every thread, so any uncaught exception
        // anywhere opens ExceptionActivity and ends the process.
        Thread.setDefaultUncaughtExceptionHandler((paramThread, paramThrowable) -> {
            try {
                Intent intent = new Intent(DialogActivity.this, ExceptionActivity.class);
                startActivity(intent);
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Taken before registering, so any event this instance accepts is stamped after it
        // started.
        activityStartTimeStamp = System.currentTimeMillis();
        // The isRegistered check matters because EventBus throws if the same subscriber registers
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Must run before the switch, which reads action; if no action extra arrives, action stays
        // null and a switch on a null String throws NullPointerException.
        processIntent();

        switch (action) {
            case "action_invite_to_play":
                showPlayInviteDialogAndNotification();
                break;
            default:
                showAdminNotificationDialog();
                break;
        }
    }

    /**
     * Shows a one-button message built from the title and description extras. When it is
     * dismissed, a follow-up intent is started and this screen closes.
     */
    private void showAdminNotificationDialog() {
        String btnText = "";
        // A supplied buttonText wins. Otherwise the label comes from the action: for example
        // "webViewLink" with no buttonText gives R.string.openLink. An action outside the three
        // listed leaves the label empty.
        if (!TextUtils.isEmpty(buttonText)) {
            btnText = buttonText;
        } else {
            switch (action) {
                case "openPage":
                    btnText = getString(R.string.openPage);
                    break;
                case "openLink":
                case "webViewLink":
                    btnText = getString(R.string.openLink);
                    break;
            }
        }
        DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                title,
                descrption,
                null,
                btnText,
                0,
                false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onDismissed() {
                        // NotificationHelper builds the next screen's intent from the stored
                        // fields; it is started before finish so the user lands there once this
                        // screen closes.
                        Intent intentAfterDialog = NotificationHelper.getInstance().createIntent(DialogActivity.this,
                                title,
                                action,
                                url,
                                pageName,
                                categoryId,
                                false,
                                false,
                                null);
                        startActivity(intentAfterDialog);
                        finish();
                    }
                });
    }

    /**
     * Runs the invite flow. It drops the invite while in a game, records the arrival time, shows
     * the dialog, builds the notification in the background and queues the timeout. Every step has
     * its own try block, so a failure in one step does not stop the later ones.
     */
    private void showPlayInviteDialogAndNotification() {
        try {
            // While the user is in a game the invite is dropped here: there is no dialog,
            // notification, sound or timeout, and this screen closes.
            if (PreferenceHandler.isInGame(this)) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            arrivalTime = System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Clears any earlier dialog and resets the flag so the new dialog's onDismissed starts
            // from a clean state.
            dismissDialog();
            isDialogButtonPressed = false;
            dialogFragment = DialogHelper.showPlayInviteDialog(getSupportFragmentManager(), title, descrption, R.string.no, R.string.yes, avatarLink, location, friendName, age, sex, categoryId, true, new DialogButtonsClickListenerAdapter() {
                @Override
                public void onRightButtonClick() {
                    // Accepts the invite. The flag is set first so the dialog's own onDismissed
                    // does nothing. The order is: stop ringing, clear this user's decline count,
                    // dismiss the notification, delete the stored invitation, start the game
                    // screen, then finish.
                    try {
                        isDialogButtonPressed = true;
                        handler.removeCallbacksAndMessages(null);
                        pauseSound();
                        playVibrate = false;
                        removeUserFromDismissUsers(DialogActivity.this, friendId);
                        NotificationHelper.getInstance().dismissNotification(DialogActivity.this, notificationId, true);
                        DataBaseManager.getInstance().deletePlayInvitationMessage(friendId);
                        startPlaying();
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLeftButtonClick() {
                    // Declines the invite. It sends the refusal, clears the notification and
                    // stored invitation, then counts the decline. It does not call finish itself:
                    // addUserToDismissCache either finishes or keeps the screen open for the block
                    // dialog.
                    try {
                        isDialogButtonPressed = true;
                        handler.removeCallbacksAndMessages(null);
                        pauseSound();
                        playVibrate = false;
                        InviteToPlayHelper.sendUserDontWantToPlayMessage(friendId, "action_do_not_want_to_play", friendOneSignalId);
                        NotificationHelper.getInstance().dismissNotification(DialogActivity.this, notificationId, true);
                        DataBaseManager.getInstance().deletePlayInvitationMessage(friendId);
                        addUserToDismissCache(DialogActivity.this, friendId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCloseButtonClick() {
                    // Does the same work as a decline. It does not cancel the handler or stop the
                    // sound here, because addUserToDismissCache does both at its start.
                    try {
                        isDialogButtonPressed = true;
                        InviteToPlayHelper.sendUserDontWantToPlayMessage(friendId, "action_do_not_want_to_play", friendOneSignalId);
                        NotificationHelper.getInstance().dismissNotification(DialogActivity.this, notificationId, true);
                        DataBaseManager.getInstance().deletePlayInvitationMessage(friendId);
                        addUserToDismissCache(DialogActivity.this, friendId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDismissed() {
                    // Only dismissals that no button caused tear down here. After a decline the
                    // button path owns closing, and finishing here could close the screen under
                    // the block dialog.
                    if (!isDialogButtonPressed) {
                        try {
                            handler.removeCallbacksAndMessages(null);
                            pauseSound();
                            playVibrate = false;
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The avatar is fetched off the main thread, so sound and vibration begin only once
            // the notification is posted in onPostExecute.
            new ShowNotification(title, descrption, avatarLink, categoryId, friendName, friendEmail, friendId, friendOneSignalId).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Earlier callbacks are cleared first, so only one timeout is pending. 1000 * 60 * 3 =
        // 180000 ms, after which the dialog is dismissed and the screen closes.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            dismissDialog();
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000 * 60 * 3); // 3 mins.
    }

    private void startPlaying() {
        // Hands the invite to MainActivity under that screen's own key names, with receivedTime
        // set to arrivalTime.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("action_invite_to_play");
        intent.putExtra("catId", categoryId);
        intent.putExtra("userId", friendId);
        intent.putExtra("otherUserEmail", friendEmail);
        intent.putExtra("oneSignalId", friendOneSignalId);
        intent.putExtra("receivedTime", arrivalTime);
        startActivity(intent);
    }

    /**
     * Shows a dialog captured while this screen could not show it, then clears it so it appears
     * once. If show throws, the event is kept and the next onPostResume tries again.
     */
    private void showLostDialogIfAny() {
        if (dialogLostEvent != null) {
            try {
                dialogLostEvent.getDialog().show(getSupportFragmentManager(), dialogLostEvent.getTag());
                dialogLostEvent = null;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d(e.getMessage());
            }
        }
    }

    @Subscribe
    public void onDialogLost(DialogLostEvent dialogLostEvent) {
        // Events created before this instance started are left to whoever owned them.
        if (dialogLostEvent.getTimeStamp() < activityStartTimeStamp)
            return;
        this.dialogLostEvent = dialogLostEvent;
    }

    /**
     * Vibrates once, then calls playVibrate to queue the next tick 3 seconds later. While
     * playVibrate stays true this repeats every 3000 ms. After it turns false, a tick already
     * queued still vibrates once but queues no more.
     */
    private Runnable vibrateRunnable = () -> {
        try {
            NotificationHelper.getInstance().vibrate(DialogActivity.this);
            playVibrate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private void playVibrate() {
        if (playVibrate)
            handler.postDelayed(vibrateRunnable, 3 * 1000);
    }

    /**
     * Queued for 60000 ms after the notification, ending the ringtone after one minute.
     */
    private Runnable disableSound = () -> pauseSound();

    /**
     * Queued for 120000 ms after the notification, stopping the vibration loop after two minutes.
     */
    private Runnable disableVibrate = () -> playVibrate = false;

    private void playSound() {
        MediaHelper.getInstance().playMusic(R.raw.waiting_for_friend, true, true);
    }

    /**
     * Pauses and then releases the MediaHelper player. Many exit paths call it, so it may run more
     * than once per screen.
     */
    private void pauseSound() {
        MediaHelper.getInstance().pauseMusic(R.raw.waiting_for_friend);
        MediaHelper.getInstance().release();
    }

    /**
     * Each extra is read only if its key is present, and the rest keep their defaults (null, 0 or
     * false). friendId is the one reset to 0 when its key is missing. Any exception is swallowed
     * and leaves the later fields unread.
     */
    private void processIntent() {
        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                if (extras.containsKey(EXTRA_ACTION))
                    action = extras.getString(EXTRA_ACTION);

                if (extras.containsKey(EXTRA_TITLE))
                    title = extras.getString(EXTRA_TITLE);

                if (extras.containsKey(EXTRA_DESCRIPTION))
                    descrption = extras.getString(EXTRA_DESCRIPTION);

                if (extras.containsKey(EXTRA_URL))
                    url = extras.getString(EXTRA_URL);

                if (extras.containsKey(EXTRA_PAGE_NAME))
                    pageName = extras.getString(EXTRA_PAGE_NAME);

                if (extras.containsKey(EXTRA_CAT_ID))
                    categoryId = extras.getInt(EXTRA_CAT_ID);

                if (extras.containsKey(EXTRA_FRIEND_ID))
                    friendId = extras.getInt(EXTRA_FRIEND_ID);
                else
                    friendId = 0;

                if (extras.containsKey(EXTRA_AGE))
                    age = extras.getInt(EXTRA_AGE);

                if (extras.containsKey(EXTRA_SEX))
                    sex = extras.getInt(EXTRA_SEX);

                if (extras.containsKey(EXTRA_AVATAR_LINK))
                    avatarLink = extras.getString(EXTRA_AVATAR_LINK);

                if (extras.containsKey(EXTRA_ONE_SIGNAL_ID))
                    friendOneSignalId = extras.getString(EXTRA_ONE_SIGNAL_ID);

                if (extras.containsKey(EXTRA_FRIEND_NAME))
                    friendName = extras.getString(EXTRA_FRIEND_NAME);

                if (extras.containsKey(EXTRA_FRIEND_EMAIL))
                    friendEmail = extras.getString(EXTRA_FRIEND_EMAIL);

                if (extras.containsKey(EXTRA_LOCATION))
                    location = extras.getString(EXTRA_LOCATION);

                if (extras.containsKey(EXTRA_IS_APPLICATION_UP))
                    isApplicationUp = extras.getBoolean(EXTRA_IS_APPLICATION_UP);

                if (extras.containsKey(EXTRA_BUTTON_TEXT))
                    buttonText = extras.getString(EXTRA_BUTTON_TEXT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // This instance is not updated with the new extras. Timers are cancelled, the dialog is
        // closed, and the screen finishes and relaunches with the new intent, so onCreate runs
        // again with fresh fields.
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
        finish();
        startActivity(intent);
    }

    private void dismissDialog() {
        try {
            // Nulling after dismiss makes a second call a no-op.
            if (dialogFragment != null) {
                try {
                    dialogFragment.dismiss();
                    dialogFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver listens on the local broadcast action "showMsgBannerAction" only while this
        // screen is resumed.
        newMessageReceiver = new NewMessageReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,
                new IntentFilter("showMsgBannerAction"));
    }

    /**
     * Builds the invite intent that onCreate routes to the invite flow when action is
     * "action_invite_to_play". Unlike createAdminDialogIntent, it sets no launch flags and carries
     * no url, pageName or buttonText.
     */
    public static Intent createPlayIntent(Context context,
                                          String action,
                                          String title,
                                          String desc,
                                          String friendName,
                                          String friendEmail,
                                          String location,
                                          int age,
                                          int sex,
                                          int catId,
                                          int userId,
                                          String avatarLink,
                                          String oneSignalId,
                                          boolean isApplicationUp) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESCRIPTION, desc);
        intent.putExtra(EXTRA_FRIEND_NAME, friendName);
        intent.putExtra(EXTRA_FRIEND_EMAIL, friendEmail);
        intent.putExtra(EXTRA_CAT_ID, catId);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_AGE, age);
        intent.putExtra(EXTRA_SEX, sex);
        intent.putExtra(EXTRA_FRIEND_ID, userId);
        intent.putExtra(EXTRA_AVATAR_LINK, avatarLink);
        intent.putExtra(EXTRA_ONE_SIGNAL_ID, oneSignalId);
        intent.putExtra(EXTRA_IS_APPLICATION_UP, isApplicationUp);
        return intent;
    }

    public static Intent createAdminDialogIntent(Context context,
                                                 String action,
                                                 String title,
                                                 String desc,
                                                 String url,
                                                 String pageName,
                                                 String buttonText,
                                                 int catId) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESCRIPTION, desc);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PAGE_NAME, pageName);
        intent.putExtra(EXTRA_CAT_ID, catId);
        intent.putExtra(EXTRA_BUTTON_TEXT, buttonText);
        // FLAG_ACTIVITY_NEW_TASK allows the start from a non-activity context. With
        // FLAG_ACTIVITY_SINGLE_TOP, a repeat launch while this screen is on top arrives in
        // onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Holds its own copies of the invite values taken at construction. doInBackground loads the
     * avatar, and onPostExecute posts the notification and starts the ringing on the main thread.
     */
    private class ShowNotification extends AsyncTask {

        private String title, description, avatarLink, friendName, friendEmail, friendOneSignalId;
        private int categoryId, friendId;
        private Bitmap avatar;

        private ShowNotification(String title, String description, String avatarLink, int categoryId, String friendName, String friendEmail, int friendId, String onesignalId) {
            this.title = title;
            this.description = description;
            this.avatarLink = avatarLink;
            this.categoryId = categoryId;
            this.friendId = friendId;
            this.friendName = friendName;
            this.friendEmail = friendEmail;
            this.friendOneSignalId = onesignalId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // If loading fails, avatar stays null and the notification is still posted, only
                // without that icon.
                avatar = NotificationHelper.getInstance().getLargeIcon(DialogActivity.this, avatarLink);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                // An invite answered or closed while the avatar loaded gets no notification or sound.
                if (isDialogButtonPressed || isFinishing())
                    return;
                // nextInt(1000000) gives an id from 0 to 999999. It is stored in the outer
                // notificationId so the invite buttons can dismiss this notification.
                Random random = new Random();
                notificationId = random.nextInt(1000000);
                List<CachedNotificationModel> cachedNotificationModels = CacheHelper.getInstance().getAllCachedNotification(DialogActivity.this);
                List<CachedNotificationModel> newInviteCachedModels = new ArrayList<>();

                // Rebuilds the cached invite list: notifications from this same friend are
                // dismissed and dropped, the rest are kept. Once the new entry is appended, this
                // friend has exactly one cached entry.
                for (CachedNotificationModel model : cachedNotificationModels) {
                    if (model.getUserId() == friendId) {
                        NotificationHelper.getInstance().dismissNotification(DialogActivity.this, model.getNotificationId(), false);
                    } else {
                        newInviteCachedModels.add(model);
                    }
                }

                CachedNotificationModel cachedNotificationModel = new CachedNotificationModel();
                cachedNotificationModel.setCategoryId(categoryId);
                cachedNotificationModel.setFireTime(System.currentTimeMillis());
                cachedNotificationModel.setNotificationId(notificationId);
                cachedNotificationModel.setUserName(friendName);
                cachedNotificationModel.setUserId(friendId);
                cachedNotificationModel.setUserAvatar(avatarLink);
                cachedNotificationModel.setOneSignalId(friendOneSignalId);
                newInviteCachedModels.add(cachedNotificationModel);

                CacheHelper.getInstance().cacheInviteNotification(DialogActivity.this, newInviteCachedModels);
                NotificationHelper.getInstance().showNotification(DialogActivity.this,
                        NotificationHelper.BIG_TEXT_TYPE,
                        "action_invite_to_play",
                        friendId,
                        title,
                        description,
                        categoryId,
                        friendOneSignalId,
                        friendEmail,
                        System.currentTimeMillis(),
                        null,
                        avatar,
                        notificationId,
                        true);

                // Ringing starts only here, after the notification exists. The sound is cut at
                // 60000 ms and the vibration at 120000 ms, both within the 180000 ms screen
                // timeout.
                playSound();
                playVibrate();
                handler.postDelayed(disableSound, 1000 * 60);
                handler.postDelayed(disableVibrate, 1000 * 60 * 2);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Showing the lost dialog after resume completes puts the fragment transaction after the
        // activity has restored its state.
        showLostDialogIfAny();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Cancels everything queued on the handler, including the three-minute timeout and
            // both cutoffs, and nothing schedules them again on return. Leaving the screen
            // therefore ends the ringing for good.
            handler.removeCallbacksAndMessages(null);
            pauseSound();
            playVibrate = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            handler.removeCallbacksAndMessages(null);
            pauseSound();
            playVibrate = false;
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Undoes the window flags set in onCreate.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; the extra steps make sure
        // ringing and queued work stop too.
        super.onBackPressed();
        try {
            handler.removeCallbacksAndMessages(null);
            pauseSound();
            playVibrate = false;
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overridden so every closing path cancels queued work and leaves the event bus before
     * closing, and uses the fade-out animation.
     */
    @Override
    public void finish() {

        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Stops the ringing, then counts one decline for userId in the cached map. A missing map entry
     * starts at 1, a count below the limit goes up by 1, and a count at or above the limit is
     * removed and the block dialog shown. The map is saved in every case. The screen finishes
     * unless the block dialog was shown, in which case it stays open for the answer.
     */
    private void addUserToDismissCache(Context context, int userId) {
        handler.removeCallbacksAndMessages(null);
        pauseSound();
        playVibrate = false;
        boolean isShowBlockDialog = false;

        try {
            HashMap<Integer, Integer> dismissedUsers = CacheHelper.getInstance().getCachedDismissedUser(context);

            if (dismissedUsers.size() > 0) {
                if (dismissedUsers.containsKey(userId)) {
                    if (dismissedUsers.get(userId) >= SHOW_BLOCK_DIALOG_LIMIT) {
                        isShowBlockDialog = true;
                        dismissedUsers.remove(userId);
                        showDisablePlayInviteDialog(context, userId);
                    } else {
                        int value = dismissedUsers.get(userId);
                        value += 1;
                        dismissedUsers.put(userId, value);
                    }
                } else {
                    dismissedUsers.put(userId, 1);
                }
            } else
                dismissedUsers.put(userId, 1);
            CacheHelper.getInstance().cacheDismissedUsers(context, dismissedUsers);
            if (!isShowBlockDialog)
                finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ringing and resets the user's decline count by removing the entry. The map is
     * saved back even when nothing changed.
     */
    private void removeUserFromDismissUsers(Context context, int userId) {
        handler.removeCallbacksAndMessages(null);
        pauseSound();
        playVibrate = false;

        try {
            HashMap<Integer, Integer> dismissedUsers = CacheHelper.getInstance().getCachedDismissedUser(context);
            if (dismissedUsers.size() > 0) {
                if (dismissedUsers.containsKey(userId)) {
                    dismissedUsers.remove(userId);
                }
            }
            CacheHelper.getInstance().cacheDismissedUsers(context, dismissedUsers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDisablePlayInviteDialog(Context context, int userId) {
        // Only pending vibration ticks are removed here; on the decline path addUserToDismissCache
        // has already cleared the whole queue.
        handler.removeCallbacksAndMessages(vibrateRunnable);
        pauseSound();
        // The message is formatted with the limit, converted by FontUtils.toPersianNumber, and the
        // friend's name.
        DialogHelper.showDialog(getSupportFragmentManager(), R.string.dialog_block
                , getString(R.string.dialog_block_description_play_invite, FontUtils.toPersianNumber(String.valueOf(SHOW_BLOCK_DIALOG_LIMIT)), friendName),
                R.string.yes, R.string.no, false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        // Starts removing the friend; the screen stays open until the server
                        // answers.
                        blockUser(userId);
                    }

                    @Override
                    public void onRightButtonClick() {
                        // Declining the block resets the count, so the user's next three declines
                        // are counted again before another offer.
                        removeUserFromDismissUsers(context, userId);
                        finish();
                    }
                });
    }

    /**
     * Shows a loading dialog, kept in dialogFragment so dismissDialog can close it, and asks the
     * server to delete the friend. On success the friend is removed locally and the profile's
     * friend count drops by one. On failure a toast reports it. Both outcomes close the dialog and
     * finish the screen.
     */
    private void blockUser(int userId) {
        dialogFragment = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().deleteFriend(userId, new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                try {
                    DataBaseManager.getInstance().deleteFriend(userId);
                    Profile profile = DataBaseManager.getInstance().getProfile();
                    profile.setFriendCount(profile.getFriendCount() - 1);
                    DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                    dismissDialog();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog();
                    Toaster.toast(DialogActivity.this, getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
