/*
 * Stand-in for the app maker's web site (the news feed, the pages its items link to and the privacy
 * pages), which is not reachable here. It listens on 127.0.0.1 only and serves what it holds:
 * GET /feed/ gives the items as an RSS 2.0 feed, newest first, GET /news/<n> item n's page, and any
 * other path the page put there.
 */
package newsfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small news feed server. Run it with
 * {@code java -cp target/classes newsfeed.NewsFeedServer 8091 "category|title|text" ...}.
 */
public final class NewsFeedServer {

    /** One news item. */
    public static final class Item {
        public final String title;
        public final String category;
        public final long published;
        public final String text;

        Item(String title, String category, long published, String text) {
            this.title = title;
            this.category = category;
            this.published = published;
            this.text = text;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private final Map<String, String> pages = new HashMap<>();
    private final HttpServer server;

    /** Starts listening on 127.0.0.1 at port (0 picks a free one). */
    public NewsFeedServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the server answers at, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an item; it is served from then on. Returns its page's address. */
    public synchronized String addItem(String title, String category, long published, String text) {
        items.add(new Item(title, category, published, text));
        return baseUrl() + "/news/" + (items.size() - 1);
    }

    /** Serves html at path (e.g. "/privacy.html") from then on. */
    public synchronized void putPage(String path, String html) {
        pages.put(path, html);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/html; charset=utf-8";
        String body = null;
        synchronized (this) {
            if (path.equals("/feed") || path.equals("/feed/")) {
                type = "application/rss+xml; charset=utf-8";
                body = feed();
            } else if (path.startsWith("/news/")) {
                try {
                    Item item = items.get(Integer.parseInt(path.substring(6)));
                    body = "<html><head><title>" + escape(item.title) + "</title></head><body><h1>"
                            + escape(item.title) + "</h1><p>" + escape(item.text) + "</p></body></html>";
                } catch (RuntimeException notAnItem) {
                    body = null;
                }
            } else {
                body = pages.get(path);
            }
        }
        byte[] bytes = (body != null ? body : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The items as RSS 2.0, newest first. */
    private String feed() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> Long.compare(items.get(b).published, items.get(a).published));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>News</title><link>")
                .append(baseUrl()).append("/</link>\n");
        for (int i : order) {
            Item item = items.get(i);
            sb.append("<item><title>").append(escape(item.title)).append("</title><link>").append(baseUrl()).append("/news/").append(i)
                    .append("</link><pubDate>").append(dateFormat.format(new Date(item.published))).append("</pubDate><category>")
                    .append(escape(item.category)).append("</category><author>News</author></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        NewsFeedServer server = new NewsFeedServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split("\\|", 3);
            server.addItem(parts.length > 1 ? parts[1] : parts[0], parts.length > 1 ? parts[0] : "news", System.currentTimeMillis(), parts.length > 2 ? parts[2] : "");
        }
        System.out.println("News feed at " + server.baseUrl() + "/feed/");
    }
}
