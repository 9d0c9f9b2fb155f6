package gameserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game server stand-in's account calls, for tests and the start only: log out, app data,
 * contact, a sent question (multipart, with its image), crash reports and the admin messages a
 * blocked user pulls. Each call is kept as it was received. A test's own calls block a phone (its
 * calls answer 406, new_messages aside) or ask the versions below one for an upgrade (426).
 */
public class AccountRoutes implements GameServer.Routes {
    static final String NEW_MESSAGES = "GET /rest_api/user/new_messages/";

    private final GameServer server;
    /** The calls received, each with its fields, and an image's bytes under "image". */
    private final List<Map<String, Object>> received = new ArrayList<>();
    private int minimumVersionCode;

    AccountRoutes(GameServer server) {
        this.server = server;
    }

    /** A test's own call: the account of this phone is disabled. */
    public void block(String phone) {
        synchronized (server) {
            server.user(phone).blocked = true;
        }
    }

    /** A test's own call: an app whose version code (the AppVersion header) is below this must upgrade. */
    public void requireVersion(int versionCode) {
        synchronized (server) {
            minimumVersionCode = versionCode;
        }
    }

    /** The fields of the last such call ("METHOD /path") received, or null. */
    public Map<String, Object> last(String call) {
        synchronized (server) {
            for (int i = received.size() - 1; i >= 0; i--)
                if (call.equals(received.get(i).get("call")))
                    return received.get(i);
            return null;
        }
    }

    /** Answers 406 to a blocked user's calls and 426 to an outdated app's; returns whether it did. */
    boolean refused(HttpExchange ex, GameServer.User user, String call) throws IOException {
        String version = ex.getRequestHeaders().getFirst("AppVersion");
        if (version != null && Integer.parseInt(version.split("#")[0]) < minimumVersionCode)
            server.json(ex, 426, GameServer.map("detail", "Upgrade required."));
        else if (user.blocked && !call.equals(NEW_MESSAGES))
            server.json(ex, 406, GameServer.map("detail", "User is disabled."));
        else
            return false;
        return true;
    }

    @Override
    public boolean answer(HttpExchange ex, GameServer.User user, String call, Map<String, String> form) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>(form);
        record.put("call", call);
        switch (call) {
            case "GET /rest_api/user/logout/":
                user.token = null;
                server.json(ex, 200, GameServer.map("detail", "Logged out."));
                break;
            case "PUT /rest_api/user/app_data/":
                user.appData = form.get("app_data");
                server.json(ex, 200, GameServer.map("app_data", user.appData));
                break;
            case "POST /rest_api/user/contact/":
            case "POST /rest_api/user/get_exceptions/":
                server.json(ex, 200, GameServer.map("detail", "Received."));
                break;
            case "POST /rest_api/question/send/":
                if (!form.keySet().containsAll(List.of("category", "title", "answer_one", "answer_two", "answer_three", "answer_four"))) {
                    server.json(ex, 400, GameServer.map("detail", "category, title and four answers are required."));
                    return true;
                }
                record.put("image", server.files.get("image"));
                server.json(ex, 201, GameServer.map("detail", "Question received."));
                break;
            case NEW_MESSAGES:
                server.json(ex, 200, server.sentMessages(user));
                break;
            default:
                return false;
        }
        received.add(record);
        return true;
    }
}
