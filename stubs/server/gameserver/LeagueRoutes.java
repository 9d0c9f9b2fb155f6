package gameserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import static gameserver.GameServer.map;

/**
 * Part of the game server stand-in (tests and the start only): leagues, rankings and achievements.
 * Joining a league takes the price its catalogue entry names from the user's coins and holds for
 * the week; the users list and the two rankings are built from the server's users; the
 * achievements are this part's own list, with each user's progress in User.achievements (a test's
 * own call fills it; its count finishes one). The session data's two banner images are named here.
 */
class LeagueRoutes implements GameServer.Routes {
    static final long WEEK_SECONDS = 7 * 24 * 60 * 60;
    /** The session data's banners: for a guest, and for a first login. */
    static final Map<String, Object> BANNERS = map(
            "login_banner", "http://" + GameServer.IMAGE_HOST + "/media/banner/login.png",
            "select_first_banner", "http://" + GameServer.IMAGE_HOST + "/media/banner/first_login.png");
    /** id, title, description, count, whether the count limits it. */
    private static final Object[][] ACHIEVEMENTS = {
            {1, "نخستین برد", "یک بازی را ببرید.", 1, true},
            {2, "بازیکن پرتلاش", "ده بازی انجام دهید.", 10, true},
            {3, "پرسش‌ساز", "پنج پرسش بفرستید.", 5, false}};

    private final GameServer server;

    LeagueRoutes(GameServer server) {
        this.server = server;
    }

    @Override
    public boolean answer(HttpExchange ex, GameServer.User user, String call, Map<String, String> form) throws IOException {
        switch (call) {
            case "GET /rest_api/user/league_join/":
                if (thisWeek().equals(user.leagues.get(Integer.parseInt(form.get("league_id")))))
                    server.json(ex, 200, league(user));
                else
                    server.json(ex, 404, map("detail", "Not joined."));
                return true;
            case "POST /rest_api/user/league_join/":
                join(ex, user, Integer.parseInt(form.get("league_id")));
                return true;
            case "GET /rest_api/user/get_list_user/":
                List<Object> list = new ArrayList<>();
                for (String id : form.get("user_ids").split("#"))
                    for (GameServer.User other : server.users.values())
                        if (String.valueOf(other.id).equals(id))
                            list.add(server.rankRow(other, 0));
                server.json(ex, 200, list);
                return true;
            case "GET /rest_api/user/questions_ranks/":
                // Only those who have sent a question are ranked; when nobody has, 204 No Content.
                List<Object> senders = tops(form, "question_count", other -> other.questionCount);
                senders.removeIf(row -> ((Map<?, ?>) row).get("question_count").equals(0));
                if (senders.isEmpty())
                    GameServer.send(ex, 204, "application/json", new byte[0]);
                else
                    server.json(ex, 200, map("tops", senders));
                return true;
            case "GET /rest_api/user/wealthy_ranks/":
                server.json(ex, 200, map("tops", tops(form, "coin", other -> other.coin)));
                return true;
            case "GET /rest_api/user/achievement/":
                achievements(ex, user, form.get("user_id"));
                return true;
            case "POST /rest_api/user/achievement/":
                setNickName(ex, user, Integer.parseInt(form.get("id")));
                return true;
            default:
                return false;
        }
    }

    private static Long thisWeek() {
        return System.currentTimeMillis() / 1000 / WEEK_SECONDS;
    }

    private Map<String, Object> league(GameServer.User user) {
        return map("coin", user.coin, "timed_coin", 0, "rate", user.rate,
                "time_to_expire", WEEK_SECONDS - System.currentTimeMillis() / 1000 % WEEK_SECONDS);
    }

    /** 400 joined already this week, 402 fewer coins than the league's price, else the price is taken. */
    private void join(HttpExchange ex, GameServer.User user, int leagueId) throws IOException {
        for (Object category : server.categories()) {
            Map<?, ?> league = (Map<?, ?>) category;
            if (!league.get("id").equals(leagueId) || !"League".equals(league.get("types")))
                continue;
            int price = (Integer) league.get("price");
            if (thisWeek().equals(user.leagues.get(leagueId))) {
                server.json(ex, 400, map("detail", "Joined already."));
            } else if (user.coin < price) {
                server.json(ex, 402, map("detail", "Not enough coins.", "coin", user.coin));
            } else {
                user.coin -= price;
                user.leagues.put(leagueId, thisWeek());
                server.json(ex, 200, league(user));
            }
            return;
        }
        server.json(ex, 404, map("detail", "No such league."));
    }

    /** The first `number` users by the given count, with their rank and that count. */
    private List<Object> tops(Map<String, String> form, String key, ToIntFunction<GameServer.User> count) {
        List<GameServer.User> ranked = new ArrayList<>(server.users.values());
        ranked.sort((a, b) -> count.applyAsInt(b) - count.applyAsInt(a));
        List<Object> tops = new ArrayList<>();
        for (int i = 0; i < Math.min(ranked.size(), Integer.parseInt(form.getOrDefault("number", "10"))); i++) {
            Map<String, Object> row = server.rankRow(ranked.get(i), i + 1);
            row.put(key, count.applyAsInt(ranked.get(i)));
            tops.add(row);
        }
        return tops;
    }

    /** The achievements with the progress of the given user, or of the caller when none is given. */
    private void achievements(HttpExchange ex, GameServer.User user, String userId) throws IOException {
        GameServer.User owner = userId == null ? user : null;
        for (GameServer.User other : server.users.values())
            if (String.valueOf(other.id).equals(userId))
                owner = other;
        if (owner == null) {
            server.json(ex, 404, map("detail", "No such user."));
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Object[] achievement : ACHIEVEMENTS) {
            int process = owner.achievements.getOrDefault(achievement[0], 0);
            list.add(map("id", achievement[0], "title", achievement[1], "description", achievement[2],
                    "image", "/media/achievement/" + achievement[0] + ".svg", "count", achievement[3],
                    "limited_count", achievement[4], "process", process, "finished", process >= (Integer) achievement[3]));
        }
        server.json(ex, 200, list);
    }

    /** A finished achievement's title becomes the nickname; an unfinished one is refused (403). */
    private void setNickName(HttpExchange ex, GameServer.User user, int id) throws IOException {
        for (Object[] achievement : ACHIEVEMENTS)
            if (achievement[0].equals(id)) {
                if (user.achievements.getOrDefault(id, 0) < (Integer) achievement[3]) {
                    server.json(ex, 403, map("detail", "Not finished yet."));
                } else {
                    user.nickName = (String) achievement[1];
                    server.json(ex, 200, map("nick_name", user.nickName));
                }
                return;
            }
        server.json(ex, 404, map("detail", "No such achievement."));
    }
}
