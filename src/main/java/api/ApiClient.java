package api;

import app.chart.HttpStatusException;
import app.chart.TextCallback;
import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.garrotix.comm.CredentialsManager;
import com.garrotix.comm.dto.CheckUserProfile;
import com.garrotix.comm.dto.LoginInfo;
import com.garrotix.comm.dto.ServerSubscription;
import com.garrotix.comm.dto.SubscriptionPlan;
import com.garrotix.comm.dto.SwitchProfileParams;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.cgm.CGMData;
import com.garrotix.comm.dto.clinician.Clinician;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;
import com.garrotix.comm.dto.food.FoodSyncData;
import com.garrotix.comm.dto.patterns.DiabetesPatternsItem;

import app.prefs.TaggedHolder;
import cgm.CgmSensorConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's own server. Every path is relative to one base URL, the default
 * preference "PREF_SERVER_URL" (DEFAULT_BASE_URL when unset). The session (access token and
 * security cookie) is the process-wide state of CredentialsManager, persisted in
 * "CONNECTION_PREFERENCES". Failed requests throw HttpStatusException (status and body);
 * network errors pass through as the IOException, undeclared.
 */
public class ApiClient extends CredentialsManager {
    public static final String DEFAULT_BASE_URL = "https://analytics.healthlog.example/api/v1";
    public static final String PREF_SERVER_URL = "PREF_SERVER_URL";

    public final Context appContext;
    public final Gson gson = new Gson();
    public final String baseUrl;
    /** Headers every request carries; also handed to CommonUtils for calls to this server. */
    public final Map<String, String> requestHeaders = new HashMap<>();
    /** Holds the security cookie and whatever cookies the server sets. */
    public final CookieManager cookies = new CookieManager();
    public String token;
    public String cookie;
    public int userId;
    public String username;
    public String accountName;

