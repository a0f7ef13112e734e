package lorvivel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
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
 * {@link #events}; a push subscription also queues it in {@link #pushes}, pushType "lorvivel_event",
 * to the user's push token), and /api/v1/revoke forgets the user. A missing or unknown token gets 401.
 * /api/v1/push/request (request_code, from the authentication) queues in {@link #pushes} the push
 * that carries the user's tokens to the push token given at authentication, as the SDK reads it;
 * /api/v1/token/refresh (refresh_token) issues a new access token. The SDK's sign-in screens, for a
 * connected user: /api/v1/apps/metadata and /api/v1/apps/permissions describe an added app,
 * /api/v1/authenticate/phone texts a code (queued in {@link #pushes}), /api/v1/authenticate/verify
 * checks it and /api/v1/apps/approve issues the approved app's tokens.
 */
public final class LorvivelServer extends LocalHttpServer {

    private final Map<String, String> apps = new HashMap<>();
    /** Access token to user id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** User id to its subscriptions by identifier. */
    public final Map<String, Map<String, JSONObject>> subscriptions = new HashMap<>();
    /** Every event sent back, in order. */
    public final List<JSONObject> events = new ArrayList<>();
    /** Pushes to send, in order: each with the push token "to" and the data "pushType", "pushData". */
    public final List<Map<String, String>> pushes = new ArrayList<>();
    /** Request code of an authentication to its user id. */
    private final Map<String, String> pushRequests = new HashMap<>();
    /** User id to the push token given at authentication. */
    private final Map<String, String> pushTokens = new HashMap<>();
    /** Refresh token to user id. */
    private final Map<String, String> refreshTokens = new HashMap<>();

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
            if (!knownApp(query.get("app_uid"), query.get("app_secret"))) {
                return error(401, "Unknown app or wrong secret");
            }
            String userId = UUID.randomUUID().toString();
            String token = newToken(userId).getString("token");
            subscriptions.put(userId, new LinkedHashMap<>());
            String requestCode = UUID.randomUUID().toString();
            pushRequests.put(requestCode, userId);
            pushTokens.put(userId, query.get("push_token"));
            return new Answer(200, new JSONObject().put("userId", userId).put("accessToken", token)
                    .put("requestCode", requestCode).toString());
        }
        if (path.equals("/api/v1/token/refresh")) {
            String refreshedUser = refreshTokens.get(query.get("refresh_token"));
            if (refreshedUser == null) {
                return error(401, "Unknown refresh token");
            }
            return new Answer(200, newToken(refreshedUser).toString());
        }
        String authorization = headers.get("authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String userId = token != null ? tokens.get(token) : null;
        if (userId == null) {
            return error(401, "Not authenticated");
        }
        Map<String, JSONObject> subscribed = subscriptions.get(userId);
        if (path.equals("/api/v1/push/request")) {
            if (!userId.equals(pushRequests.get(query.get("request_code")))) {
                return error(404, "Unknown request code");
            }
            String refreshToken = newRefreshToken(userId);
            JSONObject tokenData = new JSONObject().put("token", new JSONObject().put("accessToken", newToken(userId))
                    .put("refreshToken", new JSONObject().put("token", refreshToken)
                            .put("expirationTime", System.currentTimeMillis() + 30L * 86400000L))
                    .put("sdkToken", newToken(userId)));
            // The SDK reads the content as Base64 of the token data, reversed, three characters either side.
            String encoded = Base64.getEncoder().encodeToString(tokenData.toString().getBytes(StandardCharsets.UTF_8));
            Map<String, String> push = new HashMap<>();
            push.put("to", pushTokens.get(userId));
            push.put("pushType", "lorvivel_tk");
            push.put("pushData", new JSONObject().put("content", "lvl" + new StringBuilder(encoded).reverse() + "lvl").toString());
            pushes.add(push);
            return new Answer(200, "{}");
        }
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
                    JSONObject event = new JSONObject().put("userId", userId)
                            .put("identifier", subscription.getString("identifier"))
                            .put("event", new JSONObject().put("name", eventName)
                                    .put("timestamp", System.currentTimeMillis() / 1000L));
                    events.add(event);
                    if (subscription.getString("method").equals("push")) {
                        Map<String, String> push = new HashMap<>();
                        push.put("to", pushTokens.get(userId));
                        push.put("pushType", "lorvivel_event");
                        push.put("pushData", event.toString());
                        pushes.add(push);
                    }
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
        if (path.startsWith("/api/v1/apps/") || path.startsWith("/api/v1/authenticate/")) {
            // The SDK's sign-in screens, for the signed-in user. An app's metadata and permissions
            // (its Android package as added with addApp(uid + "#android", package)); a sign-in by
            // phone of a known app texts a code, queued in pushes ("sms", "to" the phone, with its
            // verification token); verifying that token with the code signs the user in.
            String appUid = query.get("app_uid");
            if (path.equals("/api/v1/apps/metadata") || path.equals("/api/v1/apps/permissions")) {
                if (!apps.containsKey(appUid)) {
                    return error(404, "Unknown app");
                }
                return new Answer(200, new JSONObject().put("uid", appUid).put("name", appUid)
                        .put("packageName", apps.get(appUid + "#android")).put("permissions", new JSONArray()).toString());
            }
            if (path.equals("/api/v1/authenticate/phone")) {
                String phone = query.get("phone_number");
                if (!knownApp(appUid, query.get("app_secret"))) {
                    return error(401, "Unknown app or wrong secret");
                }
                if (phone == null || !phone.matches("\\+?[0-9]{6,15}")) {
                    return error(400, "Phone provided is invalid. Should be in the format COUNTRYCODEPHONENUMBER");
                }
                String verificationToken = UUID.randomUUID().toString();
                String code = String.format("%04d", new java.security.SecureRandom().nextInt(10000));
                Map<String, String> sms = new HashMap<>();
                sms.put("to", phone);
                sms.put("pushType", "sms");
                sms.put("pushData", "Your Lorvivel code is " + code);
                sms.put("code", code);
                sms.put("verificationToken", verificationToken);
                sms.put("userId", userId);
                pushes.add(sms);
                return new Answer(200, new JSONObject().put("verificationToken", verificationToken).toString());
            }
            if (path.equals("/api/v1/authenticate/verify")) {
                for (Map<String, String> sms : pushes) {
                    if (sms.get("verificationToken") != null && sms.get("verificationToken").equals(query.get("verification_token"))
                            && sms.get("userId").equals(userId) && sms.get("code").equals(query.get("code"))) {
                        pushes.remove(sms);
                        return new Answer(200, new JSONObject().put("lorvivelUserId", userId)
                                .put("accessToken", newToken(userId).getString("token")).put("refreshToken", newRefreshToken(userId)).toString());
                    }
                }
                return error(401, "Wrong code");
            }
        }
        if (path.equals("/api/v1/apps/approve")) {
            // The signed-in user approves a known app: the app's new access token and the SDK's token.
            if (!knownApp(query.get("app_uid"), query.get("app_secret"))) {
                return error(401, "Unknown app or wrong secret");
            }
            return new Answer(200, new JSONObject().put("authData", new JSONObject()
                    .put("token", newToken(userId).getString("token")).put("sdkToken", newToken(userId).getString("token"))).toString());
        }
        return error(404, "Unknown path " + path);
    }

    /** Whether the app was added with this secret. */
    private boolean knownApp(String appUid, String appSecret) {
        String secret = apps.get(appUid);
        return secret != null && secret.equals(appSecret);
    }

    /** A new access token of the user, valid for a day. */
    private JSONObject newToken(String userId) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return new JSONObject().put("token", token).put("expirationTime", System.currentTimeMillis() + 86400000L);
    }

    /** A new refresh token of the user. */
    private String newRefreshToken(String userId) {
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, userId);
        return refreshToken;
    }

    private static Answer error(int status, String message) throws Exception {
        return new Answer(status, new JSONObject().put("status", "failure").put("error", message).toString());
    }
}
