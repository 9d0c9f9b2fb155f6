package gamesocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import gameserver.GameServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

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
 * It speaks what the app's models (model/websocket) read, and checks each join's token and userId
 * against the game server's users:
 * - a join {token, userId, catId, catLevel, retrying} waits for another join of its category; the
 *   two share a room, and each hears foundUser with the body {userIds, room, master}, the one who
 *   waited being the master. A join that finds no partner within PARTNER_WAIT_MILLIS hears join /
 *   no_user_found, after which the app plays its bot;
 * - a play-with-friend request {token, userId, friendId, catId} waits, with no time limit, for that
 *   friend's request naming this user, and the two are paired the same way;
 * - a join with a room, on a new connection, is back in that room: it hears reconnectedUser, and so
 *   does the other player of the room;
 * - a game event {userId, token, room, body} goes on to the room's other player as userEvent,
 *   userId the sender's and the body unchanged;
 * - an expire {token, userId, roomId, expireOpponent} ends the room and the wait; asked to, it
 *   tells the other player serverEvent / user_went_offline;
 * - a ping is answered with success while its target is connected.
 * An answer's userId is whom it is about, never its receiver (the app drops those about itself).
 * A test's own calls drop a player's connection (drop) and read what the server received
 * (received); OtherPlayer is a second player that a test adds.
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
    /** Joins and play-with-friend requests waiting for a partner, by user id. */
    private final Map<Integer, JsonObject> waiting = new LinkedHashMap<>();
    /** The players of each room, by room id. */
    private final Map<String, int[]> rooms = new HashMap<>();
    /** Every request received, in order. */
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private int roomCount;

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

    int port() {
        return server.getPort();
    }

    /** The requests received from this user, in order. */
    public List<JsonObject> received(int userId) {
        List<JsonObject> from = new ArrayList<>();
        for (JsonObject request : received)
            if (request.has("userId") && request.get("userId").getAsInt() == userId)
                from.add(request);
        return from;
    }

    /** Whether this user's join or play-with-friend request waits for a partner. */
    public synchronized boolean waits(int userId) {
        return waiting.containsKey(userId);
    }

    /** A test's own call: the server drops this player's connection. */
    public synchronized void drop(int userId) {
        WebSocket socket = players.remove(userId);
        if (socket != null)
            socket.close(1001, "going away");
    }

    /** One connection; its player is known from his first join. */
    private class Player extends WebSocketListener {
        private int userId;

        @Override
        public void onMessage(WebSocket socket, String text) {
            handle(this, socket, gson.fromJson(text, JsonObject.class));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            left(this, socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            left(this, socket);
        }
    }

    private synchronized void handle(Player player, WebSocket socket, JsonObject request) {
        received.add(request);
        if (request.has("pingTarget")) {
            int target = request.get("pingTarget").getAsInt();
            if (player.userId != 0)
                send(socket, "ping", players.containsKey(target) ? "success" : "failure", null, null, target);
        } else if (request.has("expireOpponent")) {
            expire(request);
        } else if (request.has("body")) {
            relay(player, request);
        } else if (request.has("catId")) {
            int id = request.get("userId").getAsInt();
            GameServer.User user = gameServer.byToken("Token " + request.get("token").getAsString());
            if (user == null || user.id != id) {
                send(socket, "join", "failure", "unauthorized_access", null, 0);
                return;
            }
            player.userId = id;
            players.put(id, socket);
            if (request.has("room"))
                rejoin(id, request.get("room").getAsString());
            else if (request.has("friendId"))
                pairOrWait(id, request, other -> other.has("friendId") && other.get("friendId").getAsInt() == id
                        && other.get("userId").getAsInt() == request.get("friendId").getAsInt());
            else
                join(id, request);
        }
    }

    private void join(int id, JsonObject request) {
        pairOrWait(id, request, other -> !other.has("friendId") && other.get("catId").equals(request.get("catId")));
        timer.schedule(() -> {
            synchronized (this) {
                if (waiting.remove(id, request))
                    send(players.get(id), "join", "success", "no_user_found", null, 0);
            }
        }, PARTNER_WAIT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Pairs the request with a waiting one that it fits, whose player becomes the master, or lets it wait. */
    private void pairOrWait(int id, JsonObject request, Predicate<JsonObject> partner) {
        waiting.remove(id);
        for (JsonObject other : waiting.values()) {
            int master = other.get("userId").getAsInt();
            if (partner.test(other) && players.containsKey(master)) {
                waiting.remove(master);
                String room = "room-" + ++roomCount;
                rooms.put(room, new int[]{master, id});
                for (int receiver : new int[]{master, id}) {
                    JsonObject body = new JsonObject();
                    body.add("userIds", gson.toJsonTree(new int[]{master, id}));
                    body.addProperty("room", room);
                    body.addProperty("master", receiver == master);
                    send(players.get(receiver), "foundUser", "success", null, gson.toJson(body), receiver == master ? id : master);
                }
                return;
            }
        }
        waiting.put(id, request);
    }

    /** A player back in his room after a new connection; both players of the room hear it. */
    private void rejoin(int id, String room) {
        int other = opponent(room, id);
        if (other == 0) {
            send(players.get(id), "reconnectedUser", "failure", null, null, 0);
            return;
        }
        send(players.get(id), "reconnectedUser", "success", null, null, other);
        send(players.get(other), "reconnectedUser", "success", null, null, id);
    }

    private void relay(Player player, JsonObject request) {
        if (request.get("body").toString().contains("cancelGame"))
            waiting.remove(player.userId);
        String room = request.has("room") ? request.get("room").getAsString() : null;
        int other = opponent(room, player.userId);
        if (other != 0)
            send(players.get(other), "userEvent", "success", null, request.get("body").getAsString(), player.userId);
    }

    private void expire(JsonObject request) {
        int id = request.get("userId").getAsInt();
        waiting.remove(id);
        String room = request.has("roomId") ? request.get("roomId").getAsString() : null;
        int other = opponent(room, id);
        if (other == 0)
            return;
        rooms.remove(room);
        if (request.get("expireOpponent").getAsBoolean())
            send(players.get(other), "serverEvent", "success", "user_went_offline", null, id);
    }

    /** The other player of the room when this one is in it, else 0. */
    private int opponent(String room, int id) {
        int[] ids = room == null ? null : rooms.get(room);
        if (ids == null || id == 0 || (ids[0] != id && ids[1] != id))
            return 0;
        return ids[0] == id ? ids[1] : ids[0];
    }

    private synchronized void left(Player player, WebSocket socket) {
        if (players.remove(player.userId, socket))
            waiting.remove(player.userId);
    }

    /** An answer as the app's BaseResponse reads it; userId is whom it is about, never the receiver. */
    private void send(WebSocket socket, String responseType, String result, String message, String body, int userId) {
        if (socket == null)
            return;
        JsonObject answer = new JsonObject();
        answer.addProperty("responseType", responseType);
        answer.addProperty("result", result);
        answer.addProperty("message", message);
        answer.addProperty("body", body);
        answer.addProperty("userId", userId);
        socket.send(gson.toJson(answer));
    }
}
