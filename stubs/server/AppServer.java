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
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import app.database.LogEntry;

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

    /** An entry of userId, stored as its LogEntry.appendTo line. */
    public synchronized void addEntry(int userId, LogEntry entry) {
        StringBuilder line = new StringBuilder();
        entry.appendTo(line);
        addEntry(userId, line.toString());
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
            storeFoods(userId, sent);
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
            return ok(patterns(userId).size() + "\n");
        }
        if (path.equals("/stats/patterns/get_patterns")) {
            return ok(patterns(userId));
        }
        if (path.equals("/diary/entries/get_nightscout_timestamp") || path.equals("/diary/entries/set_nightscout_timestamp")) {
            return timestamp(nightscoutTimestamps, userId, path.endsWith("/set_nightscout_timestamp") ? text : null);
        }
        if (path.equals("/data/export/entries") || path.equals("/data/export/food")) {
            if (!"csv".equals(query.get("fileFormat"))) {
                return error(400, 400, "Unknown file format " + query.get("fileFormat"));
            }
            String csv = path.endsWith("/food") ? foodCsv(userId) : entriesCsv(userId);
            return new Reply(200, csv.getBytes(StandardCharsets.UTF_8), null);
        }
        if (path.equals("/data/import/upload")) {
            String fileName = userId + "-" + (nextId++) + "-" + query.get("fileName");
            uploads.put(fileName, text);
            // The date format of the file's rows is asked of the user before the import.
            return ok(importResponse("datetime_format_fail", 0, fileName, query.get("source")));
        }
        if (path.equals("/data/import/import_uploaded")) {
            return importUploaded(userId, query);
        }
        if (path.equals("/data/import/import_nightscout")) {
            return importNightscout(userId, json(text));
        }
        if (path.equals("/food/search_edamam") || path.equals("/food/search_edamam_serving") || path.equals("/food/get_all_edamam_servings_for_food")
                || path.equals("/food/analyze_recipe") || path.equals("/food/available_analysis_count")) {
            return edamam(path, query, text, userId, user);
        }
        if (path.equals("/diary/entries/get_fendaria_timestamp") || path.equals("/diary/entries/set_fendaria_timestamp")) {
            return timestamp(fendariaTimestamps, userId, path.endsWith("/set_fendaria_timestamp") ? text : null);
        }
        if (path.equals("/user/register_lorvivel") || path.equals("/user/get_lorvivel_notification_settings")
                || path.equals("/user/set_lorvivel_notification_settings")) {
            return lorvivel(userId, path, text);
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

    /**
     * A UserProfile: the user without password, with settings. A family profile whose settings
     * no device has sent yet has the account's, so that no profile comes without its meal times
     * and hourly values (the app's profile store reads a missing one back as a one-element array).
     */
    private JsonObject profile(int userId) {
        JsonObject profile = new JsonObject();
        profile.add("user", withoutSecrets(users.get(userId)));
        Integer parent = parentOf(users.get(userId));
        JsonObject own = settings.containsKey(userId) || parent == null ? settings.get(userId) : settings.get(parent);
        own = own != null ? own.deepCopy() : new JsonObject();
        own.addProperty("user_id", userId);
        profile.add("settings", own);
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

    /** The last Nightscout import time of each user, as the device set it. */
    private final Map<Integer, Long> nightscoutTimestamps = new HashMap<>();
    /** Uploaded import files by the name the server gave them. */
    private final Map<String, String> uploads = new HashMap<>();
    /** Each user's foods (FoodDetails) by input id, as the device synced them. */
    private final Map<Integer, Map<Long, JsonObject>> foods = new HashMap<>();

    private void storeFoods(int userId, JsonObject sent) {
        if (sent.has("list") && sent.get("list").isJsonArray()) {
            for (JsonElement details : sent.getAsJsonArray("list")) {
                JsonObject food = details.getAsJsonObject().getAsJsonObject("food");
                foods.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(food.get("input_id").getAsLong(), details.getAsJsonObject());
            }
        }
    }

    /** The latest stored line of each of the user's entries, deleted ones included, by time. */
    private List<LogEntry> latestEntries(int userId) {
        Map<Long, LogEntry> latest = new HashMap<>();
        for (Object[] stored : entries.getOrDefault(userId, new ArrayList<>())) {
            LogEntry entry = new LogEntry();
            entry.parseRow(("\t" + stored[1]).split("\t", -1));
            latest.put(entry.entryId, entry);
        }
        List<LogEntry> rows = new ArrayList<>(latest.values());
        Collections.sort(rows);
        return rows;
    }

    /** The user's entries as CSV: the latest line of each entry, deleted ones left out, by time. */
    private String entriesCsv(int userId) {
        StringBuilder csv = new StringBuilder("Date,Glucose (mmol/L),Carbs (g),Bolus (U),Basal (U),Notes\n");
        for (LogEntry entry : latestEntries(userId)) {
            if (!entry.isDeleted) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone(entry.timeZoneId.isEmpty() ? "UTC" : entry.timeZoneId));
                csv.append(format.format(new Date(entry.timestamp))).append(',').append(entry.glucose).append(',')
                        .append(entry.insulinDose).append(',').append(entry.getTotalBolus()).append(',')
                        .append(entry.basal).append(',').append(csvText(entry.notes)).append('\n');
            }
        }
        return csv.toString();
    }

    /** The user's foods as CSV, each with its first serving. */
    private String foodCsv(int userId) {
        StringBuilder csv = new StringBuilder("Name,Brand,Serving,Serving size,Carbs (g),Calories\n");
        for (JsonObject details : foods.getOrDefault(userId, new HashMap<>()).values()) {
            JsonObject food = details.getAsJsonObject("food");
            JsonArray servings = details.has("servings") ? details.getAsJsonArray("servings") : new JsonArray();
            JsonObject serving = servings.isEmpty() ? new JsonObject() : servings.get(0).getAsJsonObject();
            csv.append(csvText(text(food, "name"))).append(',').append(csvText(text(food, "brand"))).append(',')
                    .append(csvText(text(serving, "serving"))).append(',').append(csvText(text(serving, "serving_size"))).append(',')
                    .append(csvText(text(serving, "total_carbs"))).append(',').append(csvText(text(serving, "calories"))).append('\n');
        }
        return csv.toString();
    }

    private static String csvText(String value) {
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static JsonObject importResponse(String status, int count, String fileName, String source) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("count", count);
        response.addProperty("fileName", fileName);
        response.addProperty("source", source);
        response.addProperty("sourceBrand", source);
        return response;
    }

    /**
     * Imports an uploaded file. Its first line names the columns: the first holding "date" gives
     * each row's time, read in the format and time zone sent; the first holding "glucose" its
     * reading, in mmol/L when the name says mmol, else in mg/dL. Cells are split at ',', ';' or
     * tabs. Every row becomes an entry of the user, which the device's next sync brings down.
     */
    private Reply importUploaded(int userId, Map<String, String> query) {
        String fileName = query.get("fileName");
        String file = fileName.startsWith(userId + "-") ? uploads.get(fileName) : null;
        if (file == null) {
            return error(404, 404, "No such upload");
        }
        String[] lines = file.split("\r?\n");
        String[] header = lines[0].toLowerCase(Locale.US).split("[,;\t]");
        int dateColumn = -1;
        int glucoseColumn = -1;
        for (int i = header.length - 1; i >= 0; i--) {
            dateColumn = header[i].contains("date") ? i : dateColumn;
            glucoseColumn = header[i].contains("glucose") ? i : glucoseColumn;
        }
        String source = query.get("sourceBrand");
        if (dateColumn < 0 || glucoseColumn < 0) {
            return ok(importResponse("file_format_fail", 0, fileName, source));
        }
        SimpleDateFormat format = new SimpleDateFormat(query.get("dateTimeFormat"), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(query.get("timezone")));
        format.setLenient(false);
        List<LogEntry> imported = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            String[] cells = lines[i].split("[,;\t]");
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            LogEntry entry = new LogEntry();
            try {
                entry.timestamp = format.parse(cells[dateColumn].trim()).getTime();
            } catch (java.text.ParseException e) {
                return ok(importResponse("datetime_format_fail", 0, fileName, source));
            }
            float glucose = Float.parseFloat(cells[glucoseColumn].trim());
            entry.glucose = header[glucoseColumn].contains("mmol") ? glucose : glucose / 18.018f;
            entry.entryId = random.nextLong() >>> 1;
            entry.timeZoneId = query.get("timezone");
            entry.modifiedTime = System.currentTimeMillis();
            imported.add(entry);
        }
        for (LogEntry entry : imported) {
            addEntry(userId, entry);
        }
        uploads.remove(fileName);
        return ok(importResponse("ok", imported.size(), fileName, source));
    }

    /**
     * Imports the sensor readings of the user's Nightscout site (its entries API, the secret sent
     * SHA-1 hashed) as entries noted "[Nightscout] ", and keeps the newest reading's time as the
     * user's last Nightscout import time, from which the device's own import goes on.
     */
    private Reply importNightscout(int userId, JsonObject request) {
        try {
            String site = text(request, "nightscout_url").trim().replaceAll("/$", "");
            HttpURLConnection connection = (HttpURLConnection) new URL(site + "/api/v1/entries?count=1000").openConnection();
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text(request, "api_secret").getBytes(StandardCharsets.UTF_8))) {
                hash.append(String.format("%02x", b & 0xff));
            }
            connection.setRequestProperty("API-SECRET", hash.toString());
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) {
                return error(400, 400, "The Nightscout site answered " + connection.getResponseCode());
            }
            long newest = nightscoutTimestamps.getOrDefault(userId, 0L);
            for (JsonElement reading : JsonParser.parseString(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject sgv = reading.getAsJsonObject();
                if (sgv.has("sgv") && sgv.has("date")) {
                    LogEntry entry = new LogEntry();
                    entry.timestamp = sgv.get("date").getAsLong();
                    float glucose = sgv.get("sgv").getAsFloat();
                    entry.glucose = glucose > 40 ? glucose / 18.018f : glucose;
                    entry.notes = "[Nightscout] ";
                    entry.entryId = random.nextLong() >>> 1;
                    entry.timeZoneId = text(request, "timezone");
                    entry.modifiedTime = System.currentTimeMillis();
                    addEntry(userId, entry);
                    newest = Math.max(newest, entry.timestamp);
                }
            }
            nightscoutTimestamps.put(userId, newest);
            return ok(new JsonObject());
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return error(400, 400, "The Nightscout site can't be reached: " + e);
        }
    }

    /** The parts of the day patterns are found in, six hours each from midnight. */
    private static final String[] DAY_PARTS = {"at night", "in the morning", "in the afternoon", "in the evening"};

    /**
     * The diabetes patterns (DiabetesPatternsItem fields) in the user's entries of the last 14
     * days: two or more low readings, or two or more high ones, in the same part of the day make
     * a pattern, each day with such readings one occurrence of it. The limits are the user's
     * settings (mmol/L), else 3.9 and 10. Lows come first, then the most readings.
     */
    private JsonArray patterns(int userId) {
        JsonObject limits = settings.getOrDefault(userId, new JsonObject());
        double low = limits.has("glucose_low") && limits.get("glucose_low").getAsDouble() > 0 ? limits.get("glucose_low").getAsDouble() : 3.9;
        double high = limits.has("glucose_hi") && limits.get("glucose_hi").getAsDouble() > 0 ? limits.get("glucose_hi").getAsDouble() : 10.0;
        long since = System.currentTimeMillis() - 14 * 86400000L;
        // Key: 'L' or 'H' and the part of the day; value: the day's readings by day.
        Map<String, Map<Integer, JsonArray>> found = new java.util.TreeMap<>();
        for (LogEntry reading : latestEntries(userId)) {
            long time = reading.timestamp;
            float glucose = reading.glucose;
            boolean deleted = reading.deletedTime != 0 || reading.isDeleted;
            if (deleted || time < since || glucose <= 0 || (glucose >= low && glucose <= high)) {
                continue;
            }
            java.util.Calendar local = java.util.Calendar.getInstance(reading.timeZoneId.isEmpty()
                    ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone(reading.timeZoneId));
            local.setTimeInMillis(time);
            String key = (glucose < low ? "L" : "H") + local.get(java.util.Calendar.HOUR_OF_DAY) / 6;
            int day = local.get(java.util.Calendar.YEAR) * 1000 + local.get(java.util.Calendar.DAY_OF_YEAR);
            found.computeIfAbsent(key, k -> new java.util.TreeMap<>()).computeIfAbsent(day, k -> new JsonArray()).add(patternEntry(reading));
        }
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, JsonArray>> pattern : found.entrySet()) {
            JsonArray occurrences = new JsonArray();
            int count = 0;
            for (JsonArray dayReadings : pattern.getValue().values()) {
                JsonObject occurrence = new JsonObject();
                occurrence.add("entries", dayReadings);
                occurrences.add(occurrence);
                count += dayReadings.size();
            }
            if (count < 2) {
                continue;
            }
            boolean lows = pattern.getKey().charAt(0) == 'L';
            String part = DAY_PARTS[pattern.getKey().charAt(1) - '0'];
            JsonObject item = new JsonObject();
            item.addProperty("m_warningLevel", lows ? 3 : 2);
            item.addProperty("m_importance", (lows ? 1000 : 0) + count);
            item.addProperty("m_eventCount", count);
            item.addProperty("m_caption", (lows ? "Lows " : "Highs ") + part);
            item.addProperty("m_message", count + " readings " + (lows ? "below " + low : "above " + high) + " " + part + " in the last 14 days");
            item.add("m_details", occurrences);
            items.add(item);
        }
        items.sort((a, b) -> b.get("m_importance").getAsInt() - a.get("m_importance").getAsInt());
        JsonArray answer = new JsonArray();
        items.forEach(answer::add);
        return answer;
    }

    /**
     * An entry as PatternLogEntryDetails: each field from the entry field that
     * PatternLogEntryDetails.getEntryLog turns it back into.
     */
    private static JsonObject patternEntry(LogEntry reading) {
        JsonObject entry = new JsonObject();
        entry.addProperty("input_id", reading.entryId);
        entry.addProperty("entry_id", reading.entryId);
        entry.addProperty("timezone", reading.timeZoneId);
        entry.addProperty("entry_time", reading.timestamp);
        entry.addProperty("glucose", reading.glucose);
        entry.addProperty("carbs", reading.insulinDose);
        entry.addProperty("basal", reading.basal);
        entry.addProperty("carb_bolus", reading.bolus);
        entry.addProperty("extended_bolus", reading.extraBolus);
        entry.addProperty("carb_ratio_factor", reading.sensorLevel);
        entry.addProperty("insulin_sensitivity_factor", reading.targetLevel);
        entry.addProperty("fats", reading.fiberUnits);
        entry.addProperty("proteins", reading.sugar);
        // The column holds a float that LogEntry reads into its int pulse; the answer keeps a float.
        entry.addProperty("calories", (float) reading.pulse);
        entry.addProperty("correction_bolus", reading.correction);
        entry.addProperty("extended_bolus_duration", reading.exerciseLevel);
        entry.addProperty("basal_insulin_type", reading.carbSource);
        entry.addProperty("bolus_insulin_type", reading.activity);
        entry.addProperty("category", reading.sourceType);
        entry.addProperty("exercise_index", reading.illness);
        entry.addProperty("exercise_duration", reading.location);
        entry.addProperty("medications", (reading.medicationsJson == null ? "" : reading.medicationsJson).replace('|', '\n'));
        entry.addProperty("exercise_comment", reading.tags);
        entry.addProperty("notes", reading.notes);
        entry.addProperty("food", reading.foodsJson.replace('|', '\n'));
        entry.addProperty("basal_is_rate", reading.isTest);
        return entry;
    }

    /** Analyses each user has made, counted against the quota of the plan feature EDAMAM. */
    private final Map<Integer, Integer> edamamAnalyses = new HashMap<>();
    /** The rows of edamam-foods.tsv, read on first use. */
    private List<String[]> edamamFoods;

    /**
     * The Edamam paths, answered from the food data file stubs/server/edamam-foods.tsv: foods by
     * name or barcode, servings of a food by measure name, and the nutrients of a meal typed as
     * ingredient lines. Each analysis spends one of the "quota" analyses that the plan feature
     * EDAMAM of the user's plan allows; with none left the answer is error 555.
     */
    private Reply edamam(String path, Map<String, String> query, String text, int userId, JsonObject user) {
        int left = Math.max(0, edamamQuota(user) - edamamAnalyses.getOrDefault(userId, 0));
        if (path.equals("/food/available_analysis_count")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("count", left);
            return ok(answer);
        }
        if (path.equals("/food/search_edamam")) {
            JsonObject filter = json(text);
            String barcode = text(filter, "barcode");
            String words = text(filter, "value") != null ? text(filter, "value").trim().toLowerCase() : "";
            JsonArray found = new JsonArray();
            for (String[] food : edamamFoods()) {
                if (barcode != null && !barcode.isEmpty() ? barcode.equals(food[2]) : !words.isEmpty() && food[1].toLowerCase().contains(words)) {
                    List<String> measures = new ArrayList<>(java.util.Arrays.asList(("g=100," + food[14]).split(",")));
                    measures.replaceAll(measure -> measure.substring(0, measure.indexOf('=')));
                    found.add(edamamDetails(food, food[1], measures, 1));
                }
            }
            return ok(found);
        }
        if (path.equals("/food/search_edamam_serving") || path.equals("/food/get_all_edamam_servings_for_food")) {
            for (String[] food : edamamFoods()) {
                if (food[0].equals(query.get("food_id"))) {
                    String names = query.containsKey("serving") ? query.get("serving") : query.get("comma_separated_servings");
                    float quantity = query.containsKey("quantity") ? Float.parseFloat(query.get("quantity")) : 1;
                    return ok(edamamDetails(food, food[1], java.util.Arrays.asList(names.split(",")), quantity));
                }
            }
            return error(404, 404, "No such food");
        }
        if (left == 0) {
            return error(403, 555, "No food analyses are left on your plan");
        }
        // The meal: each line an amount, an optional measure and a food of the data file.
        float[] totals = new float[11];
        StringBuilder understood = new StringBuilder();
        for (String line : String.valueOf(text(json(text), "ingredients")).split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] food = edamamFoodNamed(line);
            if (food == null) {
                understood.append(line.trim()).append(": not found\n");
                continue;
            }
            float grams = edamamGrams(line, food);
            for (int i = 0; i < totals.length; i++) {
                totals[i] += edamamNutrient(food, i, grams);
            }
            understood.append(line.trim()).append(" = ").append(Math.round(grams)).append(" g ").append(food[1]).append('\n');
        }
        edamamAnalyses.merge(userId, 1, Integer::sum);
        JsonObject details = edamamDetails(new String[]{"analysis", understood.toString()}, understood.toString(), new ArrayList<>(), 1);
        JsonObject serving = new JsonObject();
        serving.addProperty("serving", "serving");
        serving.addProperty("serving_size", 1);
        edamamNutrients(serving, totals);
        details.getAsJsonArray("servings").add(serving);
        return ok(details);
    }

    /** A FoodDetails of an Edamam food with its servings of the named measures, quantity each. */
    private static JsonObject edamamDetails(String[] food, String name, List<String> measures, float quantity) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("food_type", "food");
        item.addProperty("external_source_code", 6);
        item.addProperty("external_source_id", food[0]);
        JsonArray servings = new JsonArray();
        for (String measure : measures) {
            float grams = measure.equals("g") ? 100 * quantity : quantity * edamamMeasure(food, measure);
            if (grams <= 0) {
                throw new IllegalArgumentException("No serving " + measure + " of " + food[1]);
            }
            JsonObject serving = new JsonObject();
            serving.addProperty("serving", measure);
            serving.addProperty("serving_size", measure.equals("g") ? grams : quantity);
            serving.addProperty("coeff_per_100", grams / 100);
            float[] values = new float[11];
            for (int i = 0; i < values.length; i++) {
                values[i] = edamamNutrient(food, i, grams);
            }
            edamamNutrients(serving, values);
            servings.add(serving);
        }
        JsonObject details = new JsonObject();
        details.add("food", item);
        details.add("servings", servings);
        return details;
    }

    /** The amount of the i-th nutrient of edamamNutrients in grams of food (the data file gives it per 100 g). */
    private static float edamamNutrient(String[] food, int i, float grams) {
        return Float.parseFloat(food[3 + i]) * grams / 100;
    }

    private static void edamamNutrients(JsonObject serving, float[] values) {
        String[] names = {"calories", "total_fat", "saturated_fat", "trans_fat", "total_carbs", "fiber", "sugars", "protein", "sodium", "cholesterol", "alcohol"};
        for (int i = 0; i < names.length; i++) {
            serving.addProperty(names[i], values[i]);
        }
    }

    /** Grams of one measure of food (a measure of the data file, or a weight or volume unit); 0 if it has none. */
    private static float edamamMeasure(String[] food, String measure) {
        for (String pair : food[14].split(",")) {
            if (pair.substring(0, pair.indexOf('=')).equals(measure)) {
                return Float.parseFloat(pair.substring(pair.indexOf('=') + 1));
            }
        }
        String[] units = {"g", "gram", "kg", "oz", "ounce", "lb", "pound", "ml", "l", "liter", "litre"};
        float[] grams = {1, 1, 1000, 28.35f, 28.35f, 453.6f, 453.6f, 1, 1000, 1000, 1000};
        int unit = java.util.Arrays.asList(units).indexOf(measure);
        return unit >= 0 ? grams[unit] : 0;
    }

    /** The food of the data file that a line names: the longest name part before its comma whose words all stand in the line. */
    private String[] edamamFoodNamed(String line) {
        List<String> words = edamamWords(line);
        String[] named = null;
        for (String[] food : edamamFoods()) {
            String key = food[1].split(",")[0];
            if (words.containsAll(edamamWords(key)) && (named == null || key.length() > named[1].split(",")[0].length())) {
                named = food;
            }
        }
        return named;
    }

    /** The amount in a line ("2", "1.5", "1/2", "a"), times its measure, else the food's first measure. */
    private static float edamamGrams(String line, String[] food) {
        List<String> words = edamamWords(line);
        float amount = 1;
        int next = 0;
        if (!words.isEmpty() && words.get(0).matches("\\d+([.]\\d+)?(/\\d+)?")) {
            String[] parts = words.get(0).split("/");
            amount = Float.parseFloat(parts[0]) / (parts.length > 1 ? Float.parseFloat(parts[1]) : 1);
            next = 1;
        } else if (!words.isEmpty() && (words.get(0).equals("a") || words.get(0).equals("an"))) {
            next = 1;
        }
        float measure = next < words.size() ? edamamMeasure(food, words.get(next)) : 0;
        if (measure == 0) {
            String first = food[14].split(",")[0];
            measure = Float.parseFloat(first.substring(first.indexOf('=') + 1));
        }
        return amount * measure;
    }

    /** The words of a text, lower case and singular ("Eggs" gives "egg", "glasses" "glass"). */
    private static List<String> edamamWords(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase().split("[^a-z0-9./]+")) {
            if (!word.isEmpty()) {
                words.add(word.endsWith("sses") ? word.substring(0, word.length() - 2)
                        : word.endsWith("s") && !word.endsWith("ss") && word.length() > 2 ? word.substring(0, word.length() - 1) : word);
            }
        }
        return words;
    }

    /** The "quota" of the plan feature EDAMAM of the user's plan; 0 when the plan lacks it or has it disabled. */
    private int edamamQuota(JsonObject user) {
        JsonObject plan = plan(user.has("plan_id") ? user.get("plan_id").getAsLong() : -1);
        for (JsonElement element : planFeatures) {
            JsonObject feature = element.getAsJsonObject();
            if (plan != null && plan.get("plan_id").equals(feature.get("plan_id")) && "EDAMAM".equals(text(feature, "feature"))
                    && !(feature.has("disabled") && feature.get("disabled").getAsBoolean())) {
                return feature.has("quota") ? feature.get("quota").getAsInt() : 0;
            }
        }
        return 0;
    }

    private List<String[]> edamamFoods() {
        if (edamamFoods == null) {
            edamamFoods = new ArrayList<>();
            try {
                for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/server/edamam-foods.tsv"))) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        edamamFoods.add(line.split("\t"));
                    }
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return edamamFoods;
    }

    /** The time of each user's last Fendaria import, as the app sets it. */
    private final Map<Integer, Long> fendariaTimestamps = new HashMap<>();

    /** Stores the time sent in store, or answers the stored one (0 before the first) as a text line. */
    private Reply timestamp(Map<Integer, Long> store, int userId, String sent) {
        if (sent != null) {
            store.put(userId, Long.parseLong(sent.trim()));
            return ok("");
        }
        return ok(store.getOrDefault(userId, 0L) + "\n");
    }

    /** The assistant's link per user: the registration the app sent, with its notification settings. */
    private final Map<Integer, JsonObject> lorvivelLinks = new HashMap<>();

    /**
     * Stores the assistant's user id and token the app registers; keeps and answers the
     * assistant's notification settings of a registered user.
     */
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
        if (path.equals("/user/set_lorvivel_notification_settings")) {
            link.add("settings", json(text));
            return ok(new JsonObject());
        }
        return ok(link.get("settings"));
    }

    /** What the app registered for the assistant of that user, or null. */
    public JsonObject lorvivelRegistration(int userId) {
        JsonObject link = lorvivelLinks.get(userId);
        return link != null ? link.getAsJsonObject("registration") : null;
    }
}
