/*
 * Statistics screen that hosts a WebView. onCreate sets the title and layout, marks the home
 * button as shown, and keeps the WebView in a field. Each onResume sets the root layout before
 * calling super, then starts a progress task. That task shows a checking message and an error
 * message and reports through a DispatchingCallback with code 27.
 */
package com.garrotix.activities;

import com.garrotix.activities.BaseActivity;
import app.listeners.DispatchingCallback;
import app.ui2.UiHelper;

import android.os.Bundle;
import android.webkit.WebView;

import com.garrotix.R;

public class StatisticsActivity extends BaseActivity {

    public WebView webView;

    @Override
    public final String getScreenName() {
        return "StatisticsActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.title_statistics_new));

        setContentLayout(R.layout.activity_statistics);
        showHomeButton = true;

        webView = findViewById(R.id.tridWebView);
    }

    @Override
    public final void onResume() {
        // Called before super.onResume on every resume, keeping that order.
        setRootLayout(R.id.statistics_layout);

        super.onResume();

        final String status = getString(R.string.msg_checking);
        final String error = getString(R.string.desc_checking_error);

        UiHelper.showProgressTask(this, new DispatchingCallback(this, 27), status, error);
    }
}
