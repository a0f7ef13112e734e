package news;

import android.os.Handler;
import android.os.Looper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.billing.tasks.ActionRunner;

/**
 * Checks the news feed in the background. Items published after the last read time count as
 * unread, and those in the "important" category also as unread important. The listener gets
 * onNewsLoaded with the item titles, or onCheckComplete when the feed could not be read.
 */
public final class FeatureFlags {

    /** A check is running; the listener clears it when the check ends. */
    public static boolean checking = false;

    /** The next check reads the feed even when one ran a short time ago. */
    public static boolean forceRefresh = false;

    /** News were loaded since start, so the dashboard refreshes its news badges. */
    public static boolean enabled = false;

    public final long lastReadTime;
    public int unreadCount = 0;
    public int unreadImportantCount = 0;
    public ActionRunner listener;

    public FeatureFlags(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    /**
     * Reads the first feed URL on a background thread and reports on the main thread.
     *
     * @param urls the feed URLs
     */
    public void execute(final String[] urls) {
        checking = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> titles = null;
                try {
                    titles = readFeed(urls[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ArrayList<String> result = titles;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            checking = false;
                        } else if (result == null) {
                            listener.onCheckComplete();
                        } else {
                            enabled = true;
                            listener.onNewsLoaded(result);
                        }
                    }
                });
            }
        }).start();
    }

    private ArrayList<String> readFeed(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (forceRefresh) connection.setUseCaches(false);
        ArrayList<String> titles = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            String title = null, category = null, text = null;
            long published = 0;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    inItem = true;
                    title = category = null;
                    published = 0;
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && inItem) {
                    String name = parser.getName();
                    if ("title".equals(name)) {
                        title = text;
                    } else if ("category".equals(name)) {
                        category = text;
                    } else if ("pubDate".equals(name) && text != null) {
                        Date date = dateFormat.parse(text.trim());
                        published = date != null ? date.getTime() : 0;
                    } else if ("item".equals(name)) {
                        inItem = false;
                        titles.add(title);
                        if (published > lastReadTime) {
                            unreadCount++;
                            if (category != null && category.trim().equalsIgnoreCase("important"))
                                unreadImportantCount++;
                        }
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        forceRefresh = false;
        return titles;
    }
}
