package com.garrotix.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.diary.list.EntryAdapter;
import app.listeners.DispatchingCallback;
import app.rss.Article;

import com.garrotix.R;

/**
 * The news screen: the items of the app's news feed, newest first as the feed lists them. Items
 * published since the news were last read are highlighted.
 */
public class RSSActivity extends BaseActivity {

    /** Cleared before a news item opens in the web view, so coming back does not reload. */
    public static boolean refreshNeeded = true;

    public RecyclerView feedView;
    public EntryAdapter feedAdapter;
    public View loadingView;
    /** True while a load runs, so that a second one is not started. */
    public boolean loading = false;

    @Override
    public final String getScreenName() {
        return "RSSActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        feedView = new RecyclerView(this);
        feedView.setLayoutManager(new LinearLayoutManager(this));
        root.addView(feedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(this);
        root.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshNeeded && !loading) loadFeed();
        refreshNeeded = true;
    }

    /** Loads the feed on a background thread; the items, or the empty notice, are shown when done. */
    public final void loadFeed() {
        loading = true;
        loadingView.setVisibility(View.VISIBLE);
        // The news feed, the one the start-up news check reads.
        final String feedUrl = getString(R.string.news_feed_url);
        final long lastRead = PreferenceManager.getDefaultSharedPreferences(this).getLong("PREF_NEWS_LAST_TIME_READ", 0);
        final DispatchingCallback callback = new DispatchingCallback(this, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Article> items = null;
                try {
                    items = readFeed(feedUrl, lastRead);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (items == null || items.isEmpty()) {
                    callback.reloadFeed();
                    return;
                }
                final ArrayList<Article> result = items;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.setFeedItems(result);
                        // Everything is read now: the news badge goes away.
                        PreferenceManager.getDefaultSharedPreferences(RSSActivity.this).edit()
                                .putLong("PREF_NEWS_LAST_TIME_READ", System.currentTimeMillis())
                                .putInt("PREF_NEWS_UNREAD_IMPORTANT_COUNT", 0)
                                .apply();
                    }
                });
            }
        }).start();
    }

    /** Reads the items of an RSS feed; those published after lastRead are highlighted. */
    public static ArrayList<Article> readFeed(String url, long lastRead) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        ArrayList<Article> items = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            Article item = null;
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(parser.getName())) {
                        item = new Article();
                        item.date = new Date(0);
                    } else if (item != null && ("enclosure".equals(parser.getName()) || "media:content".equals(parser.getName()))) {
                        item.path = parser.getAttributeValue(null, "url");
                    }
                    text = null;
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && item != null) {
                    String name = parser.getName();
                    String value = text != null ? text.trim() : "";
                    if ("title".equals(name)) {
                        item.title = value;
                    } else if ("link".equals(name)) {
                        item.url = value;
                    } else if ("pubDate".equals(name)) {
                        item.date = dateFormat.parse(value);
                    } else if ("category".equals(name)) {
                        item.tags.add(value.toLowerCase(Locale.US));
                        if (item.extra == null) item.extra = value;
                    } else if ("dc:creator".equals(name) || "author".equals(name)) {
                        item.meta = value;
                    } else if ("item".equals(name)) {
                        item.highlighted = item.date.getTime() > lastRead;
                        items.add(item);
                        item = null;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        return items;
    }
}