    public ApiClient(Context context) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        this.baseUrl = defaults.getString(PREF_SERVER_URL, DEFAULT_BASE_URL);
        SharedPreferences connection = this.appContext.getSharedPreferences("CONNECTION_PREFERENCES", Context.MODE_PRIVATE);
        synchronized (CredentialsManager.class) {
            if (CredentialsManager.isPersistedCredentials(this.appContext)) {
                CredentialsManager.loggedIn = connection.getBoolean("PREF_LOGGED_IN", CredentialsManager.loggedIn);
                if (CredentialsManager.accessToken == null) {
                    CredentialsManager.accessToken = connection.getString("PREF_ACCESS_TOKEN", null);
                }
                if (CredentialsManager.securityCookie == null) {
                    CredentialsManager.securityCookie = connection.getString("PREF_SECURITY_COOKIE", null);
                }
            }
            this.token = CredentialsManager.accessToken;
            this.cookie = CredentialsManager.securityCookie;
        }
        this.userId = connection.getInt("PREF_CURRENT_USER_ID", CredentialsManager.cachedUserId);
        this.username = defaults.getString("PREF_USERNAME", "");
        this.accountName = this.username;
        updateHeaders();
    }

    private void updateHeaders() {
        this.requestHeaders.clear();
        if (this.token != null) {
            this.requestHeaders.put("Authorization", "Bearer " + this.token);
        }
        if (this.cookie != null) {
            this.requestHeaders.put("Cookie", this.cookie);
            try {
                HttpCookie httpCookie = HttpCookie.parse("Set-Cookie: " + this.cookie).get(0);
                this.cookies.getCookieStore().add(URI.create(this.baseUrl), httpCookie);
            } catch (RuntimeException e) {
                Log.getStackTraceString(e);
            }
        }
        this.requestHeaders.put("Content-Language",
                PreferenceManager.getDefaultSharedPreferences(this.appContext).getString("pref_language", java.util.Locale.getDefault().getLanguage()));
    }

    /**
     * True while this device has no session for the account: no access token is stored.
     */
    public final boolean needsLogin() {
        return this.token == null || this.token.isEmpty();
    }

    // ---- plain requests ----

    public final byte[] request(String method, String path, byte[] body, String contentType) {
        HttpURLConnection connection = null;
        try {
            // Query values are sent as given (a date format such as "dd/MM/yyyy HH:mm"); only
            // their spaces are escaped, as the URL can't hold them.
            connection = (HttpURLConnection) new URL(this.baseUrl + path.replace(" ", "%20")).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            for (Map.Entry<String, String> header : this.requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            this.cookies.put(connection.getURL().toURI(), connection.getHeaderFields());
            if (status < 200 || status >= 300) {
                byte[] error = readAll(connection.getErrorStream());
                throw new HttpStatusException(status, new String(error, StandardCharsets.UTF_8));
            }
            storeSession(connection);
            return readAll(connection.getInputStream());
        } catch (Exception e) {
            throw rethrow(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s) {
        return (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    private static JSONObject json(byte[] bytes) {
        try {
            return new JSONObject(text(bytes));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final String getText(String path) {
        return text(request("GET", path, null, null));
    }

    public final JSONObject getJson(String path) {
        return json(request("GET", path, null, null));
    }

    public final byte[] getBytes(String path) {
        return request("GET", path, null, null);
    }

    public final String postText(String path, String body) {
        return text(request("POST", path, utf8(body), "text/plain; charset=utf-8"));
    }

    public final JSONObject postJson(String path, String body) {
        return json(request("POST", path, utf8(body), "application/json; charset=utf-8"));
    }

    public final String postBytes(String path, byte[] body) {
        return text(request("POST", path, body, "application/octet-stream"));
    }

    // ---- session ----

    /**
     * A new access token comes in the "X-Access-Token" header, a new security cookie as the
     * "SECURITY_COOKIE" cookie.
     */
    private void storeSession(HttpURLConnection connection) {
        String newToken = connection.getHeaderField("X-Access-Token");
        String newCookie = null;
        for (HttpCookie c : this.cookies.getCookieStore().getCookies()) {
            if ("SECURITY_COOKIE".equals(c.getName())) {
                newCookie = c.getName() + "=" + c.getValue();
            }
        }
        if (newToken == null && (newCookie == null || newCookie.equals(this.cookie))) {
            return;
        }
        synchronized (CredentialsManager.class) {
            if (newToken != null) {
                this.token = CredentialsManager.accessToken = newToken;
            }
            if (newCookie != null) {
                this.cookie = CredentialsManager.securityCookie = newCookie;
            }
            if (CredentialsManager.isPersistedCredentials(this.appContext)) {
                this.appContext.getSharedPreferences("CONNECTION_PREFERENCES", Context.MODE_PRIVATE).edit()
                        .putString("PREF_ACCESS_TOKEN", this.token)
                        .putString("PREF_SECURITY_COOKIE", this.cookie)
                        .apply();
            }
        }
        updateHeaders();
    }

    /**
     * Makes profile the current user of this client and of the device's connection settings.
     */
    public final void applyProfile(UserProfile profile) {
        this.userId = profile.getUserId();
        CredentialsManager.cachedUserId = this.userId;
        Integer parent = profile.user != null ? profile.user.parent_user_id : null;
        CredentialsManager.cachedParentUserId = parent != null ? parent : 0;
        if (profile.user != null && profile.user.username != null && parent == null) {
            this.username = this.accountName = profile.user.username;
        }
        this.appContext.getSharedPreferences("CONNECTION_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putInt("PREF_CURRENT_USER_ID", this.userId)
                .putInt("PREF_CURRENT_PARENT_USER_ID", CredentialsManager.cachedParentUserId)
                .apply();
    }

    /**
     * Logs in (twoFaCode and verificationCode may be null) and returns the user's profile.
     */
    public final UserProfile login(String username, String password, String twoFaCode, String verificationCode) {
        LoginInfo info = new LoginInfo(username, password, twoFaCode, verificationCode,
                String.valueOf(PreferenceHelper.getDeviceId()), PreferenceHelper.getCloudMessagingToken());
        JSONObject response = postJson("/user/authentication/login", this.gson.toJson(info));
        UserProfile profile = this.gson.fromJson(response.toString(), UserProfile.class);
        CredentialsManager.setLoggedIn(this.appContext, true);
        this.username = this.accountName = username;
        applyProfile(profile);
        return profile;
    }

    /**
     * Switches the session to another profile of the account (a sub-account or the parent).
     */
    public final void switchProfile(int userId) {
        SwitchProfileParams params = new SwitchProfileParams(userId,
                String.valueOf(PreferenceHelper.getDeviceId()), PreferenceHelper.getCloudMessagingToken());
        JSONObject response = postJson("/user/authentication/switch_profile", this.gson.toJson(params));
        applyProfile(this.gson.fromJson(response.toString(), UserProfile.class));
    }

    /**
     * Ends the session on the server; the local credentials are cleared even when that fails.
     */
    public final void logout() {
        try {
            postBytes("/user/authentication/logout", new byte[0]);
        } finally {
            CredentialsManager.setLoggedIn(this.appContext, false);
            CredentialsManager.clearCredentials(this.appContext);
            this.token = null;
            this.cookie = null;
            this.userId = 0;
            updateHeaders();
        }
    }

    public final void closeAccount(int userId) {
        postBytes(String.format("/user/profile/close_account?user_id=%1$s", userId), new byte[0]);
    }

    public final CheckUserProfile checkProfile() {
        return this.gson.fromJson(getText("/user/profile/check_profile"), CheckUserProfile.class);
    }

    /**
     * Stores the difference between the server's clock and this device's as SERVER_TIME_DELTA,
     * which PreferenceHelper.getServerTimeMillis adds.
     */
    public final void syncServerTime() {
        long before = System.currentTimeMillis();
        String text = getText("/server/time").trim();
        long now = System.currentTimeMillis();
        long serverTime = Long.parseLong(text);
        PreferenceManager.getDefaultSharedPreferences(this.appContext).edit()
                .putLong("SERVER_TIME_DELTA", serverTime - (before + now) / 2)
                .apply();
    }

    // ---- synchronization ----

    /**
     * Posts the exported entries and hands every line of the server's answer to handler.
     */
    public final void syncEntries(String export, long since, TextCallback handler) {
        String response = postText(String.format("/diary/sync_v1/entries/%1$s", since), export);
        try {
            BufferedReader reader = new BufferedReader(new StringReader(response));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isEmpty()) {
                    handler.accept(line);
                }
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public final FoodSyncData syncFood(FoodSyncData data, long since) {
        JSONObject response = postJson(String.format("/diary/sync_v1/food/%1$s", since), this.gson.toJson(data));
        return this.gson.fromJson(response.toString(), FoodSyncData.class);
    }

    /** Lines "GET_IMAGE\tinput id\ttimestamp\tphoto id" of entry photos changed since since. */
    public final String getPhotos(long since) {
        return getText(String.format("/diary/photo/get_photos/%1$s", since));
    }

    public final byte[] getPhoto(long photoId) {
        return getBytes(String.format("/diary/photo/get_photo?photo_id=%1$s", photoId));
    }

    /** Lines "GET_IMAGE\tfood input id\ttimestamp\tphoto id" of food photos changed since since. */
    public final String getFoodPhotos(long since) {
        return getText(String.format("/diary/sync_v1/food_photos/%1$s", since));
    }

    public final void postPhoto(boolean delete, Long foodInputId, long timestamp, byte[] photo) {
        postBytes(String.format("/food/post_photo/%1$s/%2$s?delete=%3$s", foodInputId, timestamp, delete), photo);
    }

    // ---- other services ----

    /** Plans on offer; holder.value receives the user's external code. */
    public final List<SubscriptionPlan> getSubscriptionPlans(TaggedHolder holder) {
        JSONObject response = getJson("/user/subscription/get_plans");
        holder.value = response.optString("external_code", null);
        String plans = response.has("plans") ? response.opt("plans").toString() : "[]";
        return this.gson.fromJson(plans, new SubscriptionPlanListTypeToken().getType());
    }

    public final ServerSubscription subscribeAndroid(String sku, String purchaseToken, String orderId) {
        Map<String, String> body = new HashMap<>();
        body.put("sku", sku);
        body.put("purchase_token", purchaseToken);
        body.put("order_id", orderId);
        JSONObject response = postJson("/user/subscription/subscribe_android", this.gson.toJson(body));
        return this.gson.fromJson(response.toString(), ServerSubscription.class);
    }

    public final List<Clinician> searchClinicians(String query, String filter) {
        String path = String.format("/user/monitor/search_clinicians?query=%1$s&filter=%2$s", encode(query), encode(filter));
        return this.gson.fromJson(getText(path), new ClinicianListTypeToken().getType());
    }

    /** Clinicians who monitor the current user. */
    public final List<Clinician> getMonitorDoctors() {
        return this.gson.fromJson(getText("/user/monitor/get_monitor_users"), new ClinicianListTypeToken().getType());
    }

    /** The clinician's photo, or null when there is none. */
    public final byte[] getClinicianPhoto(long clinicianUserId) {
        try {
            return getBytes(String.format("/user/monitor/get_photo?user_id=%1$s", clinicianUserId));
        } catch (HttpStatusException e) {
            if (e.statusCode == 404) {
                return null;
            }
            throw e;
        }
    }

    /** The server's food database search for the filter's text and page. */
    public final List<FoodDetails> search(FoodFilter filter) {
        String response = postText("/food/search", this.gson.toJson(filter));
        return this.gson.fromJson(response, new FoodDetailsListTypeToken().getType());
    }

    public final List<FoodDetails> searchEdamam(FoodFilter filter) {
        String response = postText("/food/search_edamam", this.gson.toJson(filter));
        return this.gson.fromJson(response, new FoodDetailsListTypeToken().getType());
    }

    /** Nutrition analysis of a recipe given as ingredient lines. */
    public final FoodDetails analyzeRecipe(String requestId, String title, String ingredients) {
        Map<String, String> body = new HashMap<>();
        body.put("id", requestId);
        body.put("title", title);
        body.put("ingredients", ingredients);
        JSONObject response = postJson("/food/analyze_recipe", this.gson.toJson(body));
        return this.gson.fromJson(response.toString(), FoodDetails.class);
    }

    public final List<DiabetesPatternsItem> getPatternAnalysis() {
        return this.gson.fromJson(getText("/stats/patterns/get_patterns"), new DiabetesPatternsItemListTypeToken().getType());
    }

    public final void uploadCgmData(CGMData data, CgmSensorConfig config, int sensorState) {
        String path = String.format("/diary/cgm/upload?sensor_state=%1$s", sensorState);
        postJson(path, this.gson.toJson(new CgmUpload(data, config)));
    }

    /** Body of uploadCgmData. */
    static final class CgmUpload {
        final CGMData data;
        final CgmSensorConfig config;

        CgmUpload(CGMData data, CgmSensorConfig config) {
            this.data = data;
            this.config = config;
        }
    }

    /** The server-built analysis report in format "XLS", "PDF" or "HTML". */
    public final byte[] generateAnalysisReport(String format) {
        return getBytes(String.format("/stats/reports/analysis_report?format=%1$s", format));
    }

    /** The server-built AGP report in format "XLS", "PDF" or "HTML". */
    public final byte[] generateAgpReport(String format) {
        return getBytes(String.format("/stats/reports/agp_report?format=%1$s", format));
    }

    // ---- errors ----

    /**
     * Appends the user-facing text of e to sb (when given) and returns its code: the server's
     * "error_code" when its answer holds one, else the HTTP status, else -1.
     */
    public static int appendErrorMessage(Context context, StringBuilder sb, Exception e) {
        int code = -1;
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        if (e instanceof HttpStatusException) {
            code = ((HttpStatusException) e).statusCode;
            try {
                JSONObject body = new JSONObject(message);
                code = body.optInt("error_code", code);
                message = body.optString("message", message);
            } catch (JSONException notJson) {
                // the body is plain text
            }
        }
        if (sb != null) {
            sb.append(message);
        }
        return code;
    }

    /**
     * Logs e; a 401 ends the session. An Activity context also shows the error.
     */
    public static void handleError(Exception e, Context context) {
        Log.w("ApiClient", "Request failed", e);
        checkSession(e, context);
        if (context instanceof Activity) {
            UiHelper.showErrorDialog((Activity) context, e);
        }
    }

    /**
     * Ends the session on a 401, then throws e on. Never returns normally.
     */
    public static void rethrowError(Exception e, Context context) {
        checkSession(e, context);
        throw rethrow(e);
    }

    private static void checkSession(Exception e, Context context) {
        if (e instanceof HttpStatusException && ((HttpStatusException) e).statusCode == 401 && context != null) {
            CredentialsManager.setLoggedIn(context, false);
        }
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
