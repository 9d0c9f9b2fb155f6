package gameserver;

import static gameserver.GameServer.map;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game server stand-in's part for the store and coins, for tests and the start only: buying
 * a store item with coins or as a lucky-wheel prize (buy_item), gift codes (a test's own call adds
 * them, GameServer.addGiftCode), the daily prize, and the user's coins (GET co). Items come from
 * the server's own catalogue; the daily prize is an amount of its own (the app's encoded value is
 * not read).
 */
class StoreRoutes implements GameServer.Routes {
    static final int DAILY_PRIZE_COINS = 30;
    static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /** Avatars are kept for good: their end lies this far ahead. */
    static final long AVATAR_MILLIS = 100 * 365 * DAY_MILLIS;

    private final GameServer server;

    StoreRoutes(GameServer server) {
        this.server = server;
    }

    @Override
    public boolean answer(HttpExchange ex, GameServer.User user, String call, Map<String, String> form) throws IOException {
        switch (call) {
            case "POST /rest_api/user/buy_item/":
                buyItem(ex, user, Integer.parseInt(form.get("item_id")), Boolean.parseBoolean(form.get("prize")));
                return true;
            case "GET /rest_api/user/gift_code/":
                giftCode(ex, user, form.get("gift_code"));
                return true;
            case "POST /rest_api/user/daily_prize/":
                dailyPrize(ex, user);
                return true;
            case "GET /rest_api/user/co/":
                server.json(ex, 200, map("coin", user.coin, "timed_coin", 0));
                return true;
            default:
                return false;
        }
    }

    /**
     * 402 when the coins are short (not for a prize), 403 while the item is still the user's;
     * else pays its cost, adds a chat pack's count, and keeps a timed item until its end and an
     * avatar for good.
     */
    private void buyItem(HttpExchange ex, GameServer.User user, int itemId, boolean prize) throws IOException {
        Map<?, ?> item = item(itemId);
        long now = System.currentTimeMillis();
        if (item == null) {
            server.json(ex, 404, map("detail", "Not found."));
            return;
        }
        if (user.bought.getOrDefault(itemId, 0L) > now) {
            server.json(ex, 403, map("detail", "The item is still yours."));
            return;
        }
        int cost = (Integer) item.get("cost"), pack = (Integer) item.get("package");
        long time = (Long) item.get("time");
        if (!prize && user.coin < cost) {
            server.json(ex, 402, map("detail", "Not enough coins."));
            return;
        }
        if (!prize)
            user.coin -= cost;
        if (pack == 1)
            user.chatCount += (Integer) item.get("count");
        long end = time > 0 ? now + time * 1000 : pack == 2 ? now + AVATAR_MILLIS : now;
        if (end > now)
            user.bought.put(itemId, end);
        server.json(ex, 200, map("coin", user.coin, "timed_coin", 0, "chat_count", user.chatCount, "help_count", 0,
                "achievement", new ArrayList<>(),
                "bought_item", map("item", itemId, "end_time", (end - now) / 1000, "type", pack)));
    }

    /** 404 for a code no test added, 403 for one this user used; else credits its coins. */
    private void giftCode(HttpExchange ex, GameServer.User user, String code) throws IOException {
        Integer coins = server.giftCodes.get(code);
        if (coins == null) {
            server.json(ex, 404, map("detail", "Not found."));
        } else if (user.giftCodes.contains(code)) {
            server.json(ex, 403, map("detail", "The code is used."));
        } else {
            user.giftCodes.add(code);
            user.coin += coins;
            server.json(ex, 200, map("coin", user.coin, "timed_coin", 0));
        }
    }

    /** Credits the daily coins once a day; the next prize is a day ahead. */
    private void dailyPrize(HttpExchange ex, GameServer.User user) throws IOException {
        long now = System.currentTimeMillis();
        if (user.nextDailyPrize > now) {
            server.json(ex, 403, map("detail", "Today's prize is taken."));
            return;
        }
        user.coin += DAILY_PRIZE_COINS;
        user.nextDailyPrize = now + DAY_MILLIS;
        server.json(ex, 200, map("coin", user.coin, "timed_coin", 0, "chat", user.chatCount,
                "daily_prize_time", DAY_MILLIS / 1000));
    }

    /** The catalogue's item of this id, or null. */
    private Map<?, ?> item(int itemId) {
        for (Object pack : server.store())
            for (Object item : (List<?>) ((Map<?, ?>) pack).get("items"))
                if ((Integer) ((Map<?, ?>) item).get("id") == itemId)
                    return (Map<?, ?>) item;
        return null;
    }
}
