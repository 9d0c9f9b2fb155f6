package gameserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ir.pellavo.util.EncodeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the game's servers, for tests and the start only (not on the app's class path):
 * the REST server and its /static files (quizapp.example), the time API
 * (www.convert-unix-time.com) and the image hosts (quizgame.example and image paths on any host).
 * A plain HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy (the JVM's
 * ProxySelector, see {@link #pointJvmHere()}), so requests come in absolute form and are routed
 * by their host. It answers the calls of the start chain and the main screen with JSON built from
 * the request and a small in-memory state: users by phone with their token, profile, coins, rate
 * and bought items; categories and the store are its own fixed catalogue. Images are small solid
 * PNGs made here. It decides no subscription; the numbers the app encodes it encodes and reads
 * with the app's own EncodeUtils (MatchRoutes), and it decodes no token of the code. A test's own
 * calls set its clock ahead, end the next session at once, take it down at a path, or drop images.
 */
public class GameServer {

    public static final String API_HOST = "quizapp.example";
    static final String TIME_HOST = "www.convert-unix-time.com";
    static final String IMAGE_HOST = "quizgame.example";
    static final long CLOCK_TOLERANCE_SECONDS = 60 * 60;
    static final int NEW_USER_CHATS = 10;
    static final int ULTIMATE_COST = 200, ULTIMATE_SECONDS = 60 * 60;
    static final int CATEGORY_SCORE = 20, HELP_COST = 15;

    /** A player as the server keeps it. */
    public static class User {
        public int id, sex, age, coin, rate, chatCount = NEW_USER_CHATS;
        public String username, phone, fullName, token, appData, gcid, avatar, state, town, nickName, versionName, invitedBy;
        public final List<User> friends = new ArrayList<>();
        /** Bought item id to its end, in epoch milliseconds. */
        public final Map<Integer, Long> bought = new LinkedHashMap<>();
        /** Admin messages not yet sent: title, body, read, created_time, extra. */
        public final List<Map<String, Object>> adminMessages = new ArrayList<>();
        /** When the next daily prize may be taken, in epoch milliseconds. */
        public long nextDailyPrize;
        /** The gift codes this user has used. */
        public final List<String> giftCodes = new ArrayList<>();
        /** Questions the user has sent, as the question senders' ranking counts them. */
        public int questionCount;
        /** League id to the week (epoch seconds / LeagueRoutes.WEEK_SECONDS) the user joined it in. */
        public final Map<Integer, Long> leagues = new HashMap<>();
        /** Achievement id to the user's progress in it; its count finishes it. */
        public final Map<Integer, Integer> achievements = new ConcurrentHashMap<>();
        public boolean blocked;
        public int energy = MatchRoutes.FULL_ENERGY;
        /** The end of the ultimate play bought, in epoch milliseconds. */
        public long ultimateEnd;
        /** Reported question ids with the screenshot sent. */
        public final Map<Integer, byte[]> reportedQuestions = new LinkedHashMap<>();
        /** Friend requests to this user, by sender, with their message. */
        public final Map<User, String> requests = new LinkedHashMap<>();
        /** Users this one blocked. */
        public final List<User> blockedUsers = new ArrayList<>();
        /** When this user sent his friend requests of the last day, in epoch milliseconds. */
        public final List<Long> requestTimes = new ArrayList<>();
        /** The time of this user's last social call, in epoch milliseconds; 0 when none. */
        public long lastActive;
    }

    /** The calls of one area of the app, answered by a part of this server. */
    interface Routes {
        /** Answers the call ("METHOD /path") of a logged-in user, or returns false when it isn't one of this part's. */
        boolean answer(HttpExchange ex, User user, String call, Map<String, String> form) throws IOException;
    }

    /** Hosts that other stand-ins on this machine serve, with their ports; the JVM's connections go there. */
    public static final Map<String, Integer> OTHER_HOSTS = new ConcurrentHashMap<>();

    final Gson gson = new Gson();
    final Map<String, User> users = new LinkedHashMap<>();
    /** The files of a multipart request, by field name. */
    final Map<String, byte[]> files = new HashMap<>();
    private final List<Routes> routes = new ArrayList<>();
    /** Gift codes with the coins each gives. */
    final Map<String, Integer> giftCodes = new HashMap<>();
    /** The account calls, with what they received and a test's own calls (block, requireVersion). */
    public final AccountRoutes account = new AccountRoutes(this);
    private HttpServer http;
    private long clockAheadSeconds;
    private boolean expireNextToken;
    private String downAt;
    private String droppedImages;
    /** The calls asked for, as "METHOD /path". */
    private final List<String> asked = new ArrayList<>();

    public GameServer() {
        routes.add(new StoreRoutes(this));
        routes.add(new LeagueRoutes(this));
        routes.add(account);
        routes.add(new MatchRoutes(this));
        routes.add(new SocialRoutes(this));
    }

    /** Starts on 127.0.0.1 at the given port, 0 for a free one. */
    public GameServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Points the JVM's connections at this server, as their proxy, and those to the hosts of
     * OTHER_HOSTS at the stand-ins that serve them; this machine's own addresses go direct. It
     * answers no CONNECT itself, so an HTTPS call to a host no stand-in serves fails here instead
     * of leaving this machine.
     */
    public void pointJvmHere() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))
                    return List.of(Proxy.NO_PROXY);
                int port = OTHER_HOSTS.getOrDefault(uri.getHost(), port());
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    public void stop() {
        http.stop(0);
    }

    /** A test's own call: the server's clock runs this far ahead of the machine's. */
    public synchronized void setClockAhead(long seconds) {
        clockAheadSeconds = seconds;
    }

    /** A test's own call: the next session that vas_login opens ends at once, so its token gets 401. */
    public synchronized void expireNextToken() {
        expireNextToken = true;
    }

    /** A test's own call: the server goes down when this path is next asked for, leaving it unanswered. */
    public synchronized void goDownAt(String path) {
        downAt = path;
    }

    /** A test's own call: the images whose paths start so are gone (404). */
    public synchronized void dropImages(String pathStart) {
        droppedImages = pathStart;
    }

    /** Whether the app has asked for this call ("METHOD /path") yet. */
    public synchronized boolean asked(String call) {
        return asked.contains(call);
    }

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    /** A test's own call: another player, logged in with a session of his own. */
    public synchronized User addUser(String phone, String fullName, int sex, String gcid) {
        User user = new User();
        user.id = users.size() + 1;
        user.username = user.phone = phone;
        user.fullName = fullName;
        user.sex = sex;
        user.gcid = gcid;
        user.avatar = "/media/avatar/1.png";
        user.token = UUID.randomUUID().toString().replace("-", "");
        users.put(phone, user);
        return user;
    }

    /** The id of the user who has this session token, 0 when nobody has it (for the chat server's stand-in). */
    public synchronized int userIdOf(String token) {
        User user = byToken("Token " + token);
        return user == null ? 0 : user.id;
    }

    /** Whether a user has this push id (for the push server's stand-in). */
    public synchronized boolean hasDevice(String gcid) {
        for (User user : users.values())
            if (gcid != null && gcid.equals(user.gcid))
                return true;
        return false;
    }

    /** A test's own call: an admin message for this phone, sent once with the next session data. */
    public synchronized void addAdminMessage(String phone, String title, String body, String extra) {
        users.get(phone).adminMessages.add(map("title", title, "body", body, "read", false,
                "created_time", System.currentTimeMillis() / 1000, "extra", extra));
    }

    /** A test's own call: a gift code that gives these coins, once to each user. */
    public synchronized void addGiftCode(String code, int coins) {
        giftCodes.put(code, coins);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = uri.getPath();
            asked.add(ex.getRequestMethod() + " " + path);
            if (path.equals(downAt)) {
                downAt = null;
                new Thread(this::stop).start();
                return;
            }
            Map<String, String> form = form(uri.getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data"))
                multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), form);
            else
                form.putAll(form(new String(body, StandardCharsets.UTF_8)));
            if (host.equals(API_HOST) && !isImage(path)) {
                api(ex, ex.getRequestMethod(), path, form);
            } else if (host.equals(TIME_HOST) && path.equals("/api")) {
                if ("now".equals(form.get("timestamp")))
                    json(ex, 200, map("timestamp", System.currentTimeMillis() / 1000));
                else
                    json(ex, 400, map("error", "timestamp must be now"));
            } else if (ex.getRequestMethod().equals("GET") && (host.equals(IMAGE_HOST) || isImage(path))
                    && (droppedImages == null || !path.startsWith(droppedImages))) {
                send(ex, 200, "image/png", png(path.hashCode() & 0xffffff));
            } else {
                json(ex, 404, map("detail", "Not found."));
            }
        } catch (RuntimeException e) {
            json(ex, 500, map("detail", String.valueOf(e)));
        }
    }

    private void api(HttpExchange ex, String method, String path, Map<String, String> form) throws IOException {
        String call = method + " " + path;
        if (call.equals("GET /static/cities.json")) {
            json(ex, 200, cities());
        } else if (call.equals("GET /static/commonQuestions.json")) {
            json(ex, 200, commonQuestions());
        } else if (call.equals("GET /rest_api/user/get_store/")) {
            json(ex, 200, map("store", store(), "zarrabkhune", new ArrayList<>()));
        } else if (call.equals("POST /rest_api/user/check_username/")) {
            User user = users.get(form.get("username"));
            if (user == null)
                json(ex, 404, map("detail", "Not found."));
            else
                json(ex, 200, map("username", user.username));
        } else if (call.equals("POST /rest_api/user/vas_login/")) {
            vasLogin(ex, form);
        } else if (call.equals("GET /rest_api/user/hint/")) {
            json(ex, 200, MatchRoutes.hints());
        } else if (call.equals("GET /rest_api/user/last/")) {
            json(ex, 200, MatchRoutes.lastPlayers(new ArrayList<>(users.values())));
        } else {
            User user = byToken(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                json(ex, 401, map("detail", "Invalid token."));
            } else if (account.refused(ex, user, call)) {
                return;
            } else if (call.equals("POST /rest_api/user/splash/")) {
                splash(ex, user, form);
            } else if (call.equals("POST /rest_api/user/update_user_date/")) {
                user.coin = Integer.parseInt(form.get("coin"));
                user.rate = Integer.parseInt(form.get("rate"));
                json(ex, 200, map("coin", user.coin, "rate", user.rate));
            } else if (call.equals("GET /rest_api/user/timestamp/")) {
                json(ex, 200, map("timestamp", System.currentTimeMillis()));
            } else if (call.equals("GET /rest_api/user/friend/")) {
                friends(ex, user, form);
            } else if (call.equals("GET /rest_api/user/league_ranks/")) {
                leagueRanks(ex, user);
            } else if (method.equals("PUT") && path.matches("/rest_api/user/\\d+/")) {
                if (!path.equals("/rest_api/user/" + user.id + "/")) {
                    json(ex, 403, map("detail", "You may change only your own profile."));
                    return;
                }
                user.gcid = form.getOrDefault("gcid", user.gcid);
                user.avatar = form.getOrDefault("avatar_link", user.avatar);
                user.nickName = form.getOrDefault("nick_name", user.nickName);
                user.fullName = form.getOrDefault("full_name", user.fullName);
                user.state = form.getOrDefault("state", user.state);
                user.town = form.getOrDefault("town", user.town);
                user.sex = Integer.parseInt(form.getOrDefault("sex", String.valueOf(user.sex)));
                user.age = Integer.parseInt(form.getOrDefault("age", String.valueOf(user.age)));
                json(ex, 200, userJson(user));
            } else {
                for (Routes part : routes)
                    if (part.answer(ex, user, call, form))
                        return;
                json(ex, 404, map("detail", "Not found."));
            }
        }
    }

    /** Finds or makes the user of this phone; a new one keeps the guest's coins and rate. */
    private void vasLogin(HttpExchange ex, Map<String, String> form) throws IOException {
        String username = form.get("username");
        if (username == null || username.isEmpty()) {
            json(ex, 400, map("detail", "username is required."));
            return;
        }
        User user = users.get(username);
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.username = username;
            user.coin = Integer.parseInt(form.getOrDefault("coin", "0"));
            user.rate = Integer.parseInt(form.getOrDefault("rate", "0"));
            user.appData = form.get("app_data");
            user.avatar = "/media/avatar/1.png";
            users.put(username, user);
        }
        user.phone = given(form, "phone", user.phone);
        user.fullName = given(form, "first_name", user.fullName);
        int sex = Integer.parseInt(form.getOrDefault("sex", "0")), age = Integer.parseInt(form.getOrDefault("age", "0"));
        user.sex = sex > 0 ? sex : user.sex;
        user.age = age > 0 ? age : user.age;
        user.state = given(form, "state", user.state);
        user.town = given(form, "town", user.town);
        user.versionName = given(form, "version_name", user.versionName);
        user.invitedBy = given(form, "invited_by", user.invitedBy);
        String token = UUID.randomUUID().toString().replace("-", "");
        user.token = expireNextToken ? null : token;
        expireNextToken = false;
        json(ex, 200, map("token", token, "user", userJson(user),
                "bought_item", boughtItems(user), "ultimate_play", ultimatePlay(user)));
    }

    /** The session data; a device clock far from the server's gets error code "time". */
    private void splash(HttpExchange ex, User user, Map<String, String> form) throws IOException {
        long deviceTime = Long.parseLong(form.getOrDefault("time", "0"));
        if (Math.abs(System.currentTimeMillis() / 1000 + clockAheadSeconds - deviceTime) > CLOCK_TOLERANCE_SECONDS) {
            json(ex, 200, map("error_code", "time"));
            return;
        }
        String version = ex.getRequestHeaders().getFirst("AppVersion");
        int versionCode = version == null ? 0 : Integer.parseInt(version.split("#")[0]);
        Map<String, Object> info = map("id", 1, "title", "کوییز", "type", "", "status", "ok",
                "minLiveVersionCode", versionCode, "lastVersionCode", versionCode, "lastApkLink", "",
                "showChangeLog", false, "showSupportButton", false, "changeLog", new String[0],
                "rHelp", EncodeUtils.encodeNumber(HELP_COST), "tHelp", EncodeUtils.encodeNumber(HELP_COST));
        info.putAll(LeagueRoutes.BANNERS);
        json(ex, 200, map("user", userJson(user), "category", categories(), "info", gson.toJson(info), "rate", user.rate,
                "special_package_price", map("one_month", 10000, "three_month", 9000, "six_month", 8000),
                "message", sentMessages(user), "bought_item", boughtItems(user), "ultimate_play", ultimatePlay(user)));
    }

    /** The user's queued admin messages, each sent once. */
    List<Object> sentMessages(User user) {
        List<Object> sent = new ArrayList<>(user.adminMessages);
        user.adminMessages.clear();
        return sent;
    }

    public synchronized User byToken(String authorization) {
        for (User user : users.values())
            if (authorization != null && authorization.equals("Token " + user.token))
                return user;
        return null;
    }

    Map<String, Object> userJson(User user) {
        int rank = 1;
        for (User other : users.values())
            if (other.rate > user.rate)
                rank++;
        Map<String, Object> json = map("id", user.id, "username", user.username, "token", user.token,
                "full_name", user.fullName, "first_name", user.fullName, "last_name", "", "nick_name", user.nickName,
                "sex", user.sex, "age", user.age, "state", user.state, "town", user.town, "gcid", user.gcid,
                "avatar_link", user.avatar, "app_data", user.appData, "version_name", user.versionName);
        json.putAll(map("coin", user.coin, "timed_coin", 0, "rate", user.rate, "rank", rank,
                "chat_count", user.chatCount, "help_count", 0, "friend_count", user.friends.size(),
                "friend_request_count", user.requests.size(),
                "match_count", 0, "win_count", 0, "loose_count", 0, "achievement", new ArrayList<>(),
                "achievement_count", 0, "last_friends", new ArrayList<>(), "golden_pack_time", 0,
                "daily_prize_time", Math.max(0, (user.nextDailyPrize - System.currentTimeMillis()) / 1000)));
        return json;
    }

    /** Bought items that have not ended, with the seconds they have left. */
    private List<Object> boughtItems(User user) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Long> item : user.bought.entrySet()) {
            long left = (item.getValue() - System.currentTimeMillis()) / 1000;
            if (left > 0)
                list.add(map("item", item.getKey(), "end_time", left, "type", packageOf(item.getKey())));
        }
        return list;
    }

    private Map<String, Object> ultimatePlay(User user) {
        return map("cost", ULTIMATE_COST, "total_time", ULTIMATE_SECONDS, "time_left", MatchRoutes.ultimateSecondsLeft(user),
                "coin", user.coin, "timed_coin", 0);
    }

    /** One page of the user's friends; page_number counts from 0. */
    private void friends(HttpExchange ex, User user, Map<String, String> form) throws IOException {
        int page = Integer.parseInt(form.getOrDefault("page_number", "0"));
        int count = Math.max(1, Integer.parseInt(form.getOrDefault("count", "15")));
        List<Object> data = new ArrayList<>();
        for (int i = page * count; i < Math.min(user.friends.size(), (page + 1) * count); i++)
            data.add(rankRow(user.friends.get(i), 0));
        json(ex, 200, map("total_count", user.friends.size(), "total_page", (user.friends.size() + count - 1) / count,
                "data", data));
    }

    /** The week's league: the ten best by rate and the two on each side of the user, until the week ends. */
    private void leagueRanks(HttpExchange ex, User user) throws IOException {
        List<User> ranked = new ArrayList<>(users.values());
        ranked.sort((a, b) -> b.rate - a.rate);
        int mine = ranked.indexOf(user);
        List<Object> tops = new ArrayList<>(), nears = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            if (i < 10)
                tops.add(rankRow(ranked.get(i), i + 1));
            else if (Math.abs(i - mine) <= 2)
                nears.add(rankRow(ranked.get(i), i + 1));
        }
        long week = 7 * 24 * 60 * 60, now = System.currentTimeMillis() / 1000;
        json(ex, 200, map("status", "ok", "tops", tops, "nears", nears, "time_to_expire", week - now % week));
    }

    /** Another player as lists show him, without his token. */
    Map<String, Object> rankRow(User user, int rank) {
        return map("id", user.id, "username", user.username, "full_name", user.fullName, "sex", user.sex,
                "age", user.age, "avatar_link", user.avatar, "rate", user.rate, "rank", rank);
    }

    List<Object> categories() {
        List<Object> list = new ArrayList<>();
        String[][] rows = {{"1", "اطلاعات عمومی", "general", "2196F3"}, {"2", "ورزش", "sport", "4CAF50"},
                {"3", "تاریخ", "history", "795548"}, {"4", "جغرافیا", "geography", "FF9800"}};
        for (String[] row : rows)
            list.add(map("id", Integer.parseInt(row[0]), "types", "Category", "title", row[1], "slug", row[2],
                    "description", "پرسش‌های " + row[1], "icon_code", row[1].substring(0, 1), "color", row[3],
                    "question_count", 100, "min_level", 0, "stick_on_top", false,
                    "e_category_score", EncodeUtils.encodeNumber(CATEGORY_SCORE)));
        list.add(map("id", 10, "types", "League", "title", "لیگ هفتگی", "slug", "league", "description", "لیگ این هفته",
                "icon_code", "ل", "color", "9C27B0", "question_count", 100, "min_level", 1, "stick_on_top", true,
                "e_category_score", EncodeUtils.encodeNumber(CATEGORY_SCORE),
                "league_number", 1, "category_league", 1, "price", 100,
                "first_prize", 1000, "second_prize", 500, "third_prize", 250));
        return list;
    }

    /** Store packages by type: 1 chat, 2 avatar, 4 score multiplier. */
    List<Object> store() {
        List<Object> avatars = new ArrayList<>();
        for (int i = 1; i <= 3; i++)
            avatars.add(map("id", i, "image", "/media/avatar/" + i + ".png"));
        return List.of(
                map("id", 1, "type", 2, "title", "آواتار", "detail", "چهره‌ی خود را برگزینید", "description", "آواتارها",
                        "icon", "☺", "color", "#3F51B5", "shuffle", false, "image", "/media/store/avatar.png", "items", List.of(
                                item(101, 2, "آواتارهای رایگان", 0, 0, 0, true, avatars),
                                item(102, 2, "آواتار طلایی", 300, 0, 0, false, List.of(map("id", 4, "image", "/media/avatar/102.png"))),
                                item(103, 2, "آواتار نقره‌ای", 200, 0, 0, false, List.of(map("id", 5, "image", "/media/avatar/103.png"))))),
                map("id", 2, "type", 1, "title", "گفتگو", "detail", "پیام بیشتر بفرستید", "description", "بسته‌های پیام",
                        "icon", "✉", "color", "#009688", "shuffle", false, "items", List.of(
                                item(5, 1, "۲۰ پیام", 50, 20, 0, false, null),
                                item(6, 1, "۵۰ پیام", 100, 50, 0, false, null))),
                map("id", 3, "type", 4, "title", "ضریب امتیاز", "detail", "امتیاز دو برابر", "description", "ضریب‌ها",
                        "icon", "★", "color", "#FF9800", "shuffle", false, "items", List.of(
                                item(201, 4, "دو برابر برای یک روز", 500, 0, 24 * 60 * 60, false, null))));
    }

    private Map<String, Object> item(int id, int pack, String title, int cost, int count, long time, boolean free, List<?> subItems) {
        Map<String, Object> item = map("id", id, "package", pack, "title", title, "description", title, "cost", cost,
                "count", count, "time", time, "free", free, "icon_multiplier", pack == 4 ? 2 : 0,
                "image", "/media/store/" + id + ".png");
        if (subItems != null)
            item.put("sub_items", subItems);
        return item;
    }

    private int packageOf(int itemId) {
        return itemId > 200 ? 4 : itemId > 100 ? 2 : 1;
    }

    private List<Object> cities() {
        return List.of(map("state", "تهران", "cities", new String[]{"تهران", "ری", "شمیرانات"}),
                map("state", "اصفهان", "cities", new String[]{"اصفهان", "کاشان"}),
                map("state", "فارس", "cities", new String[]{"شیراز", "مرودشت"}),
                map("state", "خراسان رضوی", "cities", new String[]{"مشهد", "نیشابور"}));
    }

    private List<Object> commonQuestions() {
        return List.of(map("title", "چطور بازی کنم؟", "description", "یک دسته را برگزینید و به هفت پرسش پاسخ دهید."),
                map("title", "چطور سکه بگیرم؟", "description", "با بردن بازی، جایزه‌ی روزانه یا خرید از فروشگاه."),
                map("title", "لیگ هفتگی چیست؟", "description", "در لیگ یک هفته بازی کنید و بهترین‌ها جایزه می‌گیرند."));
    }

    /** Reads the parts of a multipart body: text fields into the form, files into files. */
    private void multipart(byte[] body, String boundary, Map<String, String> form) {
        files.clear();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part);
            if (head < 0 || !name.find())
                continue;
            byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(2) != null)
                files.put(name.group(1), value);
            else
                form.put(name.group(1), new String(value, StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return form;
    }

    /** The form's value, or the old one where the form leaves it out or empty. */
    static String given(Map<String, String> form, String key, String old) {
        String value = form.get(key);
        return value == null || value.isEmpty() ? old : value;
    }

    private static boolean isImage(String path) {
        return path.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)");
    }

    void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A 16 by 16 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        int size = 16;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++)
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", rows.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
