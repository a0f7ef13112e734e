package nightscout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localhttp.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Nightscout site (the Nightscout REST API v1), listening on 127.0.0.1. It holds
 * glucose entries and treatments and answers GET /api/v1/status, /api/v1/entries and
 * /api/v1/treatments (with the find[...][$gte]/[$lte] and count filters), each only when the
 * API-SECRET header carries the SHA-1 hex hash of its secret; otherwise 401.
 */
public final class NightscoutServer extends LocalHttpServer {

    private final List<JSONObject> entries = new ArrayList<>();
    private final List<JSONObject> treatments = new ArrayList<>();
    private final String secretHash;

    public NightscoutServer(String apiSecret) throws IOException {
        super("nightscout-stand-in");
        secretHash = sha1(apiSecret);
    }

    /** Adds a sensor glucose entry in mg/dL at the given time (epoch milliseconds). */
    public synchronized void addEntry(long date, int sgv) throws Exception {
        entries.add(new JSONObject().put("type", "sgv").put("sgv", sgv).put("date", date));
    }

    /** Adds a treatment, such as {"eventType":"Meal Bolus","created_at":"...","insulin":2}. */
    public synchronized void addTreatment(JSONObject treatment) {
        treatments.add(treatment);
    }

    @Override
    protected Answer answer(String path, Map<String, String> query, Map<String, String> headers) {
        if (!secretHash.equalsIgnoreCase(headers.getOrDefault("api-secret", ""))) {
            return new Answer(401, "{\"status\":401,\"message\":\"Unauthorized\"}");
        } else if (path.equals("/api/v1/status") || path.equals("/api/v1/status.json")) {
            return new Answer(200, "{\"status\":\"ok\",\"name\":\"nightscout\",\"apiEnabled\":true,\"serverTime\":\""
                    + System.currentTimeMillis() + "\"}");
        } else if (path.startsWith("/api/v1/entries")) {
            return new Answer(200, find(entries, "date", query).toString());
        } else if (path.startsWith("/api/v1/treatments")) {
            return new Answer(200, find(treatments, "created_at", query).toString());
        }
        return new Answer(404, "{\"status\":404}");
    }

    /**
     * The records whose field lies within find[field][$gte] and find[field][$lte] (numbers compared
     * as numbers, texts as texts), newest first, at most count of them (10 by default).
     */
    private static JSONArray find(List<JSONObject> records, String field, Map<String, String> query) {
        String gte = query.get("find[" + field + "][$gte]");
        String lte = query.get("find[" + field + "][$lte]");
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 10;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : records) {
            Object value = record.opt(field);
            if (value == null) continue;
            if (gte != null && compare(value, gte) < 0) continue;
            if (lte != null && compare(value, lte) > 0) continue;
            found.add(record);
        }
        found.sort((a, b) -> compare(b.opt(field), String.valueOf(a.opt(field))));
        JSONArray result = new JSONArray();
        for (int i = 0; i < found.size() && i < count; i++) result.put(found.get(i));
        return result;
    }

    private static int compare(Object value, String bound) {
        if (value instanceof Number) return Double.compare(((Number) value).doubleValue(), Double.parseDouble(bound));
        return value.toString().compareTo(bound);
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
