package localhttp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP side of the web-service stand-ins in stubs/ (Nightscout, Fitbit, Fendaria, FatSecret,
 * USDA, BEDCA): a plain HTTP/1.1 server on 127.0.0.1 that reads each request, hands its path, query
 * (a form body's fields included) and headers to {@link #answer}, the body in {@link #body}, its
 * method in {@link #method}, and writes the answer; a 3xx answer's body is the address it redirects to. The request lines it
 * received are kept in {@link #requests}.
 */
public abstract class LocalHttpServer implements Runnable {

    /** A status code and its JSON body. */
    public static final class Answer {
        public final int status;
        public final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public final List<String> requests = new ArrayList<>();
    /** The body of the request being answered, "" when it has none. */
    protected String body = "";
    /** The method of the request being answered, e.g. GET or POST. */
    protected String method = "";
    private final ServerSocket socket;

    protected LocalHttpServer(String name) throws IOException {
        this(name, 0);
    }

    /** Listens on the given port, 0 for a free one. */
    protected LocalHttpServer(String name, int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** The server's address, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** Answers one request; headers are keyed in lower case, query values decoded. */
    protected abstract Answer answer(String path, Map<String, String> query, Map<String, String> headers) throws Exception;

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client);
            } catch (Exception e) {
                // closed, or the client went away
            }
        }
    }

    private void handle(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) return;
        Map<String, String> headers = new HashMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        StringBuilder text = new StringBuilder();
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        for (int bytes = 0, c; bytes < length && (c = in.read()) >= 0; ) {
            text.append((char) c);
            bytes += c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate((char) c) ? 2 : 3;
        }
        synchronized (requests) {
            requests.add(requestLine);
        }
        String target = requestLine.split(" ")[1];
        int q = target.indexOf('?');
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            putPairs(target.substring(q + 1), query);
        }
        if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            putPairs(text.toString(), query);
        }
        Answer answer;
        synchronized (this) {
            body = text.toString();
            method = requestLine.split(" ")[0];
            answer = answer(q < 0 ? target : target.substring(0, q), query, headers);
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        String location = answer.status / 100 == 3 ? "Location: " + answer.body + "\r\n" : "";
        out.write(("HTTP/1.1 " + answer.status + (answer.status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\n"
                + location + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static void putPairs(String pairs, Map<String, String> into) throws Exception {
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
