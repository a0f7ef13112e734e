package lorvivel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import localhttp.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Lorvivel assistant SDK's server, listening on 127.0.0.1. It knows the apps
 * added with {@link #addApp}; /api/v1/authenticate (app_uid, app_secret) checks
 * the app's secret and issues an access token for a new anonymous user. With that token as bearer:
 * /api/v1/subscriptions/add (eventName, identifier, method) stores a subscription,
 * /api/v1/subscriptions lists them, /api/v1/subscriptions/remove (identifier) drops one,
 * /api/v1/events/simulate (eventName) sends back the event to a user subscribed to it (kept in
 * {@link #events}), and /api/v1/revoke forgets the user. A missing or unknown token gets 401.
 */
public final class LorvivelServer extends LocalHttpServer {

    private final Map<String, String> apps = new HashMap<>();
    /** Access token to user id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** User id to its subscriptions by identifier. */
    public final Map<String, Map<String, JSONObject>> subscriptions = new HashMap<>();
    /** Every event sent back, in order. */
    public final List<JSONObject> events = new ArrayList<>();

    public LorvivelServer() throws IOException {
        super("lorvivel-stand-in");
    }

    /** Registers an app that may authenticate its users. */
    public synchronized void addApp(String appUid, String appSecret) {
        apps.put(appUid, appSecret);
    }

    @Override
    protected Answer answer(String path, Map<String, String> query, Map<String, String> headers) throws Exception {
        if (path.equals("/api/v1/authenticate")) {
            String secret = apps.get(query.get("app_uid"));
            if (secret == null || !secret.equals(query.get("app_secret"))) {
                return error(401, "Unknown app or wrong secret");
            }
            String userId = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            tokens.put(token, userId);
            subscriptions.put(userId, new LinkedHashMap<>());
            return new Answer(200, new JSONObject().put("userId", userId).put("accessToken", token)
                    .put("requestCode", UUID.randomUUID().toString()).toString());
        }
        String authorization = headers.get("authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String userId = token != null ? tokens.get(token) : null;
        if (userId == null) {
            return error(401, "Not authenticated");
        }
        Map<String, JSONObject> subscribed = subscriptions.get(userId);
        if (path.equals("/api/v1/subscriptions/add")) {
            String eventName = query.get("eventName");
            String identifier = query.get("identifier");
            if (eventName == null || identifier == null) {
                return error(400, "eventName and identifier are required");
            }
            subscribed.put(identifier, new JSONObject().put("eventName", eventName).put("identifier", identifier)
                    .put("method", query.getOrDefault("method", "push")));
            return new Answer(200, new JSONObject().put("identifier", identifier).put("eventName", eventName).toString());
        }
        if (path.equals("/api/v1/subscriptions")) {
            return new Answer(200, new JSONObject().put("items", new JSONArray(subscribed.values())).toString());
        }
        if (path.equals("/api/v1/subscriptions/remove")) {
            if (subscribed.remove(query.get("identifier")) == null) {
                return error(404, "No such subscription");
            }
            return new Answer(200, new JSONObject().put("identifier", query.get("identifier")).toString());
        }
        if (path.equals("/api/v1/events/simulate")) {
            String eventName = query.get("eventName");
            for (JSONObject subscription : subscribed.values()) {
                if (subscription.getString("eventName").equals(eventName)) {
                    JSONObject event = new JSONObject().put("eventName", eventName).put("userId", userId)
                            .put("identifier", subscription.getString("identifier"))
                            .put("eventTimestamp", System.currentTimeMillis() / 1000L);
                    events.add(event);
                    return new Answer(200, new JSONObject().put("event", event).toString());
                }
            }
            return error(404, "Not subscribed to " + eventName);
        }
        if (path.equals("/api/v1/revoke")) {
            tokens.values().removeIf(userId::equals);
            subscriptions.remove(userId);
            return new Answer(200, "{}");
        }
        return error(404, "Unknown path " + path);
    }

    private static Answer error(int status, String message) throws Exception {
        return new Answer(status, new JSONObject().put("status", "failure").put("error", message).toString());
    }
}
