package com.garrotix.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrotix.R;

import app.billing.tasks.SystemIdDao;
import app.database.FatSecretFoodProvider;
import app.ui.ActivityHolder;
import app.ui2.UiHelper;

/**
 * Links the FatSecret account: the FatSecret page asks the user to allow access and shows a
 * verifier code, which is typed in below it and exchanged for the access token.
 */
public class FatSecretAuthenticationActivity extends BaseActivity {
    /** The OAuth request token and its secret, exchanged for an access token once verified. */
    public String requestToken;
    public String requestTokenSecret;

    public WebView webView;
    public EditText verifierField;

    @Override
    public final String getScreenName() {
        return "FatSecretAuthenticationActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestToken = getIntent().getStringExtra("EXTRA_FATSECRET_TOKEN");
        requestTokenSecret = getIntent().getStringExtra("EXTRA_FATSECRET_SECRET");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        verifierField = new EditText(this);
        root.addView(verifierField);
        Button okButton = new Button(this);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify(verifierField.getText().toString().trim());
            }
        });
        root.addView(okButton);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        webView.loadUrl(FatSecretFoodProvider.host("https://www.fatsecret.com") + "/oauth/authorize?oauth_token=" + requestToken);
    }

    /** Exchanges the request token and the verifier for the access token; the screen then closes. */
    public final void verify(String verifier) {
        SystemIdDao task = new SystemIdDao();
        task.setValue1(new FatSecretFoodProvider(this));
        task.setValue2(verifier);
        task.setValue3(this);
        task.setValue4(new ActivityHolder(this));
        UiHelper.showProgressTask(this, task, "FatSecret", getString(R.string.message_loading));
    }
}
