/*
 * Stand-in for Suggestic's glucose predictor service, which can't be had here. A small HTTP
 * server on 127.0.0.1 that creates predictor users (POST /api/users), takes their readings
 * (POST /api/users/{id}/readings, a JSON array of {time, glucose, carbs}) and reports each one's
 * status (GET /api/users/{id}): TRAINING until it holds a day's worth of glucose readings (12),
 * READY from then on; an unknown id answers 404. Every request line is kept in requests.
 */
package suggestic;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localhttp.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The predictor service stand-in. start() listens on a free port of 127.0.0.1; pointAppAt stores
 * its address in the app's "SUGGESTIC_PREF_API_URL" setting.
 */
public final class SuggesticServer extends LocalHttpServer {
    private int nextId = 41000;
    /** The glucose readings of each predictor user, by id. */
    public final Map<String, List<JSONObject>> users = new LinkedHashMap<>();

    private SuggesticServer() throws IOException {
        super("suggestic-stand-in");
    }

    public static SuggesticServer start() throws IOException {
        return new SuggesticServer();
    }

    public void pointAppAt(Context context) {
        context.getSharedPreferences("SUGGESTIC_PREFS", Context.MODE_PRIVATE).edit()
                .putString("SUGGESTIC_PREF_API_URL", url() + "/api").commit();
    }

    @Override
    protected Answer answer(String target, Map<String, String> query, Map<String, String> headers) {
        String path = target.replaceFirst("^/api", "");
        String[] parts = path.split("/");
        try {
            if (path.equals("/users") && method.equals("POST")) {
                String id = String.valueOf(nextId++);
                users.put(id, new ArrayList<>());
                return new Answer(200, user(id).toString());
            }
            if (parts.length >= 3 && parts[1].equals("users") && users.containsKey(parts[2])) {
                if (parts.length == 4 && parts[3].equals("readings")) {
                    JSONArray readings = new JSONArray(body);
                    for (int i = 0; i < readings.length(); i++) {
                        if (readings.getJSONObject(i).optDouble("glucose", 0) > 0) {
                            users.get(parts[2]).add(readings.getJSONObject(i));
                        }
                    }
                }
                return new Answer(200, user(parts[2]).toString());
            }
            return new Answer(404, "{\"error\":\"No such predictor user\"}");
        } catch (Exception e) {
            return new Answer(400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private JSONObject user(String id) throws Exception {
        int readings = users.get(id).size();
        return new JSONObject().put("id", id).put("readings", readings).put("status", readings >= 12 ? "READY" : "TRAINING");
    }
}
