package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.fragments.NewsBadgeButton;

import com.squareup.picasso.PicassoProvider;

import newsfeed.NewsFeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The news: the news button opens the news screen, which lists the feed's items, and an item opens
 * its page; with the feed unreachable the screen says so.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSActivityTest {

    @Test
    public void newsButtonListsFeedItemsAndItemOpensItsPage() throws Exception {
        StartApp.prepareDevice();
        // Picasso's provider, which the merged manifest of a real build starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        NewsFeedServer server = new NewsFeedServer(8091);
        try {
            long now = System.currentTimeMillis();
            server.addItem("Older news", "news", now - 3 * 86400000L, "Older text");
            String latestPage = server.addItem("Latest news", "important", now - 60000L, "Latest text");

            Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
            new NewsBadgeButton(dashboard).performClick();
            Intent news = shadowOf(dashboard).getNextStartedActivity();
            RSSActivity screen = Robolectric.buildActivity(RSSActivity.class, news).setup().get();
            waitFor(() -> screen.feedAdapter != null);

            assertEquals(2, screen.feedView.getChildCount());
            assertEquals("Latest news", ((TextView) screen.feedView.getChildAt(0).findViewById(R.id.name_text)).getText().toString());
            assertEquals("Older news", ((TextView) screen.feedView.getChildAt(1).findViewById(R.id.name_text)).getText().toString());

            screen.feedView.getChildAt(0).performClick();
            Intent page = shadowOf(screen).getNextStartedActivity();
            WebViewFullScreenActivity web = Robolectric.buildActivity(WebViewFullScreenActivity.class, page).setup().get();
            assertEquals(latestPage, shadowOf(web.webView).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableFeedShowsMessage() throws Exception {
        StartApp.prepareDevice();
        RSSActivity.refreshNeeded = true;
        RSSActivity screen = Robolectric.buildActivity(RSSActivity.class).setup().get();
        waitFor(() -> !screen.loading);
        assertEquals(screen.getString(R.string.rss_timeline_empty), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
