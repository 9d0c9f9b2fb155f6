package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the chat and play-invite server (ChatService.CHAT_ENDPOINT, chat-server.example),
 * for tests and the start only. A socket.io server on the JDK's HTTP server with as much of the
 * protocol as io.socket:socket.io-client 1.0.0 uses: Engine.IO 3 long-polling (the handshake
 * offers no upgrade), the default namespace's connect, packets framed by their length, ping and
 * pong. A poll is held until a packet waits for it, and answered with a noop after a while. It
 * runs on its own threads. `join` binds a socket to a user whose id and token the game server
 * knows; `new message`, `message delivery` and `play invite` go on to the receiver's sockets,
 * `play invite` with the server's sendTime added, and the inviter hears `play invite success`
 * or `play invite failed`. It records every event it receives. A test's own calls send an event
 * to a user, or handle one as if a user's socket had sent it.
 * It keeps each `new message` it relays, per conversation, and serves them to the app's REST
 * calls (ServiceHelper.getChatApi(), chatserver.example) for the user of the token they send: a
 * conversation's messages, oldest first, and the unread ones grouped by sender. A message is read
 * once its receiver's app has had it, over its joined socket or in either answer.
 */
public class ChatServer {
    public static final String HOST = "chat-server.example", REST_HOST = "chatserver.example";
    /**
     * The advertised pingTimeout is never enforced in this stub: a session that stops pinging
     * stays in sessions until it closes or stop() runs, where an Engine.IO 3 server drops it.
     */
    static final int PING_INTERVAL = 25000, PING_TIMEOUT = 60000;
    static final long POLL_HOLD_MILLIS = 20000;

    /** An event as the server received it: from whom (0 before a join), its name and its data. */
    public static class Event {
        public final int userId;
        public final String name, data;

        Event(int userId, String name, String data) {
            this.userId = userId;
            this.name = name;
            this.data = data;
        }
    }

    /** One client's Engine.IO session: the packets waiting for its next poll, and its user. */
    private static class Session {
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile int userId;
    }

    /** A relayed chat message: its conversation (one for each pair of users), sender, receiver and data. */
    private static class Stored {
        final String conversationId;
        final int senderId, receiverId;
        final String data;
        boolean read;

        Stored(int senderId, int receiverId, String data, boolean read) {
            this.conversationId = Math.min(senderId, receiverId) + "-" + Math.max(senderId, receiverId);
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.data = data;
            this.read = read;
        }
    }

    public final List<Event> received = new CopyOnWriteArrayList<>();
    private final List<Stored> stored = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ToIntFunction<String> userOfToken;
    private final Gson gson = new Gson();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private HttpServer http;

    /** userOfToken gives the id of the game server's user with this session token, 0 for none. */
    public ChatServer(ToIntFunction<String> userOfToken) {
        this.userOfToken = userOfToken;
    }

