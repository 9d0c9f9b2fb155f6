package gameserver;

import static gameserver.GameServer.map;

import com.sun.net.httpserver.HttpExchange;

import ir.pellavo.util.Base64;
import ir.pellavo.util.EncodeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Part of the game server stand-in: the calls of a match. Energy and its coin payment, ultimate
 * play, coin debits (POST /co/), a room's seven questions, the result and question reports, from
 * the user's state. The amounts the app sends encoded (m, r, c) are read with the app's own
 * Base64 and EncodeUtils, taken apart as EncodeUtils builds them; the game status g and the app
 * data a are kept as sent. Questions are sums made here, some with an image on the image host.
 */
class MatchRoutes implements GameServer.Routes {
    static final int FULL_ENERGY = 5;
    static final int QUESTIONS_PER_CATEGORY = 30, QUESTIONS_PER_ROOM = 7;
    static final String PAY_WITH_COIN = "pay_with_coin";

    private final GameServer server;

    MatchRoutes(GameServer server) {
        this.server = server;
    }

    @Override
    public boolean answer(HttpExchange ex, GameServer.User user, String call, Map<String, String> form) throws IOException {
        switch (call) {
            case "GET /rest_api/user/energy/":
                server.json(ex, 200, energy(user));
                return true;
            case "POST /rest_api/user/energy/":
                buyEnergy(ex, user, form);
                return true;
            case "GET /rest_api/user/ultimate_play/":
                buyUltimatePlay(ex, user);
                return true;
            case "POST /rest_api/user/co/":
                changeCoin(ex, user, form);
                return true;
            case "GET /rest_api/rand_question/":
                roomQuestions(ex, form);
                return true;
            case "POST /rest_api/user/result/":
                result(ex, user, form);
                return true;
            case "POST /rest_api/question/report/":
                report(ex, user, form);
                return true;
            default:
                return false;
        }
    }

    /** Energy is there while some is left or ultimate play runs. */
    private Map<String, Object> energy(GameServer.User user) {
        return map("has_energy", user.energy > 0 || ultimateSecondsLeft(user) > 0, "count", user.energy,
                "time_left", ultimateSecondsLeft(user), "total_time", GameServer.ULTIMATE_SECONDS,
                "coin", user.coin, "timed_coin", 0);
    }

    static long ultimateSecondsLeft(GameServer.User user) {
        return Math.max(0, (user.ultimateEnd - System.currentTimeMillis()) / 1000);
    }

    /** Fills the energy for the coins the app offers (count); 402 when the user has fewer. */
    private void buyEnergy(HttpExchange ex, GameServer.User user, Map<String, String> form) throws IOException {
        int price = Integer.parseInt(form.getOrDefault("count", "-1"));
        if (!PAY_WITH_COIN.equals(form.get("pay_type")) || price < 0) {
            server.json(ex, 400, map("detail", "pay_type pay_with_coin and count are required."));
        } else if (user.coin < price) {
            server.json(ex, 402, map("detail", "Not enough coins."));
        } else {
            user.coin -= price;
            user.energy = FULL_ENERGY;
            server.json(ex, 200, energy(user));
        }
    }

    /** Debits the cost and adds the time window to what is left of it; 402 when coins are short. */
    private void buyUltimatePlay(HttpExchange ex, GameServer.User user) throws IOException {
        if (user.coin < GameServer.ULTIMATE_COST) {
            server.json(ex, 402, map("detail", "Not enough coins."));
            return;
        }
        user.coin -= GameServer.ULTIMATE_COST;
        user.ultimateEnd = System.currentTimeMillis() + (ultimateSecondsLeft(user) + GameServer.ULTIMATE_SECONDS) * 1000;
        server.json(ex, 200, map("cost", GameServer.ULTIMATE_COST, "total_time", GameServer.ULTIMATE_SECONDS,
                "time_left", ultimateSecondsLeft(user), "coin", user.coin, "timed_coin", 0));
    }

    /** m: the user's name split in halves around the signed, encoded amount; a debit beyond the coins is 402. */
    private void changeCoin(HttpExchange ex, GameServer.User user, Map<String, String> form) throws IOException {
        Integer amount = signedAmount(user, form.get("m"), 0);
        if (amount == null) {
            server.json(ex, 400, map("detail", "m is not well formed."));
        } else if (user.coin + amount < 0) {
            server.json(ex, 402, map("detail", "Not enough coins."));
        } else {
            user.coin += amount;
            server.json(ex, 200, map("coin", user.coin, "timed_coin", 0));
        }
    }

