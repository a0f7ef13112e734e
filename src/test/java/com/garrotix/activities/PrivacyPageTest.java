package com.garrotix.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.garrotix.R;
import com.garrotix.StartApp;

import app.insulin.PreferenceHelper;
import newsfeed.NewsFeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new profile starts with the privacy policy, fetched from the maker's site and shown in the
 * dialog's web view.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPageTest {

    @Test
    public void newProfileShowsPrivacyPage() throws Exception {
        StartApp.prepareDevice();
        NewsFeedServer site = new NewsFeedServer(8091);
        try {
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            site.putPage("/app-privacy-" + PreferenceHelper.getLanguage2().toLowerCase() + ".html", "<p>We keep your diary private.</p>");
            profile.profileButton.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView page = dialog.findViewById(R.id.privacy_content);
            RSSActivityTest.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
            String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("We keep your diary private."));
        } finally {
            site.stop();
        }
    }
}
