package fendaria;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localhttp.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Fendaria CGM web API (v2), listening on 127.0.0.1; its address with "/v2" is
 * what the system property "fendaria.url" points the app at. It holds one user's glucose values,
 * calibrations and events. GET /v2/oauth2/login signs the user in at once and redirects to the
 * redirect_uri with a new code; POST /v2/oauth2/token trades a code it issued (once) or a refresh
 * token it issued for a bearer token; GET /v2/users/self/egvs, calibrations and events answer the
 * records whose systemTime lies in [startDate, endDate], newest first, only for a token it issued
 * and has not revoked; otherwise 401 (400 for a refused grant).
 */
public final class FendariaServer extends LocalHttpServer {

    private int issued = 0;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, List<JSONObject>> records = new HashMap<>();

    public FendariaServer() throws IOException {
        super("fendaria-stand-in");
        records.put("egvs", new ArrayList<>());
        records.put("calibrations", new ArrayList<>());
        records.put("events", new ArrayList<>());
    }

    /** The address the app's "fendaria.url" setting takes. */
    public String apiUrl() {
        return url() + "/v2";
    }

    /**
     * Adds a record: "egvs" ({"value":..,"trend":..}), "calibrations" ({"value":..,"unit":..}) or
     * "events" ({"eventType":..,"value":..}); systemTime (UTC) and displayTime (the user's clock)
     * are yyyy-MM-dd'T'HH:mm:ss.
     */
    public synchronized void add(String kind, String systemTime, String displayTime, JSONObject record) throws Exception {
        records.get(kind).add(record.put("systemTime", systemTime).put("displayTime", displayTime));
    }

    /** Every bearer token issued so far stops working. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    @Override
    protected Answer answer(String path, Map<String, String> query, Map<String, String> headers) throws Exception {
        path = path.startsWith("/v2") ? path.substring(3) : path;
        if (path.equals("/oauth2/login")) {
            String code = "code" + (++issued);
            codes.add(code);
            return new Answer(302, query.get("redirect_uri") + "?code=" + code);
        }
        if (path.equals("/oauth2/token")) {
            String grant = query.get("grant_type");
            boolean valid = "authorization_code".equals(grant) ? codes.remove(query.get("code"))
                    : "refresh_token".equals(grant) && refreshTokens.remove(query.get("refresh_token"));
            if (!valid) {
                return new Answer(400, "{\"error\":\"invalid_grant\"}");
            }
            String token = "token" + (++issued);
            String refresh = "refresh" + issued;
            tokens.add(token);
            refreshTokens.add(refresh);
            return new Answer(200, new JSONObject().put("access_token", token).put("refresh_token", refresh)
                    .put("expires_in", 7200).put("token_type", "Bearer").toString());
        }
        String auth = headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return new Answer(401, "{\"error\":\"invalid_token\"}");
        }
        String kind = path.startsWith("/users/self/") ? path.substring(12) : "";
        if (!records.containsKey(kind)) {
            return new Answer(404, "{\"error\":\"not_found\"}");
        }
        String start = query.getOrDefault("startDate", "");
        String end = query.getOrDefault("endDate", "9999");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records.get(kind)) {
            String time = record.getString("systemTime");
            if (time.compareTo(start) >= 0 && time.compareTo(end) <= 0) found.add(record);
        }
        found.sort((a, b) -> b.optString("systemTime").compareTo(a.optString("systemTime")));
        JSONObject answer = new JSONObject().put(kind, new JSONArray(found));
        if (kind.equals("egvs")) {
            answer.put("unit", "mg/dL").put("rateUnit", "mg/dL/min");
        }
        return new Answer(200, answer.toString());
    }
}
