package com.garrotix.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.garrotix.R;
import com.garrotix.StartApp;

import app.ui2.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sensor screen's help row opens its help page, the app's own HTML, in a dialog's web view.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

    @Test
    public void helpRowOpensHelpPage() throws Exception {
        StartApp.prepareDevice();
        CGMActivity screen = Robolectric.buildActivity(CGMActivity.class).setup().get();
        screen.findViewById(R.id.row_help).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.widgetWebView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        String help = new String(AppUtils.readRawResource(screen, 2131820551), "UTF-8");
        assertTrue(html, html.startsWith(help));
        assertTrue(html, html.contains("<h3>CGM settings</h3>"));
    }
}
