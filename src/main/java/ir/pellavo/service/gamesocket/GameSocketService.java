/*
 * Keeps one WebSocket connection to the game server open as an Android service and passes messages
 * between it and a single static SocketListener for the current match. Incoming text goes from
 * onTextMessage to dispatchResponse, which drops the user's own echoes and routes each response
 * type to a listener callback. Outgoing requests are turned into JSON with Gson and handed to
 * sendRequest, either at once or through the 100 ms throttle in addRequestToQueue. Three
 * mechanisms watch connection health and share the disconnect flags: onClose retries, a one-shot
 * connect timeout, and the Pinger, which restarts the socket after six unanswered pings. Static
 * fields hold the user, room and token that every request reads, so a join must run before game
 * requests, and onDestroy clears them.
 */
package ir.pellavo.service.gamesocket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.NetworkStateChanged;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.websocket.BaseResponse;
import ir.pellavo.model.websocket.CancelGame;
import ir.pellavo.model.websocket.ExpireUserAndRoomRequest;
import ir.pellavo.model.websocket.FoundUserResponse;
import ir.pellavo.model.websocket.GameEventFlag;
import ir.pellavo.model.websocket.JoinGameRequest;
import ir.pellavo.model.websocket.KoriEvent;
import ir.pellavo.model.websocket.PingRequest;
import ir.pellavo.model.websocket.PlayWithFriendRequest;
import ir.pellavo.model.websocket.UserAlive;
import ir.pellavo.model.websocket.UserChoice;
import ir.pellavo.model.websocket.UserEvent;
import ir.pellavo.model.websocket.UserEventRequest;
import ir.pellavo.model.websocket.UserEventResponse;
import ir.pellavo.util.Logger;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameSocketService extends Service {

    /**
     * Server address that every connect call uses; a connection is only attempted while the
     * preferences report that the user is in a game.
     */
    public static final String WS_ENDPOINT = "ws://game-server.example:8080/chat";
    /* Fields */
    public static final long REQUEST_SEND_INTERVAL = 100;
    public static final String DEFAULT_ENDGAME_PAGENAME = "currentPage";
    /**
     * Upper bound on consecutive automatic reconnects from onClose; the running count is stored in
     * preferences and reset to zero on every successful open.
     */
    public static final int CONNECTION_RETRY_COUNT = 16;
    /**
     * Delay in milliseconds before each onClose reconnect attempt, so 16 retries span at least 48
     * seconds.
     */
    private static final int CONNECTION_RETRY_DELAY = 3000;
    /**
     * Milliseconds after a connect attempt before connectionTimeoutRunnable reports a
     * disconnection if the socket is still not open.
     */
    private static final long CONNECTION_TIMEOUT = 70000;
    /**
     * Number of unanswered ping ticks after which the Pinger reports a lost connection and
     * restarts the socket.
     */
    private static final int PING_RETRY_COUNT = 6;
    /**
     * Shared across the process and read by every outgoing request; onDestroy resets token and
     * roomId to null and userId to 0, after which sendExpireUserAndRoomRequest(boolean) sends
     * nothing.
     */
    public static String roomId, token;
    public static int userId;
    public static int catId;
    public static int catLevel;
    private static String TAG = "GameSocketService";
    /**
     * Set in both onCreate and onStartCommand; static helpers such as disconnectAndDestroyDelayed
     * and isRunningAndConnected reach the running service through it.
     */
    private static GameSocketService instance;
    /**
     * Static, so a screen can attach before or after the service starts; isSocketListenerReady
     * checks that it is non-null and not detached before every callback.
     */
    private static SocketListener socketListener;
    /**
     * Set from a found-user response; pings are addressed to this id, and only ping replies or
     * offline notices from it are acted on.
     */
    private static int opponentId;
    /**
     * Pinger tick period in milliseconds.
     */
    private static final int PING_INTERVAL = 4000;
    /**
     * Replaced with a new instance whenever the connection is restarted after a network change or
     * a ping failure, so no code should keep a reference to an old one.
     */
    private WebSocketConnection mConnection = new WebSocketConnection();
    private Pinger pinger;
    /**
     * Set back to true on every start command; onClose only retries while it is true.
     */
    private boolean reconnectEnabled;
    private int currentGameRound;
    private int enemyCurrentGameRound;
    /**
     * Source of ids for outgoing events; sendUserChoice, sendEndGameRequest, sendUseHelpRequest
     * and sendPlayKoriRequest each take the next value, and every start command resets it to 0.
     */
    private int eventId;
    private Gson gson = new Gson();
    private long startTime;
    /**
     * While true the listener is treated as absent and incoming messages are dropped; pause,
     * onDestroy and the delayed teardown set it, and setSocketListener clears it.
     */
    private boolean listenerDitached;
    /* Socket Listener Fields */
    private WebSocketHandler webSocketHandler = new WebSocketHandler() {
        @Override
        public void onOpen() {
            Logger.d(TAG, "Status: Connected , in " + (System.currentTimeMillis() - startTime) + " sec");
            // After a ping-triggered restart the listener gets onConnected(true), and the ping
            // counter and notification flag stay as they are until onUserReconnected ends the
            // restart; a normal open resets both, so a later loss is reported again.
            sendConnectedStatus(restartConnectionOnPingCount);
            if (!restartConnectionOnPingCount) {
                pinger.resetCounter();
                disconnectStatusNotified = false;
            }
            // An open ends any pending retry, which lets network-change restarts run again, and
            // the stored retry budget starts over.
            isRetryConnectionCalled = false;
            PreferenceHandler.setSocketConnectionRetryCount(NinjaApp.getAppContext(), 0);
        }

        @Override
        public void onTextMessage(String payload) {
            try {
                Logger.d(TAG, "Got echo: " + payload);
                // Everything before the first brace is cut off, so a payload like "ok{...}" is
                // parsed as "{...}"; text without any brace is ignored.
                if (TextUtils.isEmpty(payload) || !payload.contains("{"))
                    return;
                payload = payload.substring(payload.indexOf("{"));
                dispatchResponse(payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called when the connection closes; schedules a reconnect while retries remain
         * and the user is still in a game.
         */
        @Override
        public void onClose(int code, String reason) {
            Logger.d(TAG, "reason :" + reason);
            // During a ping-triggered restart the close of the old socket is not reported, because
            // the restart is already reopening it.
            if (!restartConnectionOnPingCount)
                notifyDisconnection();
            int retryCount = PreferenceHandler.getSocketConnectionRetryCount(NinjaApp.getAppContext());
            // A retry needs all four conditions: no explicit disconnect, reconnect enabled, fewer
            // than 16 stored retries, and the user still in a game. With a stored count of 15, one
            // more retry is scheduled and the count becomes 16, so the next close goes to the else
            // branch.
            if (!disconnectRequested && reconnectEnabled && retryCount < CONNECTION_RETRY_COUNT && PreferenceHandler.isInGame(NinjaApp.getAppContext())) {
                isRetryConnectionCalled = true;
                handler.postDelayed(reConnectOnTimeout, CONNECTION_RETRY_DELAY);
                Logger.d(TAG, "Retry Socket Connection Count : " + retryCount);
                PreferenceHandler.setSocketConnectionRetryCount(NinjaApp.getAppContext(), retryCount + 1);
            } else {
                // Runs when retries are used up or not allowed; the disconnectStatusNotified flag
                // inside notifyDisconnection keeps the listener from hearing twice when the call
                // above already reported.
                notifyDisconnection();
            }
        }
    };
    /**
     * Set only by disconnect and cleared by onStartCommand; while it is true, startConnect does
     * nothing and onClose does not retry.
     */
    private boolean disconnectRequested;
    /**
     * Makes onDisconnected and onConnectionLost fire at most once per loss; a ping reply or a
     * normal open clears it.
     */
    private boolean disconnectStatusNotified;
    /**
     * Created in onStartCommand on the main thread, so timeouts, retries, throttled sends, ping
     * ticks and lost-event replays all run on the main looper.
     */
    private Handler handler;
    private Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs once, CONNECTION_TIMEOUT after it is armed. It reports only when the socket is
            // still closed and no disconnect was requested, and only then lets startConnect arm
            // another timeout.
            if (!disconnectRequested && !mConnection.isConnected()) {
                notifyDisconnection();
                Logger.d("handler time out");
                isTimeoutHandlerRunnig = false;
            }
        }
    };
    /**
     * Posted by onClose to retry after CONNECTION_RETRY_DELAY; startConnect itself checks
     * disconnectRequested and the in-game preference again.
     */
    private Runnable reConnectOnTimeout = () -> startConnect();
    /**
     * Holds the newest buffered outgoing events in rising id order, at most DRAWING_BUFFER_SIZE of
     * them, so they can be resent when the opponent reports missing them; it is also the lock for
     * putToBuffer and sendLostEventsIfAny.
     */
    private List<UserEvent> eventBuffer;
    private static final int DRAWING_BUFFER_SIZE = 20;
    /**
     * Id of the last user-choice or end-round event received from the opponent; sendUserAlive
     * reports it.
     */
    private int lastReceivedEventId = 0;
    /**
     * Time of the latest throttled send, either when it went out or when it is scheduled to; it
     * can run ahead of the clock while sends are queued.
     */
    private long lastRequestTimeStamp = 0;
    /**
     * Prevents more than one connection timeout from being armed; connectionTimeoutRunnable shows
     * when it is released.
     */
    private boolean isTimeoutHandlerRunnig = false;
    /**
     * True from the moment a reconnect is scheduled or forced until the next onOpen; it stops
     * network-change and ping restarts from tearing down a connection that is already being
     * rebuilt.
     */
    private boolean isRetryConnectionCalled = false;
    /**
     * True while a restart triggered by the Pinger is running; it silences disconnect
     * notifications and is cleared when the server confirms the reconnect in onUserReconnected.
     */
    private boolean restartConnectionOnPingCount = false;

    public static GameSocketService getInstance() {
        return instance;
    }

    public void setReconnectEnabled(boolean reconnectEnabled) {
        this.reconnectEnabled = reconnectEnabled;
    }

    public void setListenerDitached(boolean listenerDitached) {
        this.listenerDitached = listenerDitached;
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        instance = this;
        startTime = System.currentTimeMillis();
        try {
            // EventBus throws when the same subscriber registers twice, which repeated start
            // commands would cause, so that failure is caught.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnectRequested = false;
        reconnectEnabled = true;
        handler = new Handler();
        stopPinger();
        pinger = new Pinger();
        eventBuffer = new ArrayList<>();
        eventId = 0;
        lastReceivedEventId = 0;
        // Making connection:
        try {
            if (!mConnection.isConnected()) {
                startConnect();
            } else {
                Logger.d(TAG, "Status: Was connected");
                sendConnectedStatus(false);
                pinger.resetCounter();
                disconnectStatusNotified = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startConnect() {
        // No connect is attempted after an explicit disconnect, or when the preferences say the
        // user is not in a game; in that second case no timeout is armed either.
        if (disconnectRequested) return;
        try {
            if (PreferenceHandler.isInGame(NinjaApp.getAppContext())) {
                Logger.d("socket start connection called");
                mConnection.connect(WS_ENDPOINT, webSocketHandler);
                // one time to run handler
                if (!isTimeoutHandlerRunnig) {
                    isTimeoutHandlerRunnig = true;
                    Logger.d("handler run");
                    handler.postDelayed(connectionTimeoutRunnable, CONNECTION_TIMEOUT);
                }
            }
        } catch (WebSocketException e) {
            e.printStackTrace();
            // If connect throws and the socket is not open, the listener is told at once instead
            // of waiting for the timeout.
            if (!mConnection.isConnected()) {
                notifyDisconnection();
            }
        }
    }

    @Subscribe
    public void onNetworkStateChanged(NetworkStateChanged event) {
        // Acts only when the event reports a change and a listener can receive it. The disconnect
        // is reported first; then, unless a retry is already running, the old socket is dropped
        // and a new one is opened at once.
        if (event.networkStateChanged && isSocketListenerReady()) {
            Logger.d(TAG, "on disconnect called on network state changed ");
            notifyDisconnection();
            if (!isRetryConnectionCalled) {
                isRetryConnectionCalled = true;
                mConnection.disconnect();
                mConnection = null;
                mConnection = new WebSocketConnection();
                startConnect();
            }
        }
    }

    private void notifyDisconnection() {
        // All three must hold: no ping restart in progress, no earlier notification for this loss,
        // and a listener attached.
        if (!restartConnectionOnPingCount && !disconnectStatusNotified && isSocketListenerReady()) {
            disconnectStatusNotified = true;
            socketListener.onDisconnected();
            handler.removeCallbacksAndMessages(connectionTimeoutRunnable);
            Logger.d("socket onDisconnect called");
        }
    }

    /* Socket Listener Implementation */

    private void sendConnectedStatus(boolean restarted) {
        // When the listener is missing or detached, nothing in this method runs, including the
        // onConnected callback.
        if (isSocketListenerReady()) {
            Logger.d("cancel time out handler");
            handler.removeCallbacksAndMessages(connectionTimeoutRunnable);
            handler.removeCallbacksAndMessages(reConnectOnTimeout);
            socketListener.onConnected(restarted);
        }
    }

    private void restartSocketConnection() {
        // Called only by the Pinger. It drops the current socket, swaps in a new one and
        // reconnects, and does nothing if a retry or another ping restart is already in progress.
        if (!isRetryConnectionCalled && !restartConnectionOnPingCount) {
            Logger.d("restarting socket connection . . .");
            isRetryConnectionCalled = true;
            restartConnectionOnPingCount = true;
            mConnection.disconnect();
            mConnection = null;
            mConnection = new WebSocketConnection();
            startConnect();
        }
    }

    public void setCurrentGameRound(int currentGameRound) {
        this.currentGameRound = currentGameRound;
    }

    /**
     * Dispatches received messages from server
     *
     * @param response json body received from server
     */
    private void dispatchResponse(String response) throws Exception {
        // Messages that arrive while the listener is absent or detached are dropped, not queued.
        if (!isSocketListenerReady()) return;
        BaseResponse baseResponse = new Gson().fromJson(response, BaseResponse.class);
        // Messages carrying the local userId are the user's own and are ignored.
        if (baseResponse.userId == userId) return;
        // User events count as proof that the opponent is alive, so both they and ping replies go
        // through onPingResponse before the type dispatch below.
        if (baseResponse.isPingEvent() || baseResponse.isUserEventResponse()) {
            onPingResponse(baseResponse);
        }
        if (baseResponse.isUserEventResponse())
            onUserEventResponse(new UserEventResponse(baseResponse.body), baseResponse);
        else if (baseResponse.isJoinResponse()) onJoinResponse(baseResponse);
        else if (baseResponse.isFoundUserResponse())
            onFoundUserResponse(new FoundUserResponse(baseResponse.body));
        else if (baseResponse.isUserNotFoundResponse()) onUserNotFoundResponse(baseResponse);
        else if (baseResponse.isReconnectedUserResponse()) {
            // Only a successful reconnected-user response ends a ping restart or tells the
            // listener.
            if (baseResponse.result == BaseResponse.Result.success) {
                onUserReconnected();
            }
        } else if (baseResponse.isServerEvent()) onServerEventResponse(baseResponse);
    }

    /**
     * finds the opponent id from a user id list
     *
     * @param response
     */
    private void onFoundUserResponse(FoundUserResponse response) {
        // Takes the last id in the list that differs from the local user, so [12, 34] with userId
        // 12 gives 34. If every id equals userId, the opponent stays unchanged and no callback
        // fires.
        int[] userIds = response.getUserId();
        int enemyId = -1;
        for (int i : userIds) {
            if (i != userId) {
                enemyId = i;
            }
        }
        if (enemyId != -1) {
            opponentId = enemyId;
            socketListener.onFoundUser(opponentId, response.getRoomId(), response.isMaster());
            Logger.d(TAG, "opponent Id is changed, opponent id : " + opponentId);
        }
    }

    /**
     * notifies listeners the opponent is left
     *
     * @param baseResponse
     */
    private void onUserNotFoundResponse(BaseResponse baseResponse) {
        Logger.d("waited user not exists any more");
        socketListener.onUserLeft();
    }

    private void onUserReconnected() {
        // After a ping-triggered restart the listener is not told, since it never heard of a loss;
        // either way the restart flag is cleared so disconnect notifications start again.
        if (!restartConnectionOnPingCount) {
            socketListener.onUserRecconected();
            pinger.resetCounter();
        } else {
            Logger.d(TAG, "socket connected on restart . . .");
        }
        restartConnectionOnPingCount = false;
    }

    /**
     * notifies listeners about the join request response
     *
     * @param baseResponse
     */
    private void onJoinResponse(BaseResponse baseResponse) {
        // Other join messages are ignored.
        if (baseResponse.message == BaseResponse.MESSAGE.duplicate_user_has_expired) {
            socketListener.onDuplicatedUserExpired();
        } else if (baseResponse.message == BaseResponse.MESSAGE.no_user_found) {
            socketListener.onNoUserFound();
        }
    }

    /**
     * Dispatches game events like user choice , end round , cancel game , ...
     *
     * @param response
     */
    private void onUserEventResponse(UserEventResponse response, BaseResponse baseResponse) {
        // Any user event from the opponent resets the ping counter, whatever its type.
        pinger.pingReceived();
        if (response.isGameEventFlagEvent()) {
            GameEventFlag value = response.getGameEventFlag();
            socketListener.onGameFlagRecieved(value);
        } else if (response.isUserChoiceEvent()) {
            // Only user-choice and end-round events update lastReceivedEventId, which
            // sendUserAlive later reports.
            lastReceivedEventId = response.userEvent.getId();
            UserChoice choice = response.getUserChoice();
            socketListener.onUserChoose(choice.getChoice(), choice.getChoseTime(), choice.getScoreSum(), choice.getCurrentRound());
        } else if (response.isEndRoundEvent()) {
            lastReceivedEventId = response.userEvent.getId();
            socketListener.onEndGameReceived();
        } else if (response.isRandomWordsCheck()) {
            RandomQuestions randomWords = response.getRandomWords();
            socketListener.onRandomWordsCheck(randomWords);
        } else if (response.isSendRandomWords()) {
            RandomQuestions randomWords = response.getRandomWords();
            socketListener.onReceiveRandomWords(randomWords);
        } else if (response.isStartGameEvent()) {
            socketListener.onGameFlagRecieved(GameEventFlag.startGame);
        } else if (response.isEndGameEvent()) {
            CancelGame endGame = response.getEndGame();
            // Passes the sender id from the envelope to the listener; this local variable hides
            // the static userId within this branch.
            int userId = baseResponse.userId;
            Logger.d(TAG, "End Game request received ");
            socketListener.onEndGame(endGame.cause, userId, endGame.targetPage);
        } else if (response.isUserAliveEvent()) {
            Logger.d(TAG, "receive user alive response");
            UserAlive response1 = response.getUserAlive();
            socketListener.onUserAlive(response1, true);
        } else if (response.isChatMessage()) {
            Logger.d(TAG, "receive user chat");
            socketListener.onChatReceived(response.userEvent.body);
        } else if (response.isَUseHelpEvent()) {
            Logger.d(TAG, "receive enemy use help event");
            socketListener.onUseHelp(response.getUseHelpType());
        } else if (response.isPlayKoriEvent()) {
            Logger.d(TAG, "receive enemy play Kori event");
            KoriEvent koriEvent = response.getInfinityEvent();
            socketListener.onPlayKori(koriEvent.getInfinityType(), koriEvent.getInfinityNum());
        }
    }

    /**
     * handles a ping response and resets the pinger when it comes from the opponent
     *
     * @param baseResponse
     */
    private void onPingResponse(BaseResponse baseResponse) {
        // A reply resets the counter only when it comes from the current opponent and reports
        // success; other ping replies are only logged.
        if (baseResponse.userId == opponentId && baseResponse.result == BaseResponse.Result.success) {
            pinger.pingReceived();
            Logger.d("Success Ping Response Received");
        } else {
            Logger.d("Failed Ping Response Received");
        }
    }

    /**
     * notifies listeners the corresponding server event
     *
     * @param baseResponse
     */
    private void onServerEventResponse(BaseResponse baseResponse) {
        if (baseResponse.message == BaseResponse.MESSAGE.user_went_offline) {
            // Offline notices about other users are ignored.
            if (baseResponse.userId == opponentId) {
                socketListener.onOpponentWentOffline();
            }
        } else if (baseResponse.message == BaseResponse.MESSAGE.user_is_duplicated) {
            socketListener.onDuplicateUser();
        }
    }

    private void addRequestToQueue(final String response) {
        // Keeps sends at least REQUEST_SEND_INTERVAL apart by pushing later ones into the future.
        // With the last send at 1000, a call at 1050 has an interval of 50, so it is posted with a
        // 50 ms delay and the stamp moves to 1100; a call at 1060 then has an interval of -40,
        // waits 140 ms and moves the stamp to 1200.
        long requestTime = System.currentTimeMillis();
        long interval = requestTime - lastRequestTimeStamp;
        // The test is strictly greater, so a call exactly 100 ms after the stamp still takes the
        // delayed branch, with a delay of 0.
        if (interval > REQUEST_SEND_INTERVAL) {
            Logger.d("sendTextMessage()");
            sendRequest(response);
            lastRequestTimeStamp = requestTime;
        } else {
            handler.postDelayed(() -> {
                Logger.d("sendTextMessage()");
                sendRequest(response);
            }, REQUEST_SEND_INTERVAL - interval);
            lastRequestTimeStamp += REQUEST_SEND_INTERVAL;
        }
    }

    private void sendRequest(String json) {
        // Sends run in an AsyncTask so the network write stays off the main thread; the task reads
        // mConnection when it runs, so it uses whichever socket is current at that moment.
        if (mConnection == null) {
            Logger.d(TAG, "socket connection is null !!!!");
            return;
        }
        try {
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    try {
                        Logger.d(TAG, "sending message");
                        mConnection.sendTextMessage(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.d(TAG, "sending message failed, because of : " + e.toString());
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // If submitting to the thread pool throws, the same send is tried once more on the
            // default serial executor; failures inside either task are only logged.
            e.printStackTrace();
            Logger.d(TAG, "cant run async task in TREAD POOL Mode . . . ");
            try {
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            Logger.d(TAG, "sending message");
                            mConnection.sendTextMessage(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.d(TAG, "sending message failed, because of : " + e.toString());
                        }
                        return null;
                    }
                }.execute();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /* Requests */

    public void join(int userId, int catId, int catLevel) {
        // Does nothing unless connected; otherwise it stores the user, category and level in the
        // static fields that every later request and joinToRoom reuse.
        if (!mConnection.isConnected()) {
            return;
        }
        GameSocketService.userId = userId;
        GameSocketService.catId = catId;
        GameSocketService.catLevel = catLevel;
        JoinGameRequest joinGameRequest = new JoinGameRequest(token, userId, catId, catLevel);
        String json = new Gson().toJson(joinGameRequest);
        Logger.d(TAG, "sended join request");
        sendRequest(json);
    }

    public void joinWithFriend(int userId, int friendUserId, int catId) {
        if (!mConnection.isConnected()) {
            return;
        }
        // Stores userId and catId but leaves catLevel as it was.
        GameSocketService.userId = userId;
        GameSocketService.catId = catId;
        PlayWithFriendRequest joinGameRequest = new PlayWithFriendRequest(token, userId, friendUserId, catId);
        String json = new Gson().toJson(joinGameRequest);
        Logger.d(TAG, "sended friends join request");
        sendRequest(json);
    }

    public void retryJoin(int userId, int catId, int catLevel) {
        if (!mConnection.isConnected()) {
            return;
        }
        GameSocketService.userId = userId;
        GameSocketService.catId = catId;
        GameSocketService.catLevel = catLevel;
        // Same as join except for the extra true argument passed to the request.
        JoinGameRequest joinGameRequest = new JoinGameRequest(token, userId, catId, catLevel, true);
        String json = new Gson().toJson(joinGameRequest);
        Logger.d(TAG, "sended join request");
        sendRequest(json);
    }

    public void joinToRoom() {
        // Rejoins the stored roomId with the ids saved by an earlier join or retryJoin in this
        // process.
        if (!mConnection.isConnected()) {
            return;
        }
        JoinGameRequest joinGameRequest = new JoinGameRequest(token, userId, catId, catLevel, roomId);
        String json = new Gson().toJson(joinGameRequest);
        Logger.d("sended rejoin json", " room " + roomId);
        Logger.d(TAG, " join request send");
        sendRequest(json);

    }

    public void sendUserChoice(CharSequence choice, int choseTime, String scoreSum, int currentRound) {
        // Unlike most senders, this one has no connection check and goes through the throttle; it
        // takes the next eventId but does not add the event to eventBuffer.
        try {
            UserChoice userChoice = new UserChoice(choice, choseTime, scoreSum, currentRound);
            UserEvent request = new UserEvent(eventId++, UserEvent.EventType.userChoice, userChoice);
            UserEventRequest userEventRequest = new UserEventRequest(userId, token, roomId, gson.toJson(request));
            addRequestToQueue(new Gson().toJson(userEventRequest));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public void sendStartGameEvent() {
        // Start-game events carry no id and are sent at once, without the throttle.
        if (!mConnection.isConnected()) {
            return;
        }
        try {
            UserEvent request = new UserEvent(UserEvent.EventType.startGame, "");
            UserEventRequest userEventRequest = new UserEventRequest(userId, token, roomId, gson.toJson(request));
            String json = new Gson().toJson(userEventRequest);
            Logger.d("sendStartGameEvent", " " + gson.toJson(request));
            sendRequest(json);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public void sendUserAlive() {
        // Sent without a connection check or throttle; it reports lastReceivedEventId, the id of
        // the newest user-choice or end-round event received from the opponent.
        try {
            int lastEventIdReceived = lastReceivedEventId;
            UserAlive userAlive = new UserAlive(lastEventIdReceived);
            UserEvent request = new UserEvent(UserEvent.EventType.userAlive, userAlive);
            UserEventRequest userEventRequest = new UserEventRequest(userId, token, roomId, gson.toJson(request));
            String json = new Gson().toJson(userEventRequest);
            Logger.d(TAG, " send user alive ");
            sendRequest(json);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public void sendCancelGameRequest() {
        if (!mConnection.isConnected()) {
            return;
        }
        // Always gives userBackButton as the end cause, with an empty target page.
        CancelGame cancel = new CancelGame(CancelGame.EndCause.userBackButton, "");
        UserEvent request = new UserEvent(UserEvent.EventType.cancelGame, cancel);
        UserEventRequest request1 = new UserEventRequest(userId, token, roomId, gson.toJson(request));
        String message = gson.toJson(request1);
        Logger.d(TAG, "sendCancelGameRequest: " + gson.toJson(request));
        sendRequest(message);
    }

    public void sendGameFlagRequest(GameEventFlag flag) {
        if (!mConnection.isConnected()) {
            return;
        }
        // Only the flag's value field becomes the event body.
        UserEvent request = new UserEvent(UserEvent.EventType.gameEventFlag, flag.value);
        UserEventRequest request1 = new UserEventRequest(userId, token, roomId, gson.toJson(request));
        String message = gson.toJson(request1);
        Logger.d(TAG, "sendGameFlagRequest: " + gson.toJson(request));
        sendRequest(message);
    }

    public void sendRandomWordsForCheck(RandomQuestions randomQuestions) {
        if (!mConnection.isConnected()) {
            return;
        }
        UserEvent request = new UserEvent(UserEvent.EventType.randomWordsCheck, randomQuestions);
        UserEventRequest request1 = new UserEventRequest(userId, token, roomId, gson.toJson(request));
        String message = gson.toJson(request1);
        Logger.d(TAG, "sendRandomWords: " + gson.toJson(request));
        sendRequest(message);
    }

    public void sendRandomWordsToOtherUser(RandomQuestions randomQuestions) {
        if (!mConnection.isConnected()) {
            return;
        }
        UserEvent request = new UserEvent(UserEvent.EventType.sendRandomWords, randomQuestions);
        UserEventRequest request1 = new UserEventRequest(userId, token, roomId, gson.toJson(request));
        String message = gson.toJson(request1);
        Logger.d(TAG, "sendRandomWordsToOtherUser: " + gson.toJson(request));
        sendRequest(message);
    }

    public void sendEndGameRequest() {
        // Buffered path: the event gets an id, is stored in eventBuffer before sending and goes
        // through the throttle, so sendLostEventsIfAny can replay it later.
        try {
            UserEvent request = new UserEvent(eventId++, UserEvent.EventType.endGame, "");
            putToBuffer(request);
            UserEventRequest request1 = new UserEventRequest(userId, token, roomId, gson.toJson(request));
            String message = gson.toJson(request1);
            Logger.d(TAG, "sendEndGameRequest: " + gson.toJson(request));
            addRequestToQueue(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendUseHelpRequest(String helpType) {
        // Same buffered and throttled path as sendEndGameRequest, with the help type as the body.
        try {
            UserEvent request = new UserEvent(eventId++, UserEvent.EventType.useHelp, helpType);
            putToBuffer(request);
            UserEventRequest request1 = new UserEventRequest(userId, token, roomId, gson.toJson(request));
            String message = gson.toJson(request1);
            Logger.d(TAG, "sendUseHelpRequest: " + gson.toJson(request));
            addRequestToQueue(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPlayKoriRequest(int infinityNum, int infinityType) {
        try {
            // Same buffered path; the method takes the number first, but KoriEvent is built with
            // the type first.
            KoriEvent koriEvent = new KoriEvent(infinityType, infinityNum);
            UserEvent request = new UserEvent(eventId++, UserEvent.EventType.playKori, koriEvent);
            putToBuffer(request);
            UserEventRequest request1 = new UserEventRequest(userId, token, roomId, gson.toJson(request));
            String message = gson.toJson(request1);
            Logger.d(TAG, "sendPlayKoriRequest: " + gson.toJson(request));
            addRequestToQueue(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendPing() {
        // Called on each Pinger tick; sent at once, not throttled, and addressed to opponentId.
        if (isConnected()) {
            PingRequest pingRequest = new PingRequest(userId, opponentId);
            String message = gson.toJson(pingRequest);
            Logger.d(TAG, "Pinging user " + opponentId);
            sendRequest(message);
        } else {
            Logger.d(TAG, "Sending ping failed, Socket is not connected");
        }
    }

    public void sendExpireUserAndRoomRequest(String token, int userId, String roomId, boolean sendToOpponent) {
        try {
            // Returns without sending when not connected; any failure while building or sending is
            // caught.
            if (!mConnection.isConnected()) return;
            ExpireUserAndRoomRequest expireUserAndRoomRequest = new ExpireUserAndRoomRequest(token, userId, roomId, sendToOpponent);
            String message = gson.toJson(expireUserAndRoomRequest);
            Logger.d(TAG, "sending ExpireRoomRequest for room: " + roomId);
            sendRequest(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendExpireUserAndRoomRequest(boolean sendToOpponent) {
        // Uses the stored session values and sends nothing if any of them is unset, for example
        // after onDestroy has cleared them.
        if (token == null)
            return;
        if (userId <= 0)
            return;
        if (roomId == null)
            return;
        sendExpireUserAndRoomRequest(token, userId, roomId, sendToOpponent);
    }

    /**
     * sends lost messages buffered on oponent disconnect.
     * index = -1 indicates there are no lost message. No need for sending them.
     * index = 0 indicates that enemy missed all messages. so it sends all buffered messages.
     * index > 0 here we find the buffered message that has the requested id and send all messages forward
     *
     * @param id : last message id that our opponent received
     */
    public boolean sendLostEventsIfAny(int id) {
        // With buffered ids 5 to 9: an id of 9 or more returns false; id 3 starts at index 0 and
        // resends 5 to 9; id 7 is found at index 2 and resends 7, 8 and 9; an id between 5 and 9
        // that is not in the buffer gives -1 and false.
        synchronized (eventBuffer) {
            // A one-element array so the Runnable below can move the position forward.
            final int[] index = new int[]{-1};
            //no need to send drawings if drawing list is empty
            if (eventBuffer.size() == 0) return false;
            //if index of last buffered drawing is smaller than received one, means opponent receive  more messages than user
            //user should not send any messages.
            if (eventBuffer.get(eventBuffer.size() - 1).getId() <= id) {
                Logger.d(TAG, "There is no lost drawing. The opponent is in sync with the user, " + eventBuffer.size() + " || " + id);
                return false;
            }
            //means opponent missed all sent drawings. so user should send all buffered messages
            if (eventBuffer.get(0).getId() > id) {
                Logger.d(TAG, "sending all buffered drawings to the opponent");
                index[0] = 0;
            } else {
                index[0] = findInDrawingBuffer(id);
                Logger.d(TAG, "sending buffered drawings from index: " + index[0]);
            }
            //only runs whether opponent missed some messages since last time requested messages received
            if (index[0] != -1) {
                // Sends one event per run and posts itself again 100 ms later until the last
                // buffered event is out, then tells the listener and empties the buffer; it runs
                // later on the handler thread, outside the synchronized block.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (eventBuffer.size() == 0) return;
                            UserEventRequest request = new UserEventRequest(userId, token, roomId, gson.toJson(eventBuffer.get(index[0])));
                            String json = gson.toJson(request);
                            sendRequest(json);
                            //drawing packet is sent, if this drawing isn't last one, so repeat again
                            if (index[0] < eventBuffer.size() - 1) {
                                ++index[0];
                                handler.postDelayed(this, 100);
                            } else if (isSocketListenerReady()) {
                                socketListener.onLostEventSent();
                                eventBuffer.clear();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                handler.post(runnable);
                return true;
            } else return false;
        }
    }

    public void sendChatTextEvent(String message) {
        // Sent at once, without an id or buffering.
        if (!mConnection.isConnected()) {
            return;
        }
        try {
            UserEvent request = new UserEvent(UserEvent.EventType.chatMessage, message);
            UserEventRequest userEventRequest = new UserEventRequest(userId, token, roomId, gson.toJson(request));
            String json = new Gson().toJson(userEventRequest);
            Logger.d("sendChatMessageEvent", " " + gson.toJson(request));
            sendRequest(json);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public void startPinger() {
        // Always replaces the Pinger, so the first tick fires at once and the counter starts from
        // zero.
        stopPinger();
        pinger = new Pinger();
        pinger.start();
    }

    public void stopPinger() {
        if (pinger != null) pinger.stop();
    }

    private void putToBuffer(UserEvent event) {
        // Drops the oldest entries once the buffer holds more than 20, so adding a 21st event
        // removes the first. Ids come from the rising eventId counter, which keeps the list sorted
        // for sendLostEventsIfAny.
        synchronized (eventBuffer) {
            try {
                eventBuffer.add(event);
                //delete extra drawing that is more than predefined size
                while (eventBuffer.size() > DRAWING_BUFFER_SIZE) {
                    eventBuffer.remove(0);
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

    private int findInDrawingBuffer(int id) {
        // Linear scan that returns the index of the first event with the given id, or -1 when none
        // matches.
        try {
            for (UserEvent userEvent : eventBuffer) {
                if (userEvent.getId() == id) {
                    return eventBuffer.indexOf(userEvent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void disconnect() {
        // The disconnect is marked as requested before the socket closes, so the resulting onClose
        // schedules no retry and startConnect refuses to reconnect.
        disconnectRequested = true;
        try {
            if (mConnection.isConnected()) {
                mConnection.disconnect();
                Logger.d(TAG, "disconnect called !");
            } else
                Logger.d(TAG, "socket was disconnected before requesting for disconnect!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, GameSocketService.class);
        context.startService(intent);
    }

    public static void disconnectAndDestroyDelayed(final Context context) {
        // Uses a base delay of 200 ms.
        disconnectAndDestroyDelayed(context, 200);
    }

    public static void disconnectAndDestroyDelayed(final Context context, int delay) {
        // With delay 200: the expire request goes out now; at 400 ms the listener is detached, the
        // Pinger stopped and the socket closed; at 600 ms the service is stopped. With no running
        // instance, the stop comes after the plain 200 ms. Handler() needs a Looper on the calling
        // thread.
        Handler handler = new Handler();
        if (instance != null) {
            Logger.d(TAG, "Disconnect And Destroy With Delay Called . . .");
            instance.sendExpireUserAndRoomRequest(false);
            handler.postDelayed(() -> {
                instance.setListenerDitached(true);
                instance.stopPinger();
                instance.disconnect();
            }, delay * 2);
            delay *= 3;
        } else {
            Logger.d(TAG, "instance was null when disconnect called");
        }
        handler.postDelayed(() -> {
            Intent intent = new Intent(context, GameSocketService.class);
            context.stopService(intent);
            Logger.d("Stop Service Called  . . .");
        }, delay);
    }

    public void pause() {
        // Detaches the listener so incoming messages are dropped and stops pinging, but leaves the
        // socket open; setSocketListener reattaches.
        listenerDitached = true;
        Logger.d(TAG, "pause called , listener ditached");
        stopPinger();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Teardown order: socket closed with retries blocked, EventBus unregistered, Pinger
        // stopped, listener detached, then the shared session fields and the buffer cleared.
        disconnect();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pinger != null) {
            pinger.stop();
        }
        listenerDitached = true;
        Logger.d(TAG, "onDestroy called , listener ditached");
        token = null;
        roomId = null;
        userId = 0;
        if (eventBuffer != null && eventBuffer.size() > 0)
            eventBuffer.clear();
        stopSelf();
        super.onDestroy();
    }

    public boolean isConnected() {
        return (mConnection != null && mConnection.isConnected());
    }

    public static boolean isRunningAndConnected(Context context) {
        // True only when GeneralHelper reports the service running, an instance exists and its
        // socket is open.
        return GeneralHelper.isMyServiceRunning(context, GameSocketService.class)
                && instance != null && instance.isConnected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound; returning null refuses binding.
        return null;
    }

    /**
     * @return Tells service is ready to send messages to Listeners or not
     * Listeners that are suspended or destroyed , disabled for this service object.
     * so if listener is not ready the messages cant be send. in this case all received
     * messages will be lost.
     */
    private boolean isSocketListenerReady() {
        if (socketListener == null) {
            Logger.d(TAG, "socket listener is null, message lost");
            return false;
        }
        if (listenerDitached) {
            Logger.d(TAG, "socket listener is detached, message lost");
            return false;
        }
        return true;
    }

    public static void setSocketListener(SocketListener socketListener) {
        GameSocketService.socketListener = socketListener;
        // Attaching a listener also turns delivery back on for a running instance that was paused
        // or detached.
        if (instance != null) instance.listenerDitached = false;
    }

    /**
     * Counts ping ticks that got no answer. The timer task only posts to handler, so each check
     * and increment runs on the main thread together with the socket callbacks that reset the
     * counter.
     */
    public class Pinger {
        private int pingQueue;
        private Timer timer;

        private void start() {
            pingQueue = 0;
            TimerTask pingTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        Logger.d("Pinger Counter : " + pingQueue);
                        // Each tick checks before counting up. Starting at 0, with ticks every 4 s
                        // and no replies, the tick at 24 s sees 6, reports onConnectionLost once
                        // and restarts the socket; later ticks see 7, 8 and so on and only keep
                        // pinging, so each run of misses triggers at most one restart.
                        if (pingQueue >= PING_RETRY_COUNT) {
                            if (!disconnectStatusNotified && isSocketListenerReady()) {
                                socketListener.onConnectionLost();
                                disconnectStatusNotified = true;
                            }
                            if (pingQueue == PING_RETRY_COUNT)
                                GameSocketService.this.restartSocketConnection();
                        }
                        pingQueue++;
                        sendPing();
                    });
                }
            };
            // Cancels any earlier timer of this Pinger so only one schedule runs.
            stop();
            timer = new Timer();
            timer.schedule(pingTask, 0, PING_INTERVAL);

        }

        public void pingReceived() {
            // Also clears disconnectStatusNotified so the next loss is reported again.
            pingQueue = 0;
            disconnectStatusNotified = false;
            if (isSocketListenerReady())
                socketListener.onPingReceived();
        }

        public void resetCounter() {
            // Unlike pingReceived, this leaves the notification flag and the listener untouched.
            pingQueue = 0;
        }

        public void stop() {
            if (timer != null) {
                // A cancelled Timer cannot be scheduled again, so start always creates a new one.
                timer.cancel();
                timer = null;
            }
        }
    }

}
