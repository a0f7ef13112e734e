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
 * The HTTP side of the web-service stand-ins in stubs/ (Nightscout, Fitbit, Fendaria): a plain
 * HTTP/1.1 server on 127.0.0.1 that reads each request, hands its path, query (with the fields of
 * a form body) and headers to {@link #answer} and writes the JSON answer; a 3xx answer's body is
 * the address it redirects to. The request lines it received are kept in {@link #requests}.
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
    private final ServerSocket socket;

    protected LocalHttpServer(String name) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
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
        synchronized (requests) {
            requests.add(requestLine);
        }
        String target = requestLine.split(" ")[1];
        int q = target.indexOf('?');
        Map<String, String> query = new HashMap<>();
        String fields = q >= 0 ? target.substring(q + 1) : "";
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        if (length > 0) {
            char[] body = new char[length];
            for (int read = 0; read < length; ) read += in.read(body, read, length - read);
            fields += "&" + new String(body);
        }
        if (!fields.isEmpty()) {
            for (String pair : fields.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Answer answer;
        synchronized (this) {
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
}
