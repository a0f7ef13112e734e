/*
 * Stand-in for the app's own REST server (the one api.ApiClient talks to), which can't be had
 * here. A small HTTP server on 127.0.0.1 that stores what the app sends (accounts, profiles,
 * settings, configuration, entries, links to clinicians, codes) and answers from what it stored.
 * Clinicians, subscription plans and their features and prescription codes are data the real
 * server's operators enter: add them with addClinician, addPlan and addPrescriptionCode. Every
 * request is kept in received. Paths no job calls yet answer 404.
 */
package server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * The app server stand-in. start() listens on a free port of 127.0.0.1; pointAppAt stores its
 * base URL in the app's "PREF_SERVER_URL" setting.
 */
public final class AppServer {
    private final HttpServer http;
    private final Random random = new Random();
    private int nextId = 1000;
    /** Users by id, as the app sent them (ServerUser fields, password included). */
    private final Map<Integer, JsonObject> users = new HashMap<>();
    private final Map<Integer, JsonObject> settings = new HashMap<>();
    /** Access token to [account user id, current profile id]. */
    private final Map<String, int[]> sessions = new HashMap<>();
    /** The code last "e-mailed" to each username: verification, password reset or two-factor. */
    public final Map<String, String> mailedCodes = new HashMap<>();
    private final Map<Integer, JsonObject> configurations = new HashMap<>();
    /** Entry lines per user, each with the server time it was stored at. */
    private final Map<Integer, List<Object[]>> entries = new HashMap<>();
    private final List<JsonObject> clinicians = new ArrayList<>();
    private final Map<Integer, Set<Integer>> links = new HashMap<>();
    private final Map<Integer, byte[]> clinicianPhotos = new HashMap<>();
    private final JsonArray plans = new JsonArray();
    private final JsonArray planFeatures = new JsonArray();
    private final Set<String> prescriptionCodes = new HashSet<>();
    /** Every request: method, path (after the base URL) with query, body. */
    public final List<String[]> received = new ArrayList<>();

    private AppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a new, empty server. */
    public static AppServer start() throws IOException {
        AppServer server = new AppServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1";
    }

    /** Points the app's server setting at this server. */
    public void pointAppAt(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_SERVER_URL", baseUrl()).commit();
    }

    public synchronized void addClinician(String json) {
        clinicians.add(JsonParser.parseString(json).getAsJsonObject());
    }

    public synchronized void addClinicianPhoto(int monitorUserId, byte[] jpeg) {
        clinicianPhotos.put(monitorUserId, jpeg);
    }

    /** A plan (SubscriptionPlan fields); features are PlanFeature objects of it. */
    public synchronized void addPlan(String json, String featuresJson) {
        plans.add(JsonParser.parseString(json));
        if (featuresJson != null) {
            planFeatures.addAll(JsonParser.parseString(featuresJson).getAsJsonArray());
        }
    }

    /** A family profile (ServerUser fields) of the account of parentUsername; returns its id. */
    public synchronized int addFamilyProfile(String parentUsername, String json) {
        JsonObject sub = JsonParser.parseString(json).getAsJsonObject();
        int id = nextId++;
        sub.addProperty("user_id", id);
        sub.add("parent_user_id", user(parentUsername).get("user_id"));
        sub.addProperty("user_profile_last_change", System.currentTimeMillis());
        users.put(id, sub);
        return id;
    }

    public synchronized void addPrescriptionCode(String code) {
        prescriptionCodes.add(code);
    }

    /** The stored user of that username, or null. */
    public synchronized JsonObject user(String username) {
        for (JsonObject user : users.values()) {
            if (username.equals(text(user, "username"))) {
                return user;
            }
        }
        return null;
    }

    /** An entry line (LogEntry.appendTo) of userId, as if another device had synced it. */
    public synchronized void addEntry(int userId, String line) {
        entries.computeIfAbsent(userId, k -> new ArrayList<>()).add(new Object[]{System.currentTimeMillis(), line});
    }

