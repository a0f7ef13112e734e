package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrotix.R;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start screen's terms and privacy button opens the terms page in the in-app web view.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsPageTest {

    @Test
    public void termsButtonOpensTermsPage() throws Exception {
        StartApp.prepareDevice();
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        start.findViewById(R.id.btnStartupSetupApp).performClick();
        Intent page = shadowOf(start).getNextStartedActivity();
        String url = page.getStringExtra("CONTENT_URL");
        assertTrue(url, url.endsWith("/terms-and-privacy"));
        WebViewFullScreenActivity web = Robolectric.buildActivity(WebViewFullScreenActivity.class, page).setup().get();
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
    }
}
