package gameserver;

import static gameserver.GameServer.map;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game server stand-in's social calls: another user's profile with the friendship relative to
 * the caller, friend requests (with a daily limit), friends, blocks, the name search and the chat
 * count. The friendship of each pair lives on its users: friends on both, a request on its
 * receiver with its message, a block on the blocker.
 */
class SocialRoutes implements GameServer.Routes {
    static final int FRIEND_REQUESTS_A_DAY = 10;
    static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    private final GameServer server;

    SocialRoutes(GameServer server) {
        this.server = server;
    }

    @Override
    public boolean answer(HttpExchange ex, GameServer.User user, String call, Map<String, String> form) throws IOException {
        user.lastActive = System.currentTimeMillis();
        GameServer.User other = byId(form.getOrDefault("friend_id", form.getOrDefault("to_user", call.replaceAll("\\D", ""))));
        if (call.matches("GET /rest_api/user/\\d+/")) {
            if (other == null)
                server.json(ex, 404, map("detail", "Not found."));
            else
                server.json(ex, 200, profile(user, other));
        } else if (call.equals("GET /rest_api/user/friend_request/")) {
            List<Object> list = new ArrayList<>();
            for (GameServer.User each : server.users.values())
                if ("sent".equals(form.get("type")) ? each.requests.containsKey(user) : user.requests.containsKey(each))
                    list.add(profile(user, each));
            server.json(ex, 200, list);
        } else if (call.equals("POST /rest_api/user/friend_request/")) {
            friendRequest(ex, user, other, form.get("invitation_msg"));
        } else if (call.equals("POST /rest_api/user/friend/")) {
            String status = String.valueOf(form.get("status"));
            if (other == null || !status.equals("block") && !user.requests.containsKey(other)) {
                server.json(ex, 404, map("detail", "Not found."));
                return true;
            }
            user.requests.remove(other);
            if (status.equals("approve")) {
                user.friends.add(other);
                other.friends.add(user);
            } else if (status.equals("block")) {
                unfriend(user, other);
                other.requests.remove(user);
                if (!user.blockedUsers.contains(other))
                    user.blockedUsers.add(other);
            }
            server.json(ex, 200, map("limited", false));
        } else if (call.equals("DELETE /rest_api/user/friend/")) {
            if (other == null || !user.friends.contains(other))
                server.json(ex, 404, map("detail", "Not found."));
            else {
                unfriend(user, other);
                server.json(ex, 200, map("limited", false));
            }
        } else if (call.equals("GET /rest_api/user/block/")) {
            page(ex, user.blockedUsers, form);
        } else if (call.equals("DELETE /rest_api/user/block/")) {
            if (other == null || !user.blockedUsers.remove(other))
                server.json(ex, 404, map("detail", "Not found."));
            else
                server.json(ex, 200, map("limited", false));
        } else if (call.equals("GET /rest_api/user/search_names/")) {
            search(ex, user, form);
        } else if (call.equals("POST /rest_api/user/update_item/") && "chat".equals(form.get("item"))) {
            user.chatCount = Math.max(0, user.chatCount - 1);
            server.json(ex, 200, map("chat_count", user.chatCount, "help_count", 0));
        } else {
            return false;
        }
        return true;
    }

    /**
     * A request to another user; at most FRIEND_REQUESTS_A_DAY a day, after which the answer says
     * it is limited, with the seconds until the oldest of the day's requests is a day old.
     */
    private void friendRequest(HttpExchange ex, GameServer.User user, GameServer.User other, String message) throws IOException {
        long now = System.currentTimeMillis();
        user.requestTimes.removeIf(time -> time <= now - DAY_MILLIS);
        if (other == null || other == user) {
            server.json(ex, 404, map("detail", "Not found."));
        } else if (user.friends.contains(other)) {
            server.json(ex, 403, map("error_code", "already_friend"));
        } else if (other.requests.containsKey(user)) {
            server.json(ex, 403, map("error_code", "pending"));
        } else if (user.requestTimes.size() >= FRIEND_REQUESTS_A_DAY) {
            server.json(ex, 200, map("limited", true, "request_count", FRIEND_REQUESTS_A_DAY,
                    "time_left", (user.requestTimes.get(0) + DAY_MILLIS - now) / 1000));
        } else {
            user.requestTimes.add(now);
            other.requests.put(user, message == null ? "" : message);
            server.json(ex, 200, map("limited", false, "request_count", user.requestTimes.size(), "time_left", 0));
        }
    }