    public synchronized List<String[]> requests(String pathStart) {
        List<String[]> found = new ArrayList<>();
        for (String[] request : received) {
            if (request[1].startsWith(pathStart)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getRawPath();
        path = path.startsWith("/api/v1") ? path.substring(7) : path;
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        token = token != null ? token.replace("Bearer ", "") : null;
        Reply reply;
        synchronized (this) {
            String raw = exchange.getRequestURI().getRawQuery();
            received.add(new String[]{exchange.getRequestMethod(), path + (raw != null ? "?" + raw : ""), text});
            try {
                reply = answer(path, query, text, body, token);
            } catch (RuntimeException e) {
                reply = error(400, 400, String.valueOf(e));
            }
        }
        if (reply.token != null) {
            exchange.getResponseHeaders().add("X-Access-Token", reply.token);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply answer(String path, Map<String, String> query, String text, byte[] body, String token) {
        if (path.equals("/server/time")) {
            return ok(String.valueOf(System.currentTimeMillis()));
        }
        if (path.equals("/user/profile/register")) {
            return register(json(text));
        }
        if (path.equals("/user/authentication/login")) {
            return login(json(text));
        }
        if (path.startsWith("/user/profile/verify")) {
            JsonObject user = user(query.get("username"));
            if (user == null || !query.get("code").equals(mailedCodes.get(query.get("username")))) {
                return error(403, 403, "The verification code is not valid");
            }
            user.addProperty("email_verified", true);
            return ok(new JsonObject());
        }
        if (path.startsWith("/user/profile/resend_verification_email") || path.startsWith("/user/authentication/send_2fa_email")) {
            String username = query.containsKey("username") ? query.get("username") : text(json(text), "username");
            if (user(username) == null) {
                return error(404, 404, "No account with that username");
            }
            mailedCodes.put(username, newCode());
            return ok(new JsonObject());
        }
        if (path.startsWith("/user/profile/send_password_reset_email")) {
            for (JsonObject user : users.values()) {
                if (query.get("email").equalsIgnoreCase(text(user, "email"))) {
                    mailedCodes.put(text(user, "username"), newCode());
                    return ok(new JsonObject());
                }
            }
            return error(404, 404, "No account with that e-mail address");
        }
        int[] session = token != null ? sessions.get(token) : null;
        if (session == null) {
            return error(401, 401, "Not logged in");
        }
        int userId = session[1];
        JsonObject user = users.get(userId);
        if (path.equals("/user/authentication/logout")) {
            sessions.remove(token);
            return ok(new JsonObject());
        }
        if (path.equals("/user/authentication/switch_profile")) {
            int target = json(text).get("user_id").getAsInt();
            JsonObject other = users.get(target);
            if (other == null || (target != session[0] && !Integer.valueOf(session[0]).equals(parentOf(other)))) {
                return error(403, 403, "Not a profile of this account");
            }
            session[1] = target;
            return ok(profile(target));
        }
        if (path.equals("/user/profile/get_profile")) {
            return ok(profile(userId));
        }
        if (path.equals("/user/profile/check_profile")) {
            JsonObject check = new JsonObject();
            check.addProperty("user_id", userId);
            check.add("parent_user_id", user.get("parent_user_id"));
            check.addProperty("email_verified", user.has("email_verified") && user.get("email_verified").getAsBoolean());
            check.addProperty("flags", user.has("flags") ? user.get("flags").getAsLong() : 0L);
            return ok(check);
        }
        if (path.equals("/user/profile/update")) {
            JsonObject sent = json(text);
            String code = text(sent, "externalCode");
            if (code != null && !code.isEmpty() && !code.equals(text(user, "externalCode")) && !prescriptionCodes.contains(code)) {
                return error(400, -402, "The prescription code is not valid");
            }
            for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
                if (!field.getKey().equals("user_id") && !field.getKey().equals("parent_user_id") && !field.getValue().isJsonNull()) {
                    user.add(field.getKey(), field.getValue());
                }
            }
            user.addProperty("user_profile_last_change", System.currentTimeMillis());
            return ok(withoutSecrets(user));
        }
        if (path.equals("/user/profile/get_current_agreement") || path.equals("/user/profile/accept_current_agreement")) {
            if (path.startsWith("/user/profile/accept")) {
                user.addProperty("date_accepted_agreement", System.currentTimeMillis());
            }
            JsonObject agreement = new JsonObject();
            agreement.add("agreement_version", user.get("agreement_version"));
            agreement.addProperty("date_accepted_agreement", user.has("date_accepted_agreement") ? user.get("date_accepted_agreement").getAsLong() : 0L);
            return ok(agreement);
        }
        if (path.equals("/user/profile/get_image_data") || path.equals("/user/profile/get_child_image_data")) {
            JsonObject owner = query.containsKey("user_id") ? users.get(Integer.parseInt(query.get("user_id"))) : user;
            String image = owner != null ? text(owner, "profileImageBase64") : null;
            return image != null ? new Reply(200, java.util.Base64.getDecoder().decode(image), null) : error(404, 404, "No photo");
        }
        if (path.equals("/user/settings/update")) {
            settings.put(userId, json(text));
            user.addProperty("settings_last_change", System.currentTimeMillis());
            return ok(new JsonObject());
        }
        if (path.equals("/user/profile/get_sub_accounts")) {
            JsonArray subUsers = new JsonArray();
            for (Map.Entry<Integer, JsonObject> other : users.entrySet()) {
                if (Integer.valueOf(session[0]).equals(parentOf(other.getValue()))) {
                    subUsers.add(profile(other.getKey()));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("sub_users", subUsers);
            return ok(answer);
        }
        if (path.equals("/user/profile/initialize_sub_user")) {
            // Gives a family profile of the account its own login.
            JsonObject sent = json(text);
            JsonObject sub = users.get(sent.has("user_id") ? sent.get("user_id").getAsInt() : -1);
            if (sub == null || !Integer.valueOf(session[0]).equals(parentOf(sub))) {
                return error(404, 404, "No such family profile");
            }
            if (text(sent, "username") != null && user(text(sent, "username")) != null) {
                return error(409, 409, "That username is taken");
            }
            for (String field : new String[]{"username", "password", "firstname", "lastname"}) {
                if (text(sent, field) != null) {
                    sub.addProperty(field, text(sent, field));
                }
            }
            sub.addProperty("user_profile_last_change", System.currentTimeMillis());
            return ok(withoutSecrets(sub));
        }
        if (path.equals("/user/profile/close_account")) {
            int closed = Integer.parseInt(query.get("user_id"));
            if (closed != session[0] && !Integer.valueOf(session[0]).equals(parentOf(users.get(closed)))) {
                return error(403, 403, "Not a profile of this account");
            }
            users.remove(closed);
            return ok(new JsonObject());
        }
        if (path.startsWith("/diary/sync_v1/configuration/")) {
            // Categories and medications are kept by input id, the later change winning; the
            // device's ids stay, so no category is renumbered.
            JsonObject sent = json(text);
            JsonObject stored = configurations.computeIfAbsent(userId, k -> new JsonObject());
            for (String list : new String[]{"categories", "medications"}) {
                JsonArray merged = stored.has(list) ? stored.getAsJsonArray(list) : new JsonArray();
                if (sent.has(list) && sent.get(list).isJsonArray()) {
                    for (JsonElement item : sent.getAsJsonArray(list)) {
                        merge(merged, item.getAsJsonObject());
                    }
                }
                stored.add(list, merged);
            }
            JsonObject answer = stored.deepCopy();
            answer.add("updatedCategoryServerIds", new JsonArray());
            return ok(answer);
        }
        if (path.startsWith("/diary/sync_v1/entries/")) {
            return syncEntries(userId, Long.parseLong(path.substring(path.lastIndexOf('/') + 1)), text);
        }
        if (path.startsWith("/diary/photo/get_photos/") || path.startsWith("/diary/sync_v1/food_photos/")) {
            return ok("");
        }
        if (path.startsWith("/diary/sync_v1/food/")) {
            JsonObject sent = json(text);
            JsonObject answer = new JsonObject();
            answer.add("list", new JsonArray());
            answer.add("favorites", new JsonArray());
            answer.add("recent", new JsonArray());
            answer.add("photos", sent.get("photos"));
            return ok(answer);
        }
        if (path.equals("/user/monitor/search_clinicians")) {
            String words = query.get("query").toLowerCase();
            JsonArray found = new JsonArray();
            for (JsonObject clinician : clinicians) {
                String all = (text(clinician, "firstname") + " " + text(clinician, "lastname") + " "
                        + text(clinician, "practice_name") + " " + text(clinician, "city") + " " + text(clinician, "specialty")).toLowerCase();
                boolean listed = clinician.has("include_in_listing") && clinician.get("include_in_listing").getAsBoolean();
                if ((listed && all.contains(words)) || words.equalsIgnoreCase(text(clinician, "code"))) {
                    found.add(clinician);
                }
            }
            return ok(found);
        }
        if (path.equals("/user/monitor/patient_link_request")) {
            for (JsonObject clinician : clinicians) {
                if (text.trim().equalsIgnoreCase(text(clinician, "code"))) {
                    links.computeIfAbsent(userId, k -> new HashSet<>()).add(clinician.get("monitor_user_id").getAsInt());
                    return ok(clinician);
                }
            }
            return error(404, 404, "No clinician with that code");
        }
        if (path.equals("/user/monitor/get_monitor_users")) {
            JsonArray linked = new JsonArray();
            Set<Integer> ids = links.getOrDefault(userId, new HashSet<>());
            for (JsonObject clinician : clinicians) {
                if (ids.contains(clinician.get("monitor_user_id").getAsInt())) {
                    linked.add(clinician);
                }
            }
            return ok(linked);
        }
        if (path.equals("/user/monitor/get_photo")) {
            byte[] photo = clinicianPhotos.get(Integer.parseInt(query.get("user_id")));
            return photo != null ? new Reply(200, photo, null) : error(404, 404, "No photo");
        }
        if (path.equals("/user/subscription/get_plans")) {
            JsonObject answer = new JsonObject();
            answer.add("external_code", user.get("externalCode"));
            answer.add("plans", plans);
            return ok(answer);
        }
        if (path.equals("/user/subscription/get_active_subscription")) {
            JsonObject answer = new JsonObject();
            JsonObject plan = plan(user.has("plan_id") ? user.get("plan_id").getAsLong() : -1);
            answer.add("plan", plan);
            for (JsonElement offered : plans) {
                if ("TRIAL".equalsIgnoreCase(text(offered.getAsJsonObject(), "plan_group")) && !user.has("trial_used")) {
                    answer.add("availableTrialPlan", offered);
                }
            }
            return ok(answer);
        }
        if (path.equals("/user/subscription/get_google_active_subscription_status")) {
            return ok(new JsonObject());
        }
        if (path.equals("/user/subscription/get_plan_features")) {
            JsonObject plan = plan(user.has("plan_id") ? user.get("plan_id").getAsLong() : -1);
            JsonArray features = new JsonArray();
            for (JsonElement feature : planFeatures) {
                if (plan != null && plan.get("plan_id").equals(feature.getAsJsonObject().get("plan_id"))) {
                    features.add(feature);
                }
            }
            return ok(features);
        }
        if (path.equals("/user/subscription/subscribe_android")) {
            // The stand-in has no store to verify a purchase with: the user stays on their plan.
            return error(402, 402, "The purchase could not be verified with the store");
        }
        if (path.equals("/stats/common_stats/get_patterns_count")) {
            return ok("0\n");
        }
        if (path.equals("/user/register_lorvivel") || path.equals("/user/get_lorvivel_notification_settings")) {
            return lorvivel(userId, path, text);
        }
        if (path.equals("/user/set_lorvivel_notification_settings")) {
            return lorvivelSettings(userId, text);
        }
        return error(404, 404, "Unknown path " + path);
    }

    /** Puts item into list in place of the one of its input id, unless that one changed later. */
    private static void merge(JsonArray list, JsonObject item) {
        for (int i = 0; i < list.size(); i++) {
            JsonObject old = list.get(i).getAsJsonObject();
            if (old.get("input_id").equals(item.get("input_id"))) {
                if (number(item, "last_modified") >= number(old, "last_modified")) {
                    list.set(i, item);
                }
                return;
            }
        }
        list.add(item);
    }

    private static long number(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsLong() : 0L;
    }

    /** The plan of that id, else the first free plan. */
    private JsonObject plan(long planId) {
        JsonObject free = null;
        for (JsonElement offered : plans) {
            JsonObject plan = offered.getAsJsonObject();
            if (plan.get("plan_id").getAsLong() == planId) {
                return plan;
            }
            if (free == null && "free".equals(text(plan, "type"))) {
                free = plan;
            }
        }
        return free;
    }

    private Reply register(JsonObject sent) {
        String username = text(sent, "username");
        if (username == null || username.isEmpty() || text(sent, "password") == null) {
            return error(400, 400, "Username and password are required");
        }
        if (user(username) != null) {
            return error(409, 409, "That username is taken");
        }
        String code = text(sent, "externalCode");
        if (code != null && !code.isEmpty() && !prescriptionCodes.contains(code)) {
            return error(400, -402, "The prescription code is not valid");
        }
        int id = nextId++;
        sent.addProperty("user_id", id);
        sent.remove("parent_user_id");
        sent.addProperty("email_verified", false);
        sent.addProperty("user_profile_last_change", System.currentTimeMillis());
        if (sent.has("settings") && sent.get("settings").isJsonObject()) {
            settings.put(id, sent.remove("settings").getAsJsonObject());
        }
        users.put(id, sent);
        mailedCodes.put(username, newCode());
        return ok(withoutSecrets(sent));
    }

    private Reply login(JsonObject sent) {
        JsonObject user = user(String.valueOf(text(sent, "username")));
        if (user == null || !text(user, "password").equals(text(sent, "password"))) {
            return error(401, 401, "Wrong username or password");
        }
        String twoFa = text(user, "two_fa");
        String username = text(user, "username");
        String code = text(sent, "two_fa_code");
        String verification = text(sent, "verification_code");
        String mailed = mailedCodes.get(username);
        if (verification != null && !verification.isEmpty()) {
            if (verification.equals(mailed)) {
                // The code e-mailed at registration verifies the address and stands for the
                // first two-factor code.
                user.addProperty("email_verified", true);
                code = code != null ? code : verification;
            } else if (!prescriptionCodes.contains(verification)) {
                return error(400, -402, "The prescription code is not valid");
            }
        }
        if (twoFa != null && !twoFa.equals("none") && !twoFa.isEmpty()) {
            if (code == null) {
                mailedCodes.put(username, newCode());
                return error(401, -401, "Enter the code that was e-mailed to you");
            }
            if (!code.equals(mailedCodes.get(username))) {
                return error(403, -403, "The code is not valid");
            }
        }
        int id = user.get("user_id").getAsInt();
        String token = UUID.randomUUID().toString();
        sessions.put(token, new int[]{id, id});
        return new Reply(200, profile(id).toString().getBytes(StandardCharsets.UTF_8), token);
    }

    /**
     * Stores the entry lines after the count line and answers the lines other uploads stored
     * since since, then the pivot time.
     */
    private Reply syncEntries(int userId, long since, String export) {
        long now = System.currentTimeMillis();
        List<Object[]> stored = entries.computeIfAbsent(userId, k -> new ArrayList<>());
        StringBuilder answer = new StringBuilder();
        for (Object[] line : stored) {
            if ((Long) line[0] > since) {
                answer.append("INSERT\t").append(line[1]).append('\n');
            }
        }
        String[] lines = export.split("\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isEmpty()) {
                stored.add(new Object[]{now, lines[i]});
            }
        }
        answer.append("SERVER_SYNC_PIVOT_TIME\t").append(now).append('\n');
        return ok(answer.toString());
    }

    /** A UserProfile: the user without password, with settings. */
    private JsonObject profile(int userId) {
        JsonObject profile = new JsonObject();
        profile.add("user", withoutSecrets(users.get(userId)));
        profile.add("settings", settings.containsKey(userId) ? settings.get(userId) : new JsonObject());
        return profile;
    }

    private static JsonObject withoutSecrets(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("old_password");
        copy.remove("email_verification_code");
        return copy;
    }

    private static Integer parentOf(JsonObject user) {
        return user != null && user.has("parent_user_id") && !user.get("parent_user_id").isJsonNull() ? user.get("parent_user_id").getAsInt() : null;
    }

    private String newCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static JsonObject json(String text) {
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Reply ok(Object answer) {
        return new Reply(200, answer.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply error(int status, int errorCode, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error_code", errorCode);
        body.addProperty("message", message);
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String token;

        Reply(int status, byte[] body, String token) {
            this.status = status;
            this.body = body;
            this.token = token;
        }
    }

    /** The assistant's link per user: the registration the app sent, with its notification settings. */
    private final Map<Integer, JsonObject> lorvivelLinks = new HashMap<>();

    /** Stores the assistant's user id and token the app registers; answers its notification settings. */
    private Reply lorvivel(int userId, String path, String text) {
        JsonObject link = lorvivelLinks.get(userId);
        if (path.equals("/user/register_lorvivel")) {
            JsonObject sent = json(text);
            if (text(sent, "lorvivel_user_id") == null || text(sent, "lorvivel_access_token") == null) {
                return error(400, 400, "The assistant's user id and access token are required");
            }
            if (link == null) {
                link = new JsonObject();
                link.add("settings", new JsonObject());
                lorvivelLinks.put(userId, link);
            }
            link.add("registration", sent);
            return ok(new JsonObject());
        }
        if (link == null) {
            return error(404, 404, "The assistant is not registered");
        }
        return ok(link.get("settings"));
    }

    /** What the app registered for the assistant of that user, or null. */
    public JsonObject lorvivelRegistration(int userId) {
        JsonObject link = lorvivelLinks.get(userId);
        return link != null ? link.getAsJsonObject("registration") : null;
    }

    /** Keeps the assistant's notification settings of a registered user, which get_ answers. */
    private Reply lorvivelSettings(int userId, String text) {
        JsonObject link = lorvivelLinks.get(userId);
        if (link == null) {
            return error(404, 404, "The assistant is not registered");
        }
        link.add("settings", json(text));
        return ok(new JsonObject());
    }
}
