package nightscout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Nightscout site (the Nightscout REST API v1), listening on 127.0.0.1. It holds
 * glucose entries and treatments and answers GET /api/v1/status, /api/v1/entries and
 * /api/v1/treatments (with the find[...][$gte]/[$lte] and count filters), each only when the
 * API-SECRET header carries the SHA-1 hex hash of its secret; otherwise 401. The request lines it
 * received are kept in {@link #requests}.
 */
public final class NightscoutServer implements Runnable {

    public final List<String> requests = new ArrayList<>();
    private final List<JSONObject> entries = new ArrayList<>();
    private final List<JSONObject> treatments = new ArrayList<>();
    private final String secretHash;
    private final ServerSocket socket;

    public NightscoutServer(String apiSecret) throws IOException {
        secretHash = sha1(apiSecret);
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "nightscout-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The site's address, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Adds a sensor glucose entry in mg/dL at the given time (epoch milliseconds). */
    public synchronized void addEntry(long date, int sgv) throws Exception {
        entries.add(new JSONObject().put("type", "sgv").put("sgv", sgv).put("date", date));
    }

    /** Adds a treatment, such as {"eventType":"Meal Bolus","created_at":"...","insulin":2}. */
    public synchronized void addTreatment(JSONObject treatment) {
        treatments.add(treatment);
    }

    public void stop() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void handle(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) return;
        Map<String, String> headers = new HashMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        synchronized (this) {
            requests.add(requestLine);
        }
        String target = requestLine.split(" ")[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        String body;
        if (!secretHash.equalsIgnoreCase(headers.getOrDefault("api-secret", ""))) {
            status = 401;
            body = "{\"status\":401,\"message\":\"Unauthorized\"}";
        } else if (path.equals("/api/v1/status") || path.equals("/api/v1/status.json")) {
            body = "{\"status\":\"ok\",\"name\":\"nightscout\",\"apiEnabled\":true,\"serverTime\":\""
                    + System.currentTimeMillis() + "\"}";
        } else if (path.startsWith("/api/v1/entries")) {
            body = find(entries, "date", query).toString();
        } else if (path.startsWith("/api/v1/treatments")) {
            body = find(treatments, "created_at", query).toString();
        } else {
            status = 404;
            body = "{\"status\":404}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /**
     * The records whose field lies within find[field][$gte] and find[field][$lte] (numbers compared
     * as numbers, texts as texts), newest first, at most count of them (10 by default).
     */
    private synchronized JSONArray find(List<JSONObject> records, String field, Map<String, String> query) {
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
