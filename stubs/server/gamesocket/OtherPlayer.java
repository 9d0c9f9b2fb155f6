package gamesocket;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gameserver.GameServer;
import ir.pellavo.util.EncodeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A second player, for tests only: a test's own call adds him. A client of the game socket
 * stand-in on okhttp3's WebSocket that speaks as the app's GameSocketService does. He joins a
 * category (again each time no partner came in time) or asks for a match with a friend. Paired as
 * the master, he asks the game server for the room's seven questions (rand_question, with his
 * token) and sends them to check and to use; else he adopts the master's list and echoes it back
 * to check. Then he sends startGame. He answers the opponent's startRound flag with his own, each
 * round's choice with the round's right answer for POINTS, the opponent's endGame with his own, and
 * a userAlive with his last choice again. He keeps the game events he hears.
 */
public class OtherPlayer extends WebSocketListener {
    static final int POINTS = 10, CHOSE_TIME = 6;
    static final long REQUEST_WAIT_MILLIS = 10000;

    public final GameServer.User user;
    private final GameSocketServer server;
    private final OkHttpClient client = new OkHttpClient();
    private final WebSocket socket;
    private final Gson gson = new Gson();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final Set<Integer> answeredRounds = ConcurrentHashMap.newKeySet();
    private volatile JsonObject request, lastChoice;
    private volatile String room;
    private volatile JsonArray questions;
    private int eventId, score;

    public OtherPlayer(GameSocketServer server, GameServer.User user) {
        this.server = server;
        this.user = user;
        socket = client.newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + server.port() + GameSocketServer.PATH).build(), this);
    }

    /** Joins the category's search, and returns once the server has him waiting. */
    public OtherPlayer join(int catId) {
        JsonObject join = new JsonObject();
        join.addProperty("catLevel", 1);
        join.addProperty("retrying", false);
        return ask(join, catId);
    }

    /** Asks for a match with the friend, and returns once the server has the request waiting. */
    public OtherPlayer playWithFriend(int friendId, int catId) {
        JsonObject play = new JsonObject();
        play.addProperty("friendId", friendId);
        return ask(play, catId);
    }

    private OtherPlayer ask(JsonObject request, int catId) {
        request.addProperty("token", user.token);
        request.addProperty("userId", user.id);
        request.addProperty("catId", catId);
        this.request = request;
        socket.send(gson.toJson(request));
        long deadline = System.currentTimeMillis() + REQUEST_WAIT_MILLIS;
        while (!server.waits(user.id) && room == null) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("the server has not taken " + request);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** The room he was paired in, or null. */
    public String room() {
        return room;
    }

    /** The titles of the match's questions, as he fetched or adopted them. */
    public List<String> questionTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; questions != null && i < questions.size(); i++)
            titles.add(questions.get(i).getAsJsonObject().get("title").getAsString());
        return titles;
    }

    /** The bodies of the game events of this type that he heard, in order. */
    public List<String> heard(String eventType) {
        List<String> bodies = new ArrayList<>();
        for (JsonObject event : events)
            if (event.get("eventType").getAsString().equals(eventType))
                bodies.add(event.has("body") ? event.get("body").getAsString() : null);
        return bodies;
    }

    public synchronized int score() {
        return score;
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonObject answer = gson.fromJson(text, JsonObject.class);
        switch (answer.get("responseType").getAsString()) {
            case "join":
                if (answer.get("message").getAsString().equals("no_user_found") && room == null) {
                    request.addProperty("retrying", true);
                    socket.send(gson.toJson(request));
                }
                break;
            case "foundUser":
                JsonObject found = gson.fromJson(answer.get("body").getAsString(), JsonObject.class);
                room = found.get("room").getAsString();
                if (found.get("master").getAsBoolean()) {
                    questions = fetchQuestions();
                    JsonObject list = new JsonObject();
                    list.add("questionList", questions);
                    send("randomWordsCheck", gson.toJson(list));
                    send("sendRandomWords", gson.toJson(list));
                    send("startGame", "");
                }
                break;
            case "userEvent":
                JsonObject event = gson.fromJson(answer.get("body").getAsString(), JsonObject.class);
                events.add(event);
                play(event.get("eventType").getAsString(), event.has("body") ? event.get("body").getAsString() : "");
                break;
            default:
                break;
        }
    }

    /** What he does on the opponent's game event. */
    private synchronized void play(String eventType, String body) {
        switch (eventType) {
            case "sendRandomWords":
                questions = gson.fromJson(body, JsonObject.class).getAsJsonArray("questionList");
                send("randomWordsCheck", body);
                send("startGame", "");
                break;
            case "gameEventFlag":
                if (body.equals("startRound"))
                    send("gameEventFlag", "startRound");
                break;
            case "userChoice":
                JsonObject choice = gson.fromJson(body, JsonObject.class);
                int round = choice.get("currentRound").getAsInt();
                if (choice.has("choice") && answeredRounds.add(round)) {
                    score += POINTS;
                    lastChoice = new JsonObject();
                    lastChoice.addProperty("choice", questions.get(round).getAsJsonObject().get("answer_one").getAsString());
                    lastChoice.addProperty("choseTime", CHOSE_TIME);
                    lastChoice.addProperty("scoreSum", EncodeUtils.encodeNumber(score));
                    lastChoice.addProperty("currentRound", round);
                    send("userChoice", gson.toJson(lastChoice));
                }
                break;
            case "endGame":
                send("endGame", "\"\"");
                break;
            case "userAlive":
                if (lastChoice != null) {
                    JsonObject again = lastChoice.deepCopy();
                    again.addProperty("choseTime", 0);
                    send("userChoice", gson.toJson(again));
                }
                break;
            default:
                break;
        }
    }

    /** A game event to the room's other player, as the app's UserEventRequest carries a UserEvent. */
    private synchronized void send(String eventType, String body) {
        JsonObject event = new JsonObject();
        event.addProperty("id", eventId++);
        event.addProperty("eventType", eventType);
        event.addProperty("body", body);
        JsonObject request = new JsonObject();
        request.addProperty("userId", user.id);
        request.addProperty("token", user.token);
        request.addProperty("room", room);
        request.addProperty("body", gson.toJson(event));
        socket.send(gson.toJson(request));
    }

    /** The room's questions from the game server, as the app's master asks for them. */
    private JsonArray fetchQuestions() {
        Request call = new Request.Builder().header("Authorization", "Token " + user.token)
                .url("http://" + GameServer.API_HOST + "/rest_api/rand_question/?category_id="
                        + request.get("catId").getAsInt() + "&room_id=" + room).build();
        try (Response response = client.newCall(call).execute()) {
            return gson.fromJson(response.body().string(), JsonArray.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
