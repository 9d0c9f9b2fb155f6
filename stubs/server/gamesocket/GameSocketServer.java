package gamesocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import gameserver.GameServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the game's websocket server (ws://game-server.example:8080/chat), for tests and
 * the start only: okhttp3's MockWebServer on 127.0.0.1, to which the game server stand-in's
 * ProxySelector hands the host (GameServer.OTHER_HOSTS), so the upgrade comes in absolute form.
 * It checks each join's token and userId against the game server's users, answers a ping with
 * success while its target is connected, and answers a join that finds no partner within
 * PARTNER_WAIT_MILLIS with join / no_user_found, after which the app plays its bot. Joins wait
 * with their category; pairing them and relaying a room's events are not done here yet.
 */
public class GameSocketServer {
    static final String HOST = "game-server.example";
    static final String PATH = "/chat";
    static final long PARTNER_WAIT_MILLIS = 1000;

    private final GameServer gameServer;
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Gson gson = new Gson();
    /** Signed-in players' sockets, by user id. */
    private final Map<Integer, WebSocket> players = new ConcurrentHashMap<>();
    /** Joins waiting for a partner, by user id. */
    private final Map<Integer, JsonObject> waiting = new ConcurrentHashMap<>();

    public GameSocketServer(GameServer gameServer) {
        this.gameServer = gameServer;
    }

    /** Starts on a free port of 127.0.0.1 and takes the game socket's host. */
    public GameSocketServer start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request line's target is in absolute form, which MockWebServer's path leaves out.
                if (URI.create(request.getRequestLine().split(" ")[1]).getPath().equals(PATH))
                    return new MockResponse().withWebSocketUpgrade(new Player());
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        GameServer.OTHER_HOSTS.put(HOST, server.getPort());
        return this;
    }

    public void stop() throws IOException {
        GameServer.OTHER_HOSTS.remove(HOST);
        timer.shutdownNow();
        server.shutdown();
    }

    /** One connection; its player is known from his first join. */
    private class Player extends WebSocketListener {
        private int userId;

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject request = gson.fromJson(text, JsonObject.class);
            if (request.has("pingTarget") && userId != 0) {
                int target = request.get("pingTarget").getAsInt();
                send(socket, "ping", players.containsKey(target) ? "success" : "failure", null, target);
            } else if (request.has("catId") && !request.has("friendId")) {
                join(socket, request);
            } else if (request.has("expireOpponent") || String.valueOf(request.get("body")).contains("cancelGame")) {
                waiting.remove(userId);
            }
        }

        private void join(WebSocket socket, JsonObject request) {
            int id = request.get("userId").getAsInt();
            GameServer.User user = gameServer.byToken("Token " + request.get("token").getAsString());
            if (user == null || user.id != id) {
                send(socket, "join", "failure", "unauthorized_access", 0);
                return;
            }
            userId = id;
            players.put(id, socket);
            waiting.put(id, request);
            timer.schedule(() -> {
                if (waiting.remove(id, request))
                    send(socket, "join", "success", "no_user_found", 0);
            }, PARTNER_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            left(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            left(socket);
        }

        private void left(WebSocket socket) {
            if (players.remove(userId, socket))
                waiting.remove(userId);
        }
    }

    /** An answer as the app's BaseResponse reads it; userId is whom it is about, never the receiver. */
    private void send(WebSocket socket, String responseType, String result, String message, int userId) {
        JsonObject answer = new JsonObject();
        answer.addProperty("responseType", responseType);
        answer.addProperty("result", result);
        answer.addProperty("message", message);
        answer.addProperty("userId", userId);
        socket.send(gson.toJson(answer));
    }
}
