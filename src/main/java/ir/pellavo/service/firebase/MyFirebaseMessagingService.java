/*
 * Turns each incoming Firebase data message into a PushNotificationData and hands it to
 * PushNotificationHelper.processReceivedMessage. Messages with no data map or no "action" key are
 * dropped. Each other known key is copied through its matching setter: numeric fields are parsed
 * as int or long, "wsChat" is parsed from JSON with Gson, and three flags are set only when their
 * value is exactly "true". Any exception while parsing, such as a non-numeric "senderId" or
 * malformed chat JSON, is caught and printed, and that message is dropped without reaching the
 * helper.
 */
package ir.pellavo.service.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.model.websocket.WsChat;
import ir.pellavo.util.Logger;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Keys of the data map read below; each is matched exactly, case included.
     */
    private final String START_PLAYING = "startPlaying";
    private final String DELIVER_TYPE = "deliverType";
    private final String EXTRA = "extra";
    private final String SHOW_DETAIL = "showDetail";
    private final String SHOW_DIALOG = "showDialog";
    private final String BIG_IMAGE = "bigImage";
    private final String USER_NAME = "senderUserName";
    private final String LOCATION = "senderLocation";
    private final String BUTTON_TEXT = "buttonText";
    public static final String GCM_KEY = "key=YOUR_SERVER_KEY";
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            Logger.d("Gcm message received, " + remoteMessage.getData().toString());
            PushNotificationData notificationData = new PushNotificationData();
            Map<String, String> data = remoteMessage.getData();
            if (data == null) return;

            // Action is the only required key; without it the message is ignored entirely.
            if (!data.containsKey("action")) return;
            String action = data.get("action");
            notificationData.setAction(action);

            // Only the presence of the key is checked; the time itself comes from
            // RemoteMessage.getSentTime().
            if (data.containsKey("google.sent_time")) {
                notificationData.setSendTime(remoteMessage.getSentTime());
            }

            // A present but malformed value makes Gson throw, which aborts the whole message at
            // the catch below.
            if (data.containsKey("wsChat")) {
                String wsChat = data.get("wsChat");
                WsChat jsonChat = new Gson().fromJson(wsChat, WsChat.class);
                notificationData.setWsChat(jsonChat);
            }

            // Integer.parseInt throws NumberFormatException on a non-numeric value such as "12a",
            // which drops the whole message, not just this field.
            if (data.containsKey("receiverId")) {
                notificationData.setReceiverId(Integer.parseInt(data.get("receiverId")));
            }

            if (data.containsKey("senderId")) {
                notificationData.setSenderId(Integer.parseInt(data.get("senderId")));
            }
            // Parsed as a long, unlike the int ids above.
            if (data.containsKey("specialTime")) {
                notificationData.setSpecialTime(Long.parseLong(data.get("specialTime")));
            }

            if (data.containsKey("title")) {
                notificationData.setTitle(data.get("title"));
            }

            if (data.containsKey("description")) {
                notificationData.setDescription(data.get("description"));
            }

            // These four fields test the value with isEmpty instead of testing for the key. A key
            // present with an empty string therefore leaves the field unset, whereas title or
            // description would be set to the empty string.
            if (!TextUtils.isEmpty(data.get("pageName"))) {
                notificationData.setPageName(data.get("pageName"));
            }

            if (!TextUtils.isEmpty(data.get("url"))) {
                notificationData.setUrl(data.get("url"));
            }

            if (!TextUtils.isEmpty(data.get("categoryId"))) {
                notificationData.setCategoryId(data.get("categoryId"));
            }

            if (!TextUtils.isEmpty(data.get("icon"))) {
                notificationData.setIcon(data.get("icon"));
            }

            if (data.containsKey("saved")) {
                notificationData.setSaved(data.get("saved"));
            }

            if (data.containsKey("senderName")) {
                notificationData.setSenderName(data.get("senderName"));
            }

            if (data.containsKey("senderAvatar")) {
                notificationData.setSenderAvatar(data.get("senderAvatar"));
            }

            if (data.containsKey("age")) {
                notificationData.setAge(Integer.parseInt(data.get("age")));
            }

            if (data.containsKey("sex")) {
                notificationData.setSex(Integer.parseInt(data.get("sex")));
            }

            if (data.containsKey("senderGcmId")) {
                notificationData.setSenderGcmId(data.get("senderGcmId"));
            }

            if (data.containsKey(BIG_IMAGE)) {
                notificationData.setBigImage(data.get(BIG_IMAGE));
            }

            if (data.containsKey(USER_NAME)) {
                notificationData.setSenderUserName(data.get(USER_NAME));
            }

            if (data.containsKey(LOCATION)) {
                notificationData.setSenderLocation(data.get(LOCATION));
            }

            // Only the exact lowercase string "true" sets the flag; "TRUE", "1" or an empty value
            // leave it at whatever PushNotificationData holds by default.
            if (data.containsKey(START_PLAYING)) {
                String startPlaying = data.get(START_PLAYING);
                if (!TextUtils.isEmpty(startPlaying) && startPlaying.equals("true")) {
                    notificationData.setStartPlaying(true);
                }
            }

            if (data.containsKey(SHOW_DETAIL)) {
                String showDetail = data.get(SHOW_DETAIL);
                if (!TextUtils.isEmpty(showDetail) && showDetail.equals("true")) {
                    notificationData.setShowDetail(true);
                }
            }

            if (data.containsKey(SHOW_DIALOG)) {
                String showDialog = data.get(SHOW_DIALOG);
                if (!TextUtils.isEmpty(showDialog) && showDialog.equals("true")) {
                    notificationData.setShowDialog(true);
                }
            }

            if (data.containsKey(DELIVER_TYPE)) {
                notificationData.setDeliverType(data.get(DELIVER_TYPE));
            }

            if (data.containsKey(EXTRA)) {
                notificationData.setExtra(data.get(EXTRA));
            }

            if (data.containsKey(BUTTON_TEXT)) {
                notificationData.setButtonText(data.get(BUTTON_TEXT));
            }

            // Reached only when every parse above succeeded; the service itself is passed as the
            // first argument.
            PushNotificationHelper.processReceivedMessage(this, notificationData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
