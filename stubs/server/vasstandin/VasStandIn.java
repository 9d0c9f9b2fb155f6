// Stand-in for the VAS server (operator subscription, OTP, carrier billing, rewards, messages,
// leaderboards), which can't be had. For the tests and the start, not on the app's class path.
// It serves the SDK's two paths: newAction (form field "data", header X-Token) and
// activateByHeader. It reads each request with the SDK's own TripleDesCipher and CodeBuilder,
// called as they are, and answers with the JSON of the entity the SDK reads for that action,
// encrypted with the response key the test shares with it.
// It is a billing and sign-in stand-in: a phone is not subscribed, an OTP or activation code is
// never accepted and nothing is charged, unless a test's own call (subscribe, allowCharge) says so.
// Asking for an update, crediting campaign points, emptying the rewards and a phone's leaderboard
// score are also a test's own calls.
// The reward campaign keeps each phone's points: an allowed coin-pack charge adds the pack's
// coins, a lucky-wheel coin slot adds its coins, and a top-up spends the points it costs.
package vasstandin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsavik.vas3gapi.util.CodeBuilder;
import com.zalsavik.vas3gapi.util.TripleDesCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VasStandIn {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String token;
    private final String responseKey;

    private final Set<String> subscribedPhones = new HashSet<>();
    private final Map<String, String> phoneOfDevice = new HashMap<>();
    private final List<String> allowedCharges = new ArrayList<>();
    private final Map<String, String> referralOfDevice = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final List<Map<String, Object>> rewards = new ArrayList<>();
    /** Score of each phone, by the leaderboard's time type (week, month, and total for get-leaderboard). */
    private final Map<String, Map<String, Integer>> leaderboards = new HashMap<>();
    private final Map<String, String> userNameOfPhone = new HashMap<>();
    private final Map<String, int[]> pointsOfPhone = new HashMap<>();
    private int wheelTurn;
    private String pickedSlot;
    private Map<String, Object> update;

    /** Listens on a free port of this machine; token is the X-Token the SDK must send. */
    public VasStandIn(String token, String responseKey) throws IOException {
        this.token = token;
        this.responseKey = responseKey;
        messages.put("Reg_message", "برای بازی با شماره‌ی همراه خود مشترک شوید.");
        messages.put("slider", "{\"sliderPosts\":[]}");
        messages.put("notification", "پیام تازه‌ای نیست.");
        messages.put("Invite", "دوستانت را به بازی دعوت کن.");
        messages.put("weekly_league", "در لیگ این هفته شرکت کن.");
        messages.put("About", "بازی پرسش و پاسخ");
        // point -2: coin packages (code / 1000 is the price in thousands of toman and picks the
        // icon, text is the coin count); -14..-10: lucky-wheel slots (-14 and -12 give their text
        // in coins); 1: a phone top-up that costs its text in campaign points
        addReward("1000", -2, "100");
        addReward("2000", -2, "250");
        addReward("5000", -2, "700");
        addReward("3310", -10, "آواتار");
        addReward("3311", -11, "پوچ");
        addReward("3312", -12, "200");
        addReward("3313", -13, "۵۰ پیام");
        addReward("3314", -14, "50");
        addReward("4001", 1, "1000");
        score("month", "989120000001", 120);
        score("month", "989120000002", 90);
        score("month", "989120000003", 60);
        score("week", "989120000003", 45);
        score("week", "989120000001", 30);
        score("week", "989120000002", 15);
        score("total", "989120000002", 900);
        score("total", "989120000003", 700);
        score("total", "989120000001", 500);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/newAction", this::newAction);
        server.createContext("/activateByHeader", this::activateByHeader);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the phone is subscribed, and signed in on this device. */
    public synchronized void subscribe(String phone, String deviceId) {
        subscribedPhones.add(phone);
        phoneOfDevice.put(deviceId, phone);
    }

    /** A test's own call: the next charge of this phone succeeds. */
    public synchronized void allowCharge(String phone) {
        allowedCharges.add(phone);
    }

    /** A test's own call: the server asks the app to update to this version, from this address. */
    public synchronized void requireUpdate(int versionCode, String url) {
        update = result(200, "", true);
        update.put("force", true);
        update.put("versionCode", versionCode);
        update.put("url", url);
        update.put("messageTitle", "نسخه‌ی تازه");
        update.put("notificationMessage", "برای ادامه، بازی را به‌روز کنید.");
    }

    /** A test's own call: the campaign credits this phone with points to spend and a score. */
    public synchronized void givePoints(String phone, int remainedPoint, int score) {
        pointsOfPhone.put(phone, new int[]{remainedPoint, score});
    }

    /** A test's own call: the lucky wheel's next spin stops on the slot of this code. */
    public synchronized void pickSlot(String code) {
        pickedSlot = code;
    }

    /** A test's own call: the phone's score on the leaderboard of this time type (week, month, total). */
    public synchronized void score(String timeType, String phone, int score) {
        leaderboards.computeIfAbsent(timeType, type -> new HashMap<>()).put(phone, score);
    }

    /** A test's own call: the campaign offers no rewards. */
    public synchronized void clearRewards() {
        rewards.clear();
    }

    /** The user name that set-username keeps for this phone. */
    public synchronized String userName(String phone) {
        return userNameOfPhone.get(phone);
    }

    private void addReward(String code, int point, String text) {
        Map<String, Object> reward = new LinkedHashMap<>();
        reward.put("code", code);
        reward.put("point", point);
        reward.put("text", text);
        rewards.add(reward);
    }

    private void newAction(HttpExchange exchange) throws IOException {
        String json = cipher(CodeBuilder.buildCode()).decrypt(form(exchange).get("data"));
        if (json == null) {
            send(exchange, 400, "{}");
            return;
        }
        JsonObject request = gson.fromJson(json, JsonObject.class);
        Map<String, String> data = gson.fromJson(request.get("data"),
                new TypeToken<Map<String, String>>() {}.getType());
        Map<String, Object> answer = token.equals(exchange.getRequestHeaders().getFirst("X-Token"))
                ? answer(request.get("action").getAsString(), data)
                : result(403, "permission denied", false);
        Map<String, String> body = new HashMap<>();
        body.put("data", cipher(responseKey).encrypt(gson.toJson(answer)));
        send(exchange, 200, gson.toJson(body));
    }

    private void activateByHeader(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Map<String, Object> answer = token.equals(exchange.getRequestHeaders().getFirst("X-Token"))
                ? activation(form.get("phoneNumber"), form.get("deviceId"))
                : result(403, "permission denied", false);
        send(exchange, 200, gson.toJson(answer));
    }

    private synchronized Map<String, Object> answer(String action, Map<String, String> data) {
        String deviceId = data.get("deviceId");
        String phone = data.containsKey("phoneIdentifier") ? data.get("phoneIdentifier") : data.get("phoneNumber");
        boolean subscribed = subscribedPhones.contains(phone);
        Map<String, Object> answer;
        switch (action) {
            case "isForceUpdate":
                if (update != null)
                    return update;
                answer = result(200, "", true);
                answer.put("force", false);
                answer.put("versionCode", 0);
                return answer;
            case "authenticate":
                String devicePhone = phoneOfDevice.get(deviceId);
                if (devicePhone == null || !subscribedPhones.contains(devicePhone))
                    return result(423, "مشترک نیستید.", false);
                answer = result(0, "", true);
                answer.put("authenticated", true);
                answer.put("phoneNumber", devicePhone);
                return answer;
            case "getPhone":
                return phoneOfDevice.containsKey(deviceId)
                        ? result(200, phoneOfDevice.get(deviceId), true) : result(-1, "invalid msisdn", false);
            case "get-otp-code":
                return subscribed ? result(408, "پیش‌تر مشترک شده‌اید.", false) : result(0, "کد تأیید فرستاده شد.", true);
            case "confirm-otp":
            case "activate":
                return result(102, "کد درست نیست.", false);
            case "activateByPhone":
                return activation(phone, deviceId);
            case "unsubscribe":
                phone = data.get("phone");
                if (!subscribedPhones.remove(phone))
                    return result(-1, "participant not subscribed", false);
                phoneOfDevice.values().remove(phone);
                return result(0, "لغو اشتراک انجام شد.", true);
            case "signOut":
                phoneOfDevice.remove(deviceId);
                return result(0, "", true);
            case "send-od-charging":
            case "confirm-od-charging":
                if (!subscribed)
                    return result(412, "subscription does not exist", false);
                Map<String, Object> pack = packOfPrice(data.get("price"));
                if (pack == null)
                    return result(400, "مبلغ نادرست است.", false);
                if (action.equals("send-od-charging"))
                    return result(0, "درخواست پرداخت ثبت شد.", true);
                if (!allowedCharges.remove(phone))
                    return result(402, "پرداخت انجام نشد.", false);
                points(phone)[0] += Integer.parseInt((String) pack.get("text"));
                return result(0, "پرداخت انجام شد.", true);
            case "claimReward":
                return claimReward(phone, subscribed, data.get("rewardCode"));
            case "getRewardList":
                answer = result(0, "", true);
                answer.put("rewardDTOList", rewards);
                return answer;
            case "checkInvite":
                if (!subscribed)
                    return result(503, "invalid phone identifier", false);
                answer = result(0, "", true);
                int[] points = points(phone);
                answer.put("inviteCount", inviteCount(phone));
                answer.put("score", points[1]);
                answer.put("remainedPoint", points[0]);
                answer.put("rank", "0");
                return answer;
            case "getMessage":
                String message = messages.get(data.get("messageCode"));
                return message == null ? result(404, "message not defined", false) : result(101, message, true);
            case "getBanner":
                return result(404, "message not defined", false);
            case "get-invitation-link":
                // "sliders" in place of a phone asks for the invitation message of the device's phone.
                if ("sliders".equals(phone)) {
                    phone = phoneOfDevice.get(deviceId);
                    return subscribedPhones.contains(phone)
                            ? result(101, messages.get("Invite"), true) : result(411, "مشترک نیستید.", false);
                }
                return subscribed ? result(101, "کد دعوت من: " + inviteCode(phone), true) : result(411, "مشترک نیستید.", false);
            case "get-invitation-code":
                return subscribed ? result(0, inviteCode(phone), true) : result(412, "مشترک نیستید.", false);
            case "get-referrer-code":
                if (!subscribed)
                    return result(412, "مشترک نیستید.", false);
                answer = result(0, "", true);
                answer.put("referrerCode", inviteCode(phone));
                return answer;
            case "save-invite":
                referralOfDevice.put(deviceId, data.get("referralCode"));
                return result(0, "", true);
            case "set-username":
                userNameOfPhone.put(phone, data.get("userName"));
                return result(0, data.get("userName"), true);
            case "get-leaderboard":
                return leaderboard("total", phone, data.get("size"));
            case "get-leaderboard-by-time":
                return leaderboard(data.get("timeType"), phone, data.get("size"));
            case "getInAppCampaignState":
                return result(2000, "campaign open", true);
            default:
                return result(404, "unknown service", false);
        }
    }

    /**
     * The wheel's code 3301 wins the next slot in turn (or the one a test picked), a coin slot
     * adding its coins; a top-up spends the points it costs.
     */
    private Map<String, Object> claimReward(String phone, boolean subscribed, String code) {
        if (!subscribed)
            return result(412, "مشترک نیستید.", false);
        if ("3301".equals(code)) {
            List<Map<String, Object>> slots = new ArrayList<>();
            for (Map<String, Object> reward : rewards)
                if ((int) reward.get("point") <= -10)
                    slots.add(reward);
            Map<String, Object> slot = pickedSlot != null ? reward(pickedSlot) : slots.get(wheelTurn++ % slots.size());
            pickedSlot = null;
            String text = (String) slot.get("text");
            boolean coins = (int) slot.get("point") == -14 || (int) slot.get("point") == -12;
            if (coins)
                points(phone)[0] += Integer.parseInt(text);
            return result(Integer.parseInt((String) slot.get("code")), coins ? text + " سکه" : text, true);
        }
        Map<String, Object> reward = reward(code);
        if (reward == null || (int) reward.get("point") != 1)
            return result(503, "invalid reward", false);
        int cost = Integer.parseInt((String) reward.get("text"));
        if (points(phone)[0] < cost)
            return result(503, "Insufficient balance.", false);
        points(phone)[0] -= cost;
        return result(0, "شارژ " + cost + " تومانی برای شما فرستاده شد.", true);
    }

    /** The reward of this code, or null. */
    private Map<String, Object> reward(String code) {
        for (Map<String, Object> reward : rewards)
            if (reward.get("code").equals(code))
                return reward;
        return null;
    }

    /** The coin pack of this price (its code / 1000 in thousands of toman, as rials: × 10000), or null. */
    private Map<String, Object> packOfPrice(String price) {
        for (Map<String, Object> reward : rewards)
            if ((int) reward.get("point") == -2
                    && String.valueOf(Integer.parseInt((String) reward.get("code")) / 1000 * 10000).equals(price))
                return reward;
        return null;
    }

    /** The phone's campaign points to spend and its score. */
    private int[] points(String phone) {
        return pointsOfPhone.computeIfAbsent(phone, p -> new int[2]);
    }

    private synchronized Map<String, Object> activation(String phone, String deviceId) {
        if (phone == null || !phone.equals(phoneOfDevice.get(deviceId)) || !subscribedPhones.contains(phone))
            return result(423, "مشترک نیستید.", false);
        Map<String, Object> answer = result(101, "", true);
        answer.put("phoneNumber", phone);
        answer.put("deviceId", deviceId);
        answer.put("referrerCode", inviteCode(phone));
        return answer;
    }

    /** The board of this time type by score, with the rank and score of the calling phone (0 when not on it). */
    private Map<String, Object> leaderboard(String timeType, String phone, String size) {
        Map<String, Integer> scores = leaderboards.getOrDefault(timeType, new HashMap<>());
        if (scores.isEmpty())
            return result(-2, "no leaderboard", false);
        List<String> phones = new ArrayList<>(scores.keySet());
        phones.sort((a, b) -> scores.get(b) - scores.get(a));
        Map<String, Object> answer = result(0, "", true);
        List<Map<String, Object>> items = new ArrayList<>();
        answer.put("myRank", phones.indexOf(phone) + 1);
        answer.put("myScore", scores.getOrDefault(phone, 0));
        for (String row : phones.subList(0, size == null ? phones.size() : Math.min(phones.size(), Integer.parseInt(size)))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("phone", row);
            item.put("rank", phones.indexOf(row) + 1);
            item.put("score", scores.get(row));
            items.add(item);
        }
        answer.put("leaderboardItems", items);
        return answer;
    }

    private String inviteCode(String phone) {
        return "inv" + phone;
    }

    private int inviteCount(String phone) {
        int count = 0;
        for (String code : referralOfDevice.values())
            if (inviteCode(phone).equals(code))
                count++;
        return count;
    }

    private static TripleDesCipher cipher(String key) throws IOException {
        try {
            return new TripleDesCipher(key);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, Object> result(int code, String message, boolean success) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("success", success);
        return result;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
