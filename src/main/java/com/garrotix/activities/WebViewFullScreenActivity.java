/*
 * Full-screen web page viewer. onCreate takes CONTENT_URL from the intent extras, or CONTENT_PATH
 * when no URL is given. It configures the WebView with zoom without on-screen controls,
 * JavaScript, DOM storage, wide viewport and a progress client, then loads either the URL or the
 * file path. The back key first steps back through the WebView's history and finishes the activity
 * only when there is no earlier page.
 */
package com.garrotix.activities;

import com.garrotix.activities.BaseActivity;
import app.ui.ClickHandler;
import ui.ProgressWebViewClient;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.garrotix.R;

public class WebViewFullScreenActivity extends BaseActivity {

    public WebView webView;

    @Override
    public final String getScreenName() {
        return "WebViewActivity";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strUrl = null;
        String strPath = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strUrl = extras.getString("CONTENT_URL");
            // CONTENT_PATH is read only when no URL is given, and it defaults to an empty string.
            if ( strUrl == null )
            {
                strPath = extras.getString("CONTENT_PATH", "");
            }
        }

        setContentView(R.layout.activity_webview);

        View titleLayout = this.findViewById(R.id.webViewTitle);
        titleLayout.setVisibility(View.VISIBLE);

        TextView closeButton = this.findViewById(R.id.webViewCloseButton);
        // Code 20 selects the close action of the shared click handler.
        closeButton.setOnClickListener(new ClickHandler(this, 20));

        ContentLoadingProgressBar loadingIndicator = findViewById(R.id.loading_indicator);

        webView = (WebView) findViewById(R.id.webview);
        // Scale 1 together with wide viewport and overview mode starts the page zoomed out to fit
        // the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); // Hides zoom controls on WebView
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A fixed mobile browser user agent is sent in place of the WebView's default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // The progress client drives the loading indicator and is given the value 3.
        webView.setWebViewClient( new ProgressWebViewClient(loadingIndicator, 3));

        if (strUrl != null) {
            webView.loadUrl(strUrl);
        } else {
            webView.loadUrl("file://" + strPath);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are handled here. Back is consumed by returning true, and other
        // keys fall through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