    /**
     * Reads the signed amount of an encoded field, as EncodeUtils.getEncodedCoin (part 0 of the
     * odd and even letters) or getEncodedRate (part 1, after the encoded category) build it, or
     * null when it isn't this user's or isn't well formed.
     */
    static Integer signedAmount(GameServer.User user, String field, int first) {
        try {
            String[] parts = Base64.decode(field).split(" ");
            String odd = parts[first], signed = parts[first + 1], even = parts[first + 2];
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < odd.length() + even.length(); i++)
                name.append(i % 2 == 0 ? even.charAt(i / 2) : odd.charAt(i / 2));
            if (parts.length != first + 3 || !name.toString().equals(user.username) || !signed.matches("[+-].+"))
                return null;
            int amount = EncodeUtils.decodeNumber(signed.substring(1));
            return signed.startsWith("-") ? -amount : amount;
        } catch (Exception e) {
            return null;
        }
    }

    /** The room's seven questions, the same for everyone in it; a category it doesn't have is 404. */
    private void roomQuestions(HttpExchange ex, Map<String, String> form) throws IOException {
        String room = form.get("room_id"), category = form.get("category_id");
        if (room == null || room.isEmpty()) {
            server.json(ex, 400, map("detail", "room_id is required."));
            return;
        }
        List<Integer> ids = new ArrayList<>();
        for (Object row : server.categories())
            ids.add((Integer) ((Map<?, ?>) row).get("id"));
        if (category != null && !ids.contains(Integer.parseInt(category))) {
            server.json(ex, 404, map("detail", "Not found."));
            return;
        }
        Random random = new Random((room + "/" + category).hashCode());
        int first = random.nextInt(QUESTIONS_PER_CATEGORY - QUESTIONS_PER_ROOM) + 1;
        List<Object> questions = new ArrayList<>();
        for (int number = first; number < first + QUESTIONS_PER_ROOM; number++)
            questions.add(question(category != null ? Integer.parseInt(category) : ids.get(random.nextInt(ids.size())), number));
        server.json(ex, 200, questions);
    }

    /** A sum with the right answer first, as the app reads it; every third has an image. */
    private static Map<String, Object> question(int category, int number) {
        int id = category * 1000 + number, a = 3 + number * 7 % 19, b = 2 + category * 5 % 11, sum = a + b;
        return map("id", id, "title", a + " + " + b + " = ?", "image", number % 3 == 0 ? "/media/question/" + id + ".png" : "",
                "answer_one", String.valueOf(sum), "answer_two", String.valueOf(sum + 1),
                "answer_three", String.valueOf(sum - 1), "answer_four", String.valueOf(sum + 10), "user_name", "کوییز");
    }

    /** Adds the rate (r) and coins (c) the app sent and takes one energy unless ultimate play runs. */
    private void result(HttpExchange ex, GameServer.User user, Map<String, String> form) throws IOException {
        Integer rate = signedAmount(user, form.get("r"), 1), coin = signedAmount(user, form.get("c"), 0);
        if (rate == null || coin == null || form.get("enemy_id") == null) {
            server.json(ex, 400, map("detail", "enemy_id, r and c are required."));
            return;
        }
        user.rate = Math.max(0, user.rate + rate);
        user.coin = Math.max(0, user.coin + coin);
        user.appData = GameServer.given(form, "a", user.appData);
        if (ultimateSecondsLeft(user) == 0)
            user.energy = Math.max(0, user.energy - 1);
        int enemyRate = 0;
        for (GameServer.User enemy : server.users.values())
            if (String.valueOf(enemy.id).equals(form.get("enemy_id")))
                enemyRate = enemy.rate;
        server.json(ex, 200, map("rate", rate, "coin", user.coin, "timed_coin", 0, "multiplier", 0,
                "achievement", new ArrayList<>(), "enemy_rate", enemyRate,
                "enemy_gold_pack_time", 0, "e", (boolean) energy(user).get("has_energy")));
    }

    /** Keeps the reported question's screenshot. */
    private void report(HttpExchange ex, GameServer.User user, Map<String, String> form) throws IOException {
        byte[] image = server.files.get("image");
        if (form.get("question_id") == null || image == null) {
            server.json(ex, 400, map("detail", "question_id and image are required."));
            return;
        }
        user.reportedQuestions.put(Integer.parseInt(form.get("question_id")), image);
        server.json(ex, 200, map("status", "ok"));
    }

    /** A few hints for the search screen. */
    static List<Object> hints() {
        return List.of(map("id", 1, "description", "پاسخ زودتر امتیاز بیشتری دارد."),
                map("id", 2, "description", "امتیاز پرسش آخر دو برابر است."),
                map("id", 3, "description", "با کمک، دو گزینه‌ی نادرست حذف می‌شوند."));
    }

    /** The last players who joined, as the search screen's radar shows them. */
    static List<Object> lastPlayers(List<GameServer.User> users) {
        List<Object> last = new ArrayList<>();
        for (int i = users.size() - 1; i >= 0 && last.size() < 9; i--)
            last.add(map("id", users.get(i).id, "avatar_link", users.get(i).avatar));
        return last;
    }
}