    /** Users whose full name holds the word, the caller left out; page_number counts from 0. */
    private void search(HttpExchange ex, GameServer.User user, Map<String, String> form) throws IOException {
        String word = form.getOrDefault("word", "");
        int page = Integer.parseInt(form.getOrDefault("page_number", "0"));
        int count = Math.max(1, Integer.parseInt(form.getOrDefault("count", "15")));
        List<GameServer.User> found = new ArrayList<>();
        for (GameServer.User each : server.users.values())
            if (each != user && each.fullName != null && !word.isEmpty() && each.fullName.contains(word))
                found.add(each);
        List<Object> data = new ArrayList<>();
        for (int i = page * count; i < Math.min(found.size(), (page + 1) * count); i++) {
            GameServer.User each = found.get(i);
            data.add(map("id", each.id, "fullname", each.fullName, "avatar", each.avatar, "coin", each.coin,
                    "age", each.age, "sex", each.sex, "picture_count", 0, "location", each.town, "distance", 0));
        }
        server.json(ex, 200, map("total_count", found.size(), "page_number", page,
                "total_page", (found.size() + count - 1) / count, "data", data, "result_type", "name"));
    }

    /** One page of these users as lists show them; page_number counts from 0. */
    private void page(HttpExchange ex, List<GameServer.User> users, Map<String, String> form) throws IOException {
        int page = Integer.parseInt(form.getOrDefault("page_number", "0"));
        int count = Math.max(1, Integer.parseInt(form.getOrDefault("count", "15")));
        List<Object> data = new ArrayList<>();
        for (int i = page * count; i < Math.min(users.size(), (page + 1) * count); i++)
            data.add(server.rankRow(users.get(i), 0));
        server.json(ex, 200, map("total_count", users.size(), "total_page", (users.size() + count - 1) / count, "data", data));
    }

    /** Another user as his profile shows him to the caller, without his session. */
    private Map<String, Object> profile(GameServer.User me, GameServer.User other) {
        Map<String, Object> json = server.userJson(other);
        json.remove("token");
        List<Object> lastFriends = new ArrayList<>();
        for (GameServer.User friend : other.friends)
            lastFriends.add(map("id", friend.id, "fullname", friend.fullName, "avatar", friend.avatar,
                    "age", friend.age, "sex", friend.sex));
        json.putAll(map("friend", friendship(me, other), "friend_count", other.friends.size(),
                "last_active", other.lastActive == 0 ? 0 : (System.currentTimeMillis() - other.lastActive) / 1000,
                "last_friends", lastFriends, "invitation_msg", me.requests.get(other)));
        return json;
    }

    /** What the other user is to me. */
    private static String friendship(GameServer.User me, GameServer.User other) {
        if (me.blockedUsers.contains(other))
            return "block";
        if (other.blockedUsers.contains(me))
            return "block_me";
        if (me.friends.contains(other))
            return "friend";
        if (other.requests.containsKey(me))
            return "sent_rq";
        if (me.requests.containsKey(other))
            return "received_rq";
        return "not_friend";
    }

    private static void unfriend(GameServer.User user, GameServer.User other) {
        user.friends.remove(other);
        other.friends.remove(user);
    }

    private GameServer.User byId(String id) {
        for (GameServer.User user : server.users.values())
            if (String.valueOf(user.id).equals(id))
                return user;
        return null;
    }
}
