/*
 * Keeps a Socket.IO connection to the chat server inside an Android Service and routes its events
 * into the app. connect() builds the socket and registers every listener. On the connect event,
 * onConnect emits a single join with userId and token, then pulls unread messages over REST.
 * Incoming and unread messages both go through ChatHelper.processReceivedChat. Delivery acks go to
 * PushNotificationHelper, invites go to InviteToPlayHelper, and invite results are posted on
 * EventBus. Other code reaches the running service through the static getInstance() to emit
 * messages. The two flags disconnectRequested and joinRequestSentOnce, changed by connect,
 * disconnect and the socket callbacks, decide whether connecting and joining go ahead.
 */
package ir.pellavo.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.PushStatus;
import ir.pellavo.helper.InviteToPlayHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.UserMessage;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.gcm.PushNotificationData;
import ir.pellavo.model.rest.Message;
import ir.pellavo.model.websocket.ChatRequestBody;
import ir.pellavo.model.websocket.ConversationUserDetail;
import ir.pellavo.model.websocket.WsChat;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatService extends Service {
    public static final String TAG = ChatService.class.getSimpleName();
    /**
     * Address passed to IO.socket in connect(); the REST calls go through ServiceHelper instead.
     */
    public final static String CHAT_ENDPOINT = "http://chat-server.example:8000/";
    /**
     * Event names are used both to register listeners and to emit, so they must match the server's
     * names.
     */
    private static final String DELIVERY_EVENT = "message delivery";
    private final static String NEW_MESSAGE_EVENT = "new message";

    private final static String PLAY_INVITE_EVENT = "play invite";
    private final static String PLAY_INVITE_SUCCESS_EVENT = "play invite success";
    private final static String PLAY_INVITE_FAILED_EVENT = "play invite failed";

    /**
     * Static, shared by all instances; onDestroy sets it back to null.
     */
    private static ChatSocketListener chatSocketListener;

    /**
     * Set in onCreate; getInstance returns it.
     */
    private static ChatService instance;

    /**
     * Set by disconnect() and by the socket's disconnect event. While it is true, connect()
     * returns at once without touching the socket.
     */
    private boolean disconnectRequested = false;
    /**
     * Starts true, so onConnect ignores connect events until connect() sets it to false. After one
     * join it is true again, so a later connect event on the same session does not join twice.
     */
    private boolean joinRequestSentOnce = true;

    /**
     * Read from the stored profile in onCreate and sent with join, outgoing messages and the
     * disconnect message.
     */
    public int userId;
    public String token;

    private Gson gson = new Gson();

    private Socket mSocket;

    /**
     * Runs on the socket's connect event. It joins the server as this user and then fetches
     * messages that arrived while offline.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (joinRequestSentOnce) {
                    Logger.d(TAG, "join request called once, return");
                    return;
                } else {
                    joinRequestSentOnce = true;
                    Logger.d(TAG, "user registered on chat server with id: " + ChatService.this.userId);
                    String req = new Gson().toJson(new ChatRequestBody(userId, token));
                    mSocket.emit("join", req);
                    getUnreadMessageFromServer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each Message text is itself a ChatRequestBody JSON. The sender id comes from the enclosing
     * UserMessage, and the try inside the loop means a bad message skips only itself.
     */
    private void getUnreadMessageFromServer() {
        ServiceHelper.getChatApi().getUnreadMessages(new Callback<List<UserMessage>>() {
            @Override
            public void success(List<UserMessage> userMessages, Response response) {
                for (UserMessage userMessage : userMessages) {
                    for (Message message : userMessage.getMessages()) {
                        try {
                            ChatRequestBody messageBodyObject = gson.fromJson(message.getMessage(), ChatRequestBody.class);
                            ChatHelper.processReceivedChat(getBaseContext(), messageBodyObject.getWsChat(), userMessage.getSenderId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.e(TAG, "unread messages not received");
            }
        });
    }

    /**
     * Sets both flags, so a later connect() returns early while the next connect event would be
     * allowed to join.
     */
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            //socket disconnected
            try {
                Logger.d(TAG, "diconnected");
                disconnectRequested = true;
                joinRequestSentOnce = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Also registered for the connect-timeout event; it only logs, and nothing else is changed.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            //socket error
            Logger.e(TAG, "Error connecting");
        }
    };

    /**
     * receiving message
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // args[0] is the JSON payload. The sender id is the body's userId, and the chat
                // itself is in its WsChat.
                ChatRequestBody messageBodyObject = gson.fromJson(args[0].toString(), ChatRequestBody.class);
                ChatHelper.processReceivedChat(getBaseContext(), messageBodyObject.getWsChat(), messageBodyObject.getUserId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * receiving delivery ack
     */
    private Emitter.Listener onDeliveryMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // The ack is turned into a push-style PushNotificationData with action
                // "action_delivered", so it follows the same path as a delivery push.
                ChatRequestBody messageBodyObject = gson.fromJson(args[0].toString(), ChatRequestBody.class);
                PushNotificationData pushBody = new PushNotificationData();
                pushBody.setAction("action_delivered");
                pushBody.setSenderId(messageBodyObject.getUserId());
                PushNotificationHelper.processReceivedMessage(getBaseContext(), pushBody);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * receiving play invites
     */
    private Emitter.Listener onPlayInviteMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Logger.d(TAG, "play invite message received");
                // The invite payload has the same JSON shape as a push notification, so it is
                // parsed straight into PushNotificationData.
                PushNotificationData body = gson.fromJson(args[0].toString(), PushNotificationData.class);
                InviteToPlayHelper.processInviteMessage(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * play invite success
     */
    private Emitter.Listener onPlayInviteSuccessMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Logger.d(TAG, "play invite sent successfully");
                // The first PushStatus argument is true here and false in the failure listener
                // below.
                EventBus.getDefault().post(new PushStatus(true, false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * play invite failure
     */
    private Emitter.Listener onPlayInviteFailedMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Logger.d(TAG, "play invite sending failed");
                EventBus.getDefault().post(new PushStatus(false, false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs once per service instance, before onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // If the profile cannot be read, token stays null and userId stays 0.
            Profile profile = DataBaseManager.getInstance().getProfile();
            token = profile.getTokenWithoutPrefix();
            userId = profile.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand call ");
        try {
            connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks Android to recreate the service after it is killed, which calls
        // onStartCommand and so connect() again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * stop the service
     */
    public void stop() {
        try {
            // Disconnects before stopSelf so the listeners are removed before the service goes
            // away.
            disconnect();
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * connect to socket and register all event listeners
     */
    public void connect() {
        try {
            // Once a disconnect has been recorded, this returns without changing the socket or the
            // flags.
            if (disconnectRequested) {
                return;
            }
            disconnectRequested = false;
            joinRequestSentOnce = false;
            // An existing live socket is kept; only the listener is told it is connected.
            if (isConnected()) {
                onConnected();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Removes every listener from the old socket before dropping it, so it cannot deliver
            // events twice next to the new one.
            if (mSocket != null) {
                mSocket.off();
                mSocket.disconnect();
            }
            mSocket = IO.socket(CHAT_ENDPOINT);
            // Listeners are registered before mSocket.connect() so the first connect event is not
            // missed.
            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);

            mSocket.on(NEW_MESSAGE_EVENT, onNewMessage);
            mSocket.on(DELIVERY_EVENT, onDeliveryMessage);

            mSocket.on(PLAY_INVITE_EVENT, onPlayInviteMessage);
            mSocket.on(PLAY_INVITE_SUCCESS_EVENT, onPlayInviteSuccessMessage);
            mSocket.on(PLAY_INVITE_FAILED_EVENT, onPlayInviteFailedMessage);

            mSocket.connect();
            Log.d("Socket", "Socket Connected ........");
        } catch (Exception e) {
            // A failure here is rethrown; onStartCommand catches it.
            throw new RuntimeException(e);
        }
    }

    /**
     * disconnect from socket and unregister all event listeners
     */
    public void disconnect() {
        try {
            // Flags are set before the socket checks, so they change even when mSocket is null.
            disconnectRequested = true;
            joinRequestSentOnce = false;
            if (mSocket != null) {
                // Each listener is removed singly, matching the ones registered in connect(), and
                // only then is the socket disconnected.
                mSocket.off(Socket.EVENT_CONNECT, onConnect);
                mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
                mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
                mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);

                mSocket.off(NEW_MESSAGE_EVENT, onNewMessage);
                mSocket.off(DELIVERY_EVENT, onDeliveryMessage);

                mSocket.off(PLAY_INVITE_EVENT, onPlayInviteMessage);
                mSocket.off(PLAY_INVITE_SUCCESS_EVENT, onPlayInviteSuccessMessage);
                mSocket.off(PLAY_INVITE_FAILED_EVENT, onPlayInviteFailedMessage);

                mSocket.disconnect();
                Logger.d(TAG, "disconnect called !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the static listener, if any, that the socket is up; connect() calls it only when the
     * socket was already connected.
     */
    private void onConnected() {
        try {
            if (chatSocketListener != null) {
                chatSocketListener.onConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * emit the new message event to server
     */
    public void sendNewMessage(ChatUser user1, ChatUser user2, WsChat chat, int receiverId, String receiverGCMId) {
        try {
            // Sends only on a live connection; otherwise the user sees a toast and the message is
            // not queued. The payload carries the conversation detail JSON for both users, the
            // sender id, the receiver's id and FCM token, and this user's token.
            if (mSocket.connected()) {
                ConversationUserDetail conversationObject = new ConversationUserDetail(user1, user2);
                Logger.d(TAG, "fcm token : " + receiverGCMId);
                String req = new Gson().toJson(
                        new ChatRequestBody(chat, conversationObject.convertDetailToJson(), userId, receiverGCMId, receiverId, token));
                mSocket.emit(NEW_MESSAGE_EVENT, req);
            } else {
                Toaster.toast(this, getString(R.string.fail_chat_message_toast));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * emit the disconnect event to server
     */
    public void sendDisconnectMessage() {
        try {
            // Emits an event named "disconnect" with this user's id and token; the flags are not
            // changed.
            String request = gson.toJson(new ChatRequestBody(userId, token));
            mSocket.emit("disconnect", request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * emit delivery event of message
     */
    public void sendDeliveryMessage(int sendId) {
        try {
            // The payload holds this user's id and sendId. It is emitted whether or not the socket
            // is connected.
            String request = gson.toJson(new ChatRequestBody(userId, sendId));
            mSocket.emit(DELIVERY_EVENT, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * send the play invite message to the server
     * @param notificationData push notification body
     */
    public void sendPlayInviteMessage(PushNotificationData notificationData) {
        try {
            // The invite is sent as the PushNotificationData JSON, with no connection check.
            String request = gson.toJson(notificationData);
            mSocket.emit(PLAY_INVITE_EVENT, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * check if socket is connected
     */
    public boolean isConnected() {
        // False when no socket has been built yet.
        return mSocket != null && mSocket.connected();
    }

    /**
     * check if socket is disconnected
     */
    public boolean isDisconnected() {
        // The exact opposite of isConnected.
        return mSocket == null || !mSocket.connected();
    }

    /**
     * check if a disconnect was requested
     */
    public boolean isDisconnectRequested() {
        return disconnectRequested;
    }

    public static void setChatSocketListener(ChatSocketListener chatSocketListener) {
        ChatService.chatSocketListener = chatSocketListener;
    }

    /**
     * Returns the most recently created service, or null before the first onCreate.
     */
    public static ChatService getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        // disconnect() runs while mSocket is still set; clearing the fields first would skip
        // removing the listeners.
        disconnect();
        chatSocketListener = null;
        token = null;
        userId = 0;
        mSocket = null;
        super.onDestroy();
    }
}
