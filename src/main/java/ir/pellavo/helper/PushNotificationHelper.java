/*
 * Routes each incoming push payload, by its action string, to some mix of local database writes,
 * system notifications, in-app banners sent as local broadcasts, activity starts and EventBus
 * events, and also builds outgoing payloads that are handed to SendMessageHelper.
 * processReceivedMessage is the single entry point: it reads the stored Profile once, and most
 * cases act only when the payload's receiver id equals that profile's id. Whether the user sees a
 * system notification or an in-app banner or activity depends on NinjaApp.isApplicationUp(). For
 * admin-style pushes shown while the app is not up, the ShowNotification task downloads the images
 * before posting the notification. The static deliveryListener is the only shared state;
 * setDeliveryListener sets it and delivery acknowledgements read it.
 */
package ir.pellavo.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.BackPressed;
import ir.pellavo.event.FriendDontWantToPlay;
import ir.pellavo.event.MessageDelivery;
import ir.pellavo.event.UpdateFriendNotification;
import ir.pellavo.event.UserBlockedMe;
import ir.pellavo.model.AdminMessageExtra;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.ChatModel;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.ui.activity.DialogActivity;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.PurchaseHandler;

import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushNotificationHelper {
    public static final String LOCATION = "location";
    public static final String URL = "url";
    public static final String BODY = "description";
    /**
     * The same id is passed for admin, invite, league, friend and visit notifications, so all of
     * those share one id. Question-result notifications pass a fresh random id instead.
     */
    public static final int ADMIN_NOTIFICATION_ID = 1395;
    public static final String SAVE_MESSAGE = "saved";
    public static final String CAT_ID = "categoryId";
    public static final String PAGE_NAME = "pageName";
    public static final String ICON = "icon";
    public static final String TITLE = "title";
    public static final String AGE = "age";
    public static final String SEX = "sex";
    public static final String CHAT_MSG = "wsChat";
    public static final String CHAT_RECIEVER_ID = "receiverId";
    public static final String CHAT_SENDER_ID = "senderId";
    public static final String CHAT_SENDER_GCM_ID = "senderGcmId";
    public static final String CHAT_SENDER_EMAIL = "senderEmail";
    public static final String CHAT_SENDER_NAME = "senderName";
    public static final String CHAT_SENDER_AVATAR = "senderAvatar";
    public static final String SPECIAL_TIME = "specialTime";
    /**
     * Extra key under which every "showMsgBannerAction" broadcast carries the action, so the
     * receiver can tell banner kinds apart.
     */
    public static final String ACTION_TYPE = "action";
    /**
     * The action values from here on are the strings matched by the switch in
     * processReceivedMessage and set on outgoing payloads by the send methods.
     */
    public static final String ACTION_ADMIN = "action_admin";
    public static final String ACTION_CHAT = "action_chat";
    public static final String ACTION_LEAGUE = "action_league";
    public static final String ACTION_QUESTION_CONFIRMED = "action_question_confirmed";
    public static final String ACTION_FRIEND_REQUEST_ACCEPTED = "action_friend_request_accepted";
    public static final String ACTION_FRIEND_REQUEST = "action_friend_request";
    public static final String ACTION_VISIT_PROFILE = "action_visit_profile";
    /**
     * Product 1000 * 60 * 3 = 180,000 milliseconds.
     */
    public static final long ONLINE_PUSH_ALIVE_TIME = 1000 * 60 * 3; // 3 minutes
    /**
     * Prefix placed before both visit-profile descriptions.
     */
    public static final String SPEAKER_EMOJI = "\uD83D\uDCE3 ";
    public static final String ACTION_CHAT_DELIVERED = "action_delivered";
    public static final String ACTION_OPEN_LINK = "openLink";
    public static final String ACTION_OPEN_PAGE = "openPage";
    public static final String ACTION_OPEN_WEB_VIEW_LINK = "webViewLink";
    public static final String ACTION_QUESTION_DENIED = "action_question_denied";
    public static final String ACTION_FRIEND_IS_PLAYING = "action_friend_is_playing";
    public static final String ACTION_DONOT_WANT_TO_PLAY = "action_do_not_want_to_play";
    public static final String ACTION_BACK_PRESSED = "action_back_pressed";
    public static final String ACTION_DELIVERY = "action_delivery";
    public static final String ACTION_BLOCK = "action_block";
    /**
     * Banner extra key holding a drawable resource id, set by showMessageBanner in place of an
     * avatar link.
     */
    public static final String AVATAR_RESOURCE = "avatarResource";
    /**
     * Holds a single listener at a time; setDeliveryListener replaces it. When it is null,
     * delivery acknowledgements only update the database.
     */
    private static ChatDetailActivity.MessageDeliveryListener deliveryListener;
    public static final String ACTION_INVITE_TO_PLAY = "action_invite_to_play";
    public static final String ACTION_INVITE = "action_invite";
    public static final String ACTION_OPEN_APP = "openApp";

    /**
     * handle push notification chat message and other types and saved in local database and show in notification bar and change layout data
     */
    public static void processReceivedMessage(Context context, PushNotificationData data) {
        // A null payload or one with no action is dropped silently: nothing is stored, shown or
        // broadcast.
        if (data == null || TextUtils.isEmpty(data.getAction()))
            return;
        // Read once and reused by most cases. Every case that compares profile.getId(), except
        // ACTION_INVITE_TO_PLAY, dereferences it without a null check, so those cases require a
        // stored profile.
        Profile profile = DataBaseManager.getInstance().getProfile();
        switch (data.getAction()) {
            case ACTION_CHAT:
                // chat handling is disabled; the message is read but not processed
                String chatMessageString = new Gson().toJson(data.getWsChat());
                data.getReceiverId();
                data.getSenderId();
                DataBaseManager.getInstance().getProfile().getId();
                break;
            case ACTION_CHAT_DELIVERED:
                // The acknowledgement comes from the peer who received our messages, so its sender
                // id names that peer. For example, after we message user 9, user 9's ack carries
                // senderId 9, and our stored messages to 9 are the ones marked delivered.
                int recieverId = data.getSenderId();

                List<ChatModel> models = DataBaseManager.getInstance().getSuccessChatModels(recieverId);
                // True only when the stored sender-id preference equals the peer, which this code
                // uses to mean that peer's chat is the one currently open.
                boolean isInChat = PreferenceHandler.getSenderId(context) == recieverId;

                for (ChatModel model : models) {
                    // Both the database row and the in-memory model are updated, so the listener
                    // receives a model already in the delivered state. An empty list changes
                    // nothing.
                    DataBaseManager.getInstance().updateChatState(model.getId(), ChatModel.STATE_MESSAGE_DELIVERD);
                    model.setState(ChatModel.STATE_MESSAGE_DELIVERD);
                    // The listener is called once per message, and only when that chat is open and
                    // a listener is registered. Otherwise the change is visible only in the
                    // database.
                    if (isInChat && deliveryListener != null)
                        deliveryListener.onMessageDelivered(model, recieverId, false);
                }
                break;

            case ACTION_DELIVERY: {
                // Pushes addressed to a different profile id are ignored; a matching one becomes a
                // MessageDelivery event carrying the delivery type.
                if (profile.getId() == data.getReceiverId()) {
                    MessageDelivery messageDelivery = new MessageDelivery(data.getSenderId(), data.getReceiverId(), data.getDeliverType());
                    EventBus.getDefault().post(messageDelivery);
                }
            }
            break;

            case ACTION_ADMIN:
            case ACTION_OPEN_PAGE:
            case ACTION_OPEN_LINK:
            case ACTION_OPEN_WEB_VIEW_LINK: {

                // Admin, open-page, open-link and web-view-link pushes share this path: build a
                // NotificationModel, optionally store it, then show it.
                NotificationModel notificationModel = new NotificationModel();
                notificationModel.actionType = data.getAction();
                // The resource title is a default; the next check replaces it with the payload
                // title when that title is non-empty.
                notificationModel.setTitle(context.getString(R.string.admin_message));

                if (!TextUtils.isEmpty(data.getTitle()))
                    notificationModel.setTitle(data.getTitle());

                // A payload with no description is dropped before anything is stored. The return
                // also skips the "updateMainNotif" broadcast.
                if (TextUtils.isEmpty(data.getDescription()))
                    return;

                notificationModel.text = data.getDescription();
                notificationModel.pageName = data.getPageName();
                notificationModel.url = data.getUrl();

                // When a category id is present it must be numeric text, or parseInt throws here.
                // When it is absent, the payload's own value is set to "-1" so the later parseInt
                // calls in this branch and in ShowNotification receive a number. The model's
                // categoryId then keeps its default.
                if (!TextUtils.isEmpty(data.getCategoryId()))
                    notificationModel.categoryId = Integer.parseInt(data.getCategoryId());
                else
                    data.setCategoryId("-1");

                notificationModel.icon = data.getIcon();
                notificationModel.bigImage = data.getBigImage();

                // Saving is the default. Only the exact, case-sensitive string "false" turns it
                // off; "FALSE", "0" or an empty value still save.
                boolean isSaved = true;

                if (!TextUtils.isEmpty(data.getSaved()) && data.getSaved() != null
                        && data.getSaved().equals("false"))
                    isSaved = false;

                notificationModel.isViewed = false;
                notificationModel.setDate(System.currentTimeMillis());
                notificationModel.type = NotificationModel.ADMIN_TYPE;
                notificationModel.buttonText = data.getButtonText();

                // The record is stored before any display decision, so it is kept even if the user
                // is in a game and nothing is shown.
                if (isSaved)
                    DataBaseManager.getInstance().insertNotification(notificationModel);

                // When the app is not up, image loading and posting happen in ShowNotification.
                // The break leaves the switch at once, so "updateMainNotif" is sent only on the
                // app-up paths.
                if (!NinjaApp.isApplicationUp()) {
                    new ShowNotification(data, notificationModel).execute();
                    break;
                } else {
                    // showDetail takes priority: when both flags are set, only the detail intent
                    // is built and the dialog is never used.
                    if (data.isShowDetail()) {

                        Intent resultIntent = NotificationHelper.getInstance()
                                .createIntent(context,
                                        data.getTitle(), data.getAction(),
                                        data.getUrl(), data.getPageName(),
                                        Integer.parseInt(data.getCategoryId()),
                                        data.isShowDetail(),
                                        data.isShowDialog(), notificationModel);

                        // NEW_TASK is needed because the given context need not be an Activity,
                        // and Android refuses to start an activity from a non-Activity context
                        // without it.
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // While the user is in a game, the intent is built but not started, and no
                        // banner is sent in its place.
                        if (!PreferenceHandler.isInGame(context))
                            context.startActivity(resultIntent);
                    } else if (data.isShowDialog()) {
                        Intent resultIntent = DialogActivity.createAdminDialogIntent(
                                context, data.getAction(), data.getTitle(),
                                data.getDescription(), data.getUrl(),
                                data.getPageName(), data.getButtonText(),
                                notificationModel.categoryId);

                        if (!PreferenceHandler.isInGame(context)) {
                            context.startActivity(resultIntent);
                        }
                    } else {
                        // With neither detail nor dialog requested, a banner is broadcast. It is
                        // always labelled ACTION_ADMIN, even for open-page or open-link pushes.
                        Intent intent = new Intent();
                        intent.setAction("showMsgBannerAction");
                        intent.putExtra(PushNotificationHelper.ACTION_TYPE, PushNotificationHelper.ACTION_ADMIN);
                        intent.putExtra("senderName", data.getTitle());
                        intent.putExtra("msg", data.getDescription());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

                // Asks any listening screen to refresh its notification list after the new record
                // was stored.
                Intent intent = new Intent();
                intent.setAction("updateMainNotif");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                break;
            }

            case ACTION_INVITE:
                // The sender name, when present, is used to personalise the text; otherwise the
                // fixed invite string is used.
                String inviteText = null;
                if (!TextUtils.isEmpty(data.getSenderName())) {
                    inviteText = GeneralHelper.getInviteText(data.getSenderName());
                } else {
                    inviteText = context.getString(R.string.inviteText);
                }
                Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                // Posted as a system notification whether or not the app is up. Sender id 0 is
                // passed because an invite carries no sender to open.
                NotificationHelper.getInstance()
                        .showNotification(context,
                                NotificationHelper.BIG_TEXT_TYPE,
                                ACTION_INVITE,
                                0,
                                context.getString(R.string.boom_fa),
                                inviteText,
                                null,
                                null,
                                bigIcon,
                                ADMIN_NOTIFICATION_ID
                                , data.getOneSignalNotificationId());
                EventBus.getDefault().post(new UpdateFriendNotification());

                break;

            case ACTION_INVITE_TO_PLAY: {
                // This is the only case that checks profile for null before comparing ids; a match
                // hands the payload to InviteToPlayHelper.
                if (profile != null && profile.getId() == data.getReceiverId()) {
                    InviteToPlayHelper.processInviteMessage(data);
                }
                break;
            }
            case ACTION_LEAGUE: {
                // League results need the extra JSON. Without it the push is ignored and no coin
                // refresh is requested.
                if (TextUtils.isEmpty(data.getExtra()))
                    return;

                // Starts an asynchronous coin refresh and does not wait for it; the message below
                // is built and shown independently of the result.
                updateCoin();
                Gson gson = new Gson();
                AdminMessageExtra adminMessageExtra = gson.fromJson(data.getExtra(), AdminMessageExtra.class);
                // The extra's id selects a locally stored category, which is dereferenced at once,
                // so that category must already exist in the database.
                Category category = DataBaseManager.getInstance().getCategory(adminMessageExtra.getId());
                String title = context.getString(R.string.league_dialog_title, category.getName());
                String description = context.getString(R.string.league_dialog_description, category.getName());
                // The position selects the text. For example, position 2 gives the second-position
                // text with the category's second prize in Persian digits. Any position other than
                // 1 to 3 keeps the generic description set just above.
                switch (adminMessageExtra.getPosition()) {
                    case 1:
                        description = context.getString(R.string.league_first_position_description,
                                category.getName(),
                                FontUtils.toPersianNumber(String.valueOf(category
                                        .getFirstPrize())));
                        break;
                    case 2:
                        description = context.getString(R.string.league_second_position_description,
                                category.getName(),
                                FontUtils.toPersianNumber(String.valueOf(category
                                        .getSecondPrize())));
                        break;
                    case 3:
                        description = context.getString(R.string.league_third_position_description,
                                category.getName(),
                                FontUtils.toPersianNumber(String.valueOf(category
                                        .getThirdPrize())));
                        break;
                }

                // The system notification gets a circle-cropped medal bitmap. The in-app banner
                // instead receives the medal's resource id through showMessageBanner.
                if (!NinjaApp.isApplicationUp()) {
                    Bitmap tala = BitmapFactory.decodeResource(context.getResources(), R.mipmap.medal_tala);
                    tala = ImageLoaderHelper.getCircleBitmap(tala);
                    NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, ACTION_LEAGUE, data.getSenderId(), title, description, data.getExtra(), null, tala,
                            ADMIN_NOTIFICATION_ID, data.getOneSignalNotificationId(), R.color.app_yellow);
                } else {
                    showMessageBanner(context, R.mipmap.medal_tala,
                            ACTION_LEAGUE, title,
                            description, data.getExtra());
                }
                // Stored as an admin notification on both display paths, after the display call.
                saveAdminNotification(ACTION_LEAGUE, title, description, data.getExtra());
                break;
            }

            case ACTION_QUESTION_CONFIRMED:
                // As with league results, the extra JSON is required, and the coin refresh runs
                // only when it is present.
                if (TextUtils.isEmpty(data.getExtra()))
                    return;

                updateCoin();
                Bitmap boomBitmap;
                // Any int, including negative values. Each confirmation gets its own notification
                // id instead of sharing ADMIN_NOTIFICATION_ID.
                int rndInt = new Random().nextInt();
                AdminMessageExtra _adminMessageExtra = new Gson().fromJson(data.getExtra(), AdminMessageExtra.class);
                Profile self_profile = DataBaseManager.getInstance().getProfile();
                String questionTitle = _adminMessageExtra.getQuestionTitle();
                String alertTitle = context.getString(R.string.check_question_title);
                // The user's display name and the question title are wrapped in double quotes, and
                // the prize is converted to Persian digits before formatting.
                String alertDescription = "\u200F" + context.getString(R.string.check_question_confirmed_description,
                        "\"" + self_profile.getDisplayName() + "\"",
                        "\"" + questionTitle + "\"",
                        FontUtils.toPersianNumber(_adminMessageExtra.getPrize()));

                if (!NinjaApp.isApplicationUp()) {
                    boomBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    // The system notification is posted with action "alarmActionFreeCoin", while
                    // the banner and the stored record use ACTION_QUESTION_CONFIRMED.
                    NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, "alarmActionFreeCoin", data.getSenderId(), alertTitle, alertDescription,
                            data.getExtra(), null, boomBitmap, rndInt, data.getOneSignalNotificationId());
                } else {
                    showMessageBanner(context, R.mipmap.ic_launcher,
                            ACTION_QUESTION_CONFIRMED, alertTitle,
                            alertDescription, data.getExtra());
                }
                saveAdminNotification(ACTION_QUESTION_CONFIRMED, alertTitle, alertDescription, data.getExtra());
                break;

            case ACTION_QUESTION_DENIED:
                // Same flow as a confirmation except that no coin refresh is started and the
                // denial cause is appended after a line break.
                if (TextUtils.isEmpty(data.getExtra()))
                    return;
                AdminMessageExtra deniedExtra = new Gson().fromJson(data.getExtra(), AdminMessageExtra.class);
                Profile deniedProfile = DataBaseManager.getInstance().getProfile();
                String deniedQuestionTitle = deniedExtra.getQuestionTitle();
                String deniedAlertTitle = context.getString(R.string.check_question_title);
                String deniedAlertDescription = "\u200F" + context.getString(R.string.check_question_denied_description,
                        "\"" + deniedProfile.getDisplayName() + "\"",
                        "\"" + deniedQuestionTitle + "\"") + "\r\n" + deniedExtra.getDeniedCause();

                Bitmap deniedBitmap;
                // A fresh random id again, so each denial gets its own notification.
                int deniedNotificationId = new Random().nextInt();

                if (!NinjaApp.isApplicationUp()) {
                    deniedBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, "alarmActionFreeCoin", data.getSenderId(), deniedAlertTitle, deniedAlertDescription,
                            data.getExtra(), null, deniedBitmap, deniedNotificationId, data.getOneSignalNotificationId());
                } else
                    showMessageBanner(context, R.mipmap.ic_launcher,
                            ACTION_QUESTION_DENIED, deniedAlertTitle,
                            deniedAlertDescription, data.getExtra());

                saveAdminNotification(ACTION_QUESTION_DENIED, deniedAlertTitle, deniedAlertDescription, data.getExtra());

                break;

            case ACTION_FRIEND_REQUEST_ACCEPTED:
                // Handled only for the addressed profile. The display honours the
                // visit-notification setting and uses ACTION_VISIT_PROFILE as the notification
                // action.
                if (profile.getId() == data.getReceiverId()) {
                    String _description = context.getString(R.string.friend_request_accepted, data.getSenderName());
                    if (!NinjaApp.isApplicationUp()) {

                        // The large icon is built from the sender's avatar link.
                        Bitmap bigIcon1 = NotificationHelper.getInstance().getLargeIcon(context, data.getSenderAvatar());
                        if (PreferenceHandler.getVisitNotificationStatus(context))
                            NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, ACTION_VISIT_PROFILE, data.getSenderId(), context.getString(R.string.boom_fa), _description, null, null, bigIcon1,
                                    ADMIN_NOTIFICATION_ID, data.getOneSignalNotificationId());
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("showMsgBannerAction");
                        intent.putExtra(PushNotificationHelper.ACTION_TYPE, data.getAction());
                        intent.putExtra("senderName", data.getSenderName());
                        intent.putExtra("msg", _description);
                        intent.putExtra("avatarLink", data.getSenderAvatar());
                        intent.putExtra(SEX, data.getSex());

                        // With the setting off, neither the banner nor the sound is produced, but
                        // the storage and events below still run.
                        if (PreferenceHandler.getVisitNotificationStatus(context)) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            NotificationHelper.getInstance().playNotificationSound(context);
                        }
                    }

                    // main notifications
                    Intent intent1 = new Intent();
                    intent1.setAction("updateMainNotif");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

                    // The sender is stored as a friend and the profile's friend count rises by one
                    // and is saved. Each accepted push adds one more.
                    Friend friend = new Friend(data.getSenderId(), data.getSenderName(), data.getSenderAvatar(), data.getSenderLocation(), data.getAge(),
                            data.getSex());
                    DataBaseManager.getInstance().insertFriend(friend);
                    profile.setFriendCount(profile.getFriendCount() + 1);
                    DataBaseManager.getInstance().updateProfile(profile, profile.getId());

                    // Also recorded in the visit list as an unseen friend-request-accepted entry,
                    // then listeners are told to refresh.
                    DataBaseManager.getInstance().insertVisitProfile(NotificationModel.createFriendRequestAcceptedNotificationModel(data.getSenderId(), data.getSenderName(), data.getSenderAvatar(),
                            System.currentTimeMillis(), data.getAge(), data.getSex(), NotificationModel.STATE_NOT_SEEN));
                    EventBus.getDefault().post(new UpdateFriendNotification());
                }
                break;

            case ACTION_FRIEND_REQUEST:
                if (profile.getId() == data.getReceiverId()) {
                    // The pending request count is incremented and saved before any display, so it
                    // changes even when notifications for requests are turned off.
                    profile.setFriendRequestCount(profile.getFriendRequestCount() + 1);
                    DataBaseManager.getInstance().updateProfile(profile, profile.getId());

                    // Without a request description the plain received text is used; with one, the
                    // text that includes that description is used.
                    String description1 = TextUtils.isEmpty(data.getDescription()) ? context.getString(R.string.friend_request_received, data.getSenderName()) : context.getString(R.string.friend_request_received_with_description, data.getSenderName(), data.getDescription());

                    if (!NinjaApp.isApplicationUp()) {
                        Bitmap bigIcon1 = NotificationHelper.getInstance().getLargeIcon(context, data.getSenderAvatar());
                        // Governed by the friend-request setting rather than the visit setting
                        // used by accepted requests and profile visits.
                        if (PreferenceHandler.getFriendRequestNotificationStatus(context))
                            NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, ACTION_FRIEND_REQUEST, data.getSenderId(), context.getString(R.string.boom_fa), description1, null, null, bigIcon1,
                                    ADMIN_NOTIFICATION_ID, data.getOneSignalNotificationId());
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("showMsgBannerAction");
                        intent.putExtra(PushNotificationHelper.ACTION_TYPE, data.getAction());
                        intent.putExtra("senderName", data.getSenderName());
                        intent.putExtra("msg", description1);
                        intent.putExtra("avatarLink", data.getSenderAvatar());
                        intent.putExtra(SEX, data.getSex());

                        if (PreferenceHandler.getFriendRequestNotificationStatus(context)) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            NotificationHelper.getInstance().playNotificationSound(context);
                        }
                    }

                    Intent intent = new Intent();
                    intent.setAction("updateMainNotif");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    EventBus.getDefault().post(new UpdateFriendNotification());
                }
                break;
            case ACTION_VISIT_PROFILE: {
                // The visit is dropped when it is addressed to another profile, when the sender is
                // this profile itself, or when no context is given.
                if (data.getReceiverId() != profile.getId())
                    return;

                if (profile.getId() == data.getSenderId())
                    return;

                if (context == null)
                    return;

                DataBaseManager.getInstance().insertVisitProfile(NotificationModel.createVisitProfileModel(NotificationModel.VISIT_TYPE
                        , data.getSenderId(), data.getSenderName(), data.getSenderAvatar(), System.currentTimeMillis(),
                        data.getAge(), data.getSex(), NotificationModel.STATE_NOT_SEEN));
                // Counted after the insert, so it includes this visit. A count of 1 names the
                // sender with the male or female form of address; for example, a count of 3 gives
                // the multi-visit text with 3 in Persian digits and the launcher icon.
                int newNotifCount = DataBaseManager.getInstance().getUnseenNotificationCount();
                String description = null;
                boolean showDefaultAvatar = false;
                if (newNotifCount == 1) {
                    // Any sex value other than Profile.SEX_TYPE_MALE gets the female form.
                    description = SPEAKER_EMOJI + context.getString(R.string.visit_single_text, data.getSex() == Profile.SEX_TYPE_MALE ? context.getString(R.string.sir) : context.getString(R.string.mam),
                            data.getSenderName());
                } else {
                    description = SPEAKER_EMOJI + context.getString(R.string.visit_multi_text, FontUtils.toPersianNumber(String.valueOf(newNotifCount)));
                    // Several unseen visits are summarised, so no single avatar is shown: the
                    // launcher icon goes in the notification and sex 0 goes in the banner.
                    showDefaultAvatar = true;
                }

                if (!NinjaApp.isApplicationUp()) {
                    Bitmap icon = null;
                    if (showDefaultAvatar)
                        icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    else
                        icon = NotificationHelper.getInstance().getLargeIcon(context, data.getSenderAvatar());
                    if (PreferenceHandler.getVisitNotificationStatus(context))
                        NotificationHelper.getInstance().showNotification(context, NotificationHelper.BIG_TEXT_TYPE, ACTION_VISIT_PROFILE, data.getSenderId(), context.getString(R.string.boom_fa), description, null, null, icon,
                                ADMIN_NOTIFICATION_ID, data.getOneSignalNotificationId());
                } else {
                    Intent intent = new Intent();
                    intent.setAction("showMsgBannerAction");
                    intent.putExtra(PushNotificationHelper.ACTION_TYPE, ACTION_VISIT_PROFILE);
                    intent.putExtra("senderName", data.getSenderName());
                    intent.putExtra("msg", description);

                    // Both branches send the avatar link; only the sex value differs.
                    if (!showDefaultAvatar) {
                        intent.putExtra("avatarLink", data.getSenderAvatar());
                        intent.putExtra(SEX, data.getSex());
                    } else {
                        intent.putExtra("avatarLink", data.getSenderAvatar());
                        intent.putExtra(SEX, 0);
                    }

                    if (PreferenceHandler.getVisitNotificationStatus(context)) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        NotificationHelper.getInstance().playNotificationSound(context);
                    }
                }
                // Sent even when the visit setting suppressed the notification or banner, because
                // the visit was stored.
                Intent intent = new Intent();
                intent.setAction("updateMainNotif");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                EventBus.getDefault().post(new UpdateFriendNotification());

                break;
            }
            case ACTION_DONOT_WANT_TO_PLAY:
                // This case and ACTION_FRIEND_IS_PLAYING post the same event type, with false here
                // and true there as its flag.
                if (profile.getId() == data.getReceiverId()) {
                    EventBus.getDefault().post(new FriendDontWantToPlay(data.getSenderId(), false));
                }
                break;
            case ACTION_FRIEND_IS_PLAYING:
                if (profile.getId() == data.getReceiverId()) {
                    EventBus.getDefault().post(new FriendDontWantToPlay(data.getSenderId(), true));
                }
                break;
            case ACTION_BACK_PRESSED:
                if (profile.getId() == data.getReceiverId()) {
                    EventBus.getDefault().post(new BackPressed(data.getSenderId()));
                }
                break;
            case ACTION_BLOCK:
                // Reads the profile again from the database rather than using the one loaded at
                // the top.
                if (data.getReceiverId() == DataBaseManager.getInstance().getProfile().getId()) {
                    EventBus.getDefault().post(new UserBlockedMe(data.getSenderId()));
                }
        }
    }

    /**
     * Shared banner for league and question results. The title travels under "senderName", the
     * icon as a resource id and sex as 0. The sound always plays here, with no preference check.
     */
    private static void showMessageBanner(Context context, int icon,
                                          String action, String title,
                                          String description, String extra) {
        Intent intent = new Intent();
        intent.setAction("showMsgBannerAction");
        intent.putExtra(PushNotificationHelper.ACTION_TYPE, action);
        intent.putExtra("senderName", title);
        intent.putExtra("msg", description);
        intent.putExtra("extra", extra);
        intent.putExtra(AVATAR_RESOURCE, icon);
        intent.putExtra(SEX, 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        NotificationHelper.getInstance().playNotificationSound(context);
    }

    /**
     * Writes through insertAdminNotification with the extra JSON kept, so league and question
     * results are stored with their payload for later use.
     */
    private static void saveAdminNotification(String actionType,
                                              String title,
                                              String description,
                                              String extra) {
        NotificationModel notificationModel = new NotificationModel();
        notificationModel.actionType = actionType;
        notificationModel.title = title;
        notificationModel.text = description;
        notificationModel.extra = extra;
        notificationModel.date = System.currentTimeMillis();
        notificationModel.type = NotificationModel.ADMIN_TYPE;
        DataBaseManager.getInstance().insertAdminNotification(notificationModel);
    }

    /**
     * Used only by the admin branch when the app is not up. doInBackground downloads bitmaps off
     * the main thread; onPostExecute then posts the notification on the main thread.
     */
    private static class ShowNotification extends AsyncTask {
        private Bitmap avatar;
        private Bitmap bigImage;
        private PushNotificationData data;
        private NotificationModel model;

        private ShowNotification(PushNotificationData data, NotificationModel model) {
            this.data = new PushNotificationData();
            this.model = new NotificationModel();

            // These assignments replace the empty objects created just above, so the task holds
            // the caller's payload and model.
            this.data = data;
            this.model = model;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            try {

                // An icon URL is downloaded; without one, the launcher icon is used. If the
                // download throws, the catch leaves avatar as it was and also skips the big-image
                // download.
                if (!TextUtils.isEmpty(data.getIcon())) {
                    avatar = ImageLoaderHelper.getBitmapFromURL(data.getIcon());
                } else {
                    avatar = BitmapFactory.decodeResource(NinjaApp.getAppContext().getResources(),
                            R.mipmap.ic_launcher);
                }

                // The big image is optional; when it is missing or fails to load, bigImage stays
                // null.
                if (!TextUtils.isEmpty(data.getBigImage())) {
                    Logger.d("big image url not null . . .");

                    bigImage = ImageLoaderHelper.getBitmapFromURL(data.getBigImage());
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            int style = 0;

            // The style value depends only on whether the big image loaded.
            if (bigImage != null) {
                style = 4;
                Logger.d("big image loaded . . .");
            } else {
                Logger.d("big image not loaded . . .");
                style = 2;
            }

            // parseInt receives either the numeric id checked earlier or the "-1" set when the
            // payload had none.
            NotificationHelper.getInstance()
                    .showNotification(NinjaApp.getAppContext(),
                            style, data.getTitle(),
                            data.getDescription(), data.getAction(),
                            Integer.parseInt(data.getCategoryId()),
                            data.getPageName(), data.getUrl(),
                            avatar, bigImage, ADMIN_NOTIFICATION_ID,
                            data.getOneSignalNotificationId(),
                            data.isShowDetail(), data.isShowDialog(), model);
        }
    }


    /**
     * set chat message delivery listener.
     */
    public static void setDeliveryListener(ChatDetailActivity.MessageDeliveryListener messageDeliveryListener) {
        // Passing null stops delivery callbacks; the static field keeps whatever listener was last
        // set.
        deliveryListener = messageDeliveryListener;
    }

    public static void sendUpdateNotification(int userReceiverId, String userReceiverGcmId, int userSenderId, String title, String description, String imageUrl) {
        // Builds an open-link payload with a fixed URL and the given image as its icon. The
        // receiver handles it through the admin branch, which drops it if the description is
        // empty.
        PushNotificationData data = new PushNotificationData();
        data.setAction(ACTION_OPEN_LINK);
        data.setReceiverId(userReceiverId);
        data.setSenderId(userSenderId);
        data.setTitle(title);
        data.setDescription(description);
        data.setUrl("https://cafebazaar.ir/app/ir.idek.boom/?l=fa");
        data.setIcon(imageUrl);

        SendMessageHelper.sendMessage(data, userReceiverGcmId, null);
    }

    public static void sendBackPressedEvent(int selfId, int targetId, String targetGcmId) {
        // On the receiving side, ACTION_BACK_PRESSED posts a BackPressed event for this sender
        // only when the receiver id matches there.
        PushNotificationData data = new PushNotificationData();
        data.setAction(ACTION_BACK_PRESSED);
        data.setSenderId(selfId);
        data.setReceiverId(targetId);
        SendMessageHelper.sendMessage(data, targetGcmId, null);
    }

    public static void sendDelivery(int receiverUserId, String receiverGcm, String type) {
        // The sender id comes from the stored profile, so a profile must exist. The receiver turns
        // this into a MessageDelivery event carrying the type.
        Profile profile = DataBaseManager.getInstance().getProfile();
        PushNotificationData data = new PushNotificationData();
        data.setAction(ACTION_DELIVERY);
        data.setSenderId(profile.getId());
        data.setReceiverId(receiverUserId);
        data.setDeliverType(type);
        SendMessageHelper.sendMessage(data, receiverGcm, null);
    }

    /**
     * update user coin from server
     */
    private static void updateCoin() {
        // Fire-and-forget: on success the coin count derived by PurchaseHandler.changeCoin and the
        // timed coins are written to the database. A failure response is ignored, and exceptions
        // are printed, never rethrown.
        try {
            ServiceHelper.getInstance().getUserCoin(new Callback<CoinResponse>() {
                @Override
                public void success(CoinResponse coinResponse,
                                    Response response) {
                    try {
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse),
                                coinResponse.getTimedCoin());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
