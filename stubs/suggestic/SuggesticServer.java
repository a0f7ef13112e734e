/*
 * Stand-in for Suggestic's glucose predictor service, which can't be had here. A small HTTP
 * server on 127.0.0.1 that creates predictor users (POST /api/users), takes their readings
 * (POST /api/users/{id}/readings, a JSON array of {time, glucose, carbs}) and reports each one's
 * status (GET /api/users/{id}): TRAINING until it holds a day's worth of glucose readings (12),
 * READY from then on; an unknown id answers 404. Every request is kept in received.
 */
package suggestic;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The predictor service stand-in. start() listens on a free port of 127.0.0.1; pointAppAt stores
 * its address in the app's "SUGGESTIC_PREF_API_URL" setting.
 */
public final class SuggesticServer {
    private final HttpServer http;
    private int nextId = 41000;
    /** The glucose readings of each predictor user, by id. */
    public final Map<String, List<JSONObject>> users = new LinkedHashMap<>();
    /** Every request: method and path. */
    public final List<String> received = new ArrayList<>();

    private SuggesticServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public static SuggesticServer start() throws IOException {
        SuggesticServer server = new SuggesticServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public void pointAppAt(Context context) {
        context.getSharedPreferences("SUGGESTIC_PREFS", Context.MODE_PRIVATE).edit()
                .putString("SUGGESTIC_PREF_API_URL", "http://127.0.0.1:" + http.getAddress().getPort() + "/api").commit();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api", "");
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        synchronized (this) {
            received.add(exchange.getRequestMethod() + " " + path);
            String[] parts = path.split("/");
            try {
                if (path.equals("/users") && exchange.getRequestMethod().equals("POST")) {
                    String id = String.valueOf(nextId++);
                    users.put(id, new ArrayList<>());
                    answer = user(id).toString();
                } else if (parts.length >= 3 && parts[1].equals("users") && users.containsKey(parts[2])) {
                    if (parts.length == 4 && parts[3].equals("readings")) {
                        JSONArray readings = new JSONArray(text);
                        for (int i = 0; i < readings.length(); i++) {
                            if (readings.getJSONObject(i).optDouble("glucose", 0) > 0) {
                                users.get(parts[2]).add(readings.getJSONObject(i));
                            }
                        }
                    }
                    answer = user(parts[2]).toString();
                } else {
                    status = 404;
                    answer = "{\"error\":\"No such predictor user\"}";
                }
            } catch (Exception e) {
                status = 400;
                answer = "{\"error\":\"" + e.getMessage() + "\"}";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject user(String id) throws Exception {
        int readings = users.get(id).size();
        return new JSONObject().put("id", id).put("readings", readings).put("status", readings >= 12 ? "READY" : "TRAINING");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