    /** Starts on 127.0.0.1 at a free port. */
    public ChatServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/socket.io/", this::handle);
        http.createContext("/", this::rest);
        http.setExecutor(threads);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        for (Session session : sessions.values())
            session.out.add("6");
        http.stop(0);
        threads.shutdownNow();
    }

    /** The data of each event of this name that the user sent, in order. */
    public List<String> received(int userId, String name) {
        List<String> data = new ArrayList<>();
        for (Event event : received)
            if (event.userId == userId && event.name.equals(name))
                data.add(event.data);
        return data;
    }

    /** A test's own call: handles the event as if a socket of this user had sent it. */
    public void receive(int userId, String name, String data) {
        Session session = new Session();
        session.userId = userId;
        event(session, name, data);
    }

    /** A test's own call, also the relay's: sends the event to the user's sockets; false when none is joined. */
    public boolean sendTo(int userId, String name, String data) {
        String packet = "42" + gson.toJson(List.of(name, data));
        boolean sent = false;
        for (Session session : sessions.values())
            if (userId != 0 && session.userId == userId) {
                session.out.add(packet);
                sent = true;
            }
        return sent;
    }

    /** A test's own call: a socket of this user has joined (his app is open); what it is sent waits unread. */
    public void online(int userId) {
        Session session = new Session();
        session.userId = userId;
        sessions.put(UUID.randomUUID().toString(), session);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String sid = query.get("sid");
        Session session = sid == null ? null : sessions.get(sid);
        // A transport other than polling gets this unknown-session answer (code 1) too, where
        // Engine.IO answers with code 0, Transport unknown.
        if (!"polling".equals(query.get("transport")) || sid != null && session == null) {
            send(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
        } else if (session == null) {
            // Any request method opens a session here, POST included, where Engine.IO refuses a
            // handshake that is not a GET with code 2, Bad handshake method.
            sid = UUID.randomUUID().toString();
            sessions.put(sid, new Session());
            send(ex, 200, payload(List.of("0" + gson.toJson(Map.of("sid", sid, "upgrades", List.of(),
                    "pingInterval", PING_INTERVAL, "pingTimeout", PING_TIMEOUT)), "40")));
        } else if (ex.getRequestMethod().equals("POST")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            send(ex, 200, "ok");
            for (String packet : packets(body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"))))
                packet(sid, session, packet);
        } else {
            List<String> out = new ArrayList<>();
            try {
                String first = session.out.poll(POLL_HOLD_MILLIS, TimeUnit.MILLISECONDS);
                out.add(first == null ? "6" : first);
            } catch (InterruptedException e) {
                out.add("6");
            }
            session.out.drainTo(out);
            send(ex, 200, payload(out));
        }
    }

    /** One Engine.IO packet from the client: ping, close, or a socket.io packet in a message. */
    private void packet(String sid, Session session, String packet) {
        if (packet.startsWith("2")) {
            session.out.add("3" + packet.substring(1));
        } else if (packet.startsWith("1") || packet.startsWith("41")) {
            sessions.remove(sid);
            session.out.add("6");
        } else if (packet.startsWith("42")) {
            JsonArray args = new JsonParser().parse(packet.substring(2)).getAsJsonArray();
            String data = args.size() < 2 ? "" : args.get(1).isJsonPrimitive() ? args.get(1).getAsString() : args.get(1).toString();
            event(session, args.get(0).getAsString(), data);
        }
    }

    /** Handles an event and records it, a join with the user it bound (0 when refused). */
    private void event(Session from, String name, String data) {
        JsonObject body;
        try {
            body = new JsonParser().parse(data).getAsJsonObject();
        } catch (RuntimeException e) {
            received.add(new Event(from.userId, name, data));
            return;
        }
        if (name.equals("join")) {
            int userId = body.has("userId") ? body.get("userId").getAsInt() : 0;
            if (body.has("token") && userOfToken.applyAsInt(body.get("token").getAsString()) == userId)
                from.userId = userId;
        }
        received.add(new Event(from.userId, name, data));
        if (from.userId == 0 || name.equals("join"))
            return;
        if (name.equals("new message")) {
            int to = body.get("recieverId").getAsInt();
            synchronized (stored) {
                stored.add(new Stored(from.userId, to, data, sendTo(to, name, data)));
            }
        } else if (name.equals("message delivery")) {
            sendTo(body.get("recieverId").getAsInt(), name, data);
        } else if (name.equals("play invite")) {
            body.addProperty("sendTime", System.currentTimeMillis());
            boolean delivered = sendTo(body.get("receiverId").getAsInt(), name, body.toString());
            sendTo(from.userId, delivered ? "play invite success" : "play invite failed", body.toString());
        }
    }

    /**
     * The chat REST calls: GET /conversations/{id}/messages/ (the caller's conversation with that
     * user) and GET /messages/unread/ (what the caller's app has not had, as [{senderId, messages}]),
     * each message as {conversation_id, message, is_read}; what the caller receives in them is read.
     */
    private void rest(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int me = auth == null || !auth.startsWith("Token ") ? 0 : userOfToken.applyAsInt(auth.substring(6));
        String path = ex.getRequestURI().getPath();
        Matcher conversation = Pattern.compile("/conversations/(\\d+)/messages/").matcher(path);
        if (me == 0) {
            send(ex, 401, "{\"detail\":\"Invalid token.\"}");
        } else if (!ex.getRequestMethod().equals("GET") || !conversation.matches() && !path.equals("/messages/unread/")) {
            send(ex, 404, "{\"detail\":\"Not found.\"}");
        } else {
            int other = conversation.matches() ? Integer.parseInt(conversation.group(1)) : 0;
            Map<Integer, List<Map<String, Object>>> bySender = new LinkedHashMap<>();
            List<Map<String, Object>> messages = new ArrayList<>();
            synchronized (stored) {
                for (Stored message : stored) {
                    boolean mine = message.receiverId == me;
                    boolean wanted = other == 0 ? mine && !message.read
                            : mine && message.senderId == other || message.senderId == me && message.receiverId == other;
                    if (wanted) {
                        Map<String, Object> json = Map.of("conversation_id", message.conversationId, "message", message.data, "is_read", message.read);
                        (other != 0 ? messages : bySender.computeIfAbsent(message.senderId, id -> new ArrayList<>())).add(json);
                        message.read |= mine;
                    }
                }
            }
            if (other == 0)
                bySender.forEach((sender, unread) -> messages.add(Map.of("senderId", sender, "messages", unread)));
            send(ex, 200, gson.toJson(messages));
        }
    }

    /** The client's payload: binary frames (0, length digits, 255, UTF-8 packet) or text ones (length:packet). */
    private static List<String> packets(byte[] body, String type) {
        List<String> packets = new ArrayList<>();
        if (type.startsWith("application/octet-stream")) {
            for (int i = 0; i < body.length; ) {
                int length = 0;
                // The first byte of each frame gives the packet kind (0 for a string, 1 for binary
                // data), and this loop skips it unread, so binary data is decoded as UTF-8 text as
                // well.
                for (i++; (body[i] & 0xff) != 255; i++)
                    length = length * 10 + body[i];
                packets.add(new String(body, i + 1, length, StandardCharsets.UTF_8));
                i += 1 + length;
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            for (int i = 0; i < text.length(); ) {
                int colon = text.indexOf(':', i);
                int length = Integer.parseInt(text.substring(i, colon));
                packets.add(text.substring(colon + 1, colon + 1 + length));
                i = colon + 1 + length;
            }
        }
        return packets;
    }

    /** Packets framed for a text poll answer: each one's length in characters, a colon, the packet. */
    private static String payload(List<String> packets) {
        StringBuilder payload = new StringBuilder();
        for (String packet : packets)
            payload.append(packet.length()).append(':').append(packet);
        return payload.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new ConcurrentHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
