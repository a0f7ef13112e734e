package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the privacy policy dialog. Links open inside the dialog's web view.
 */
public final class PrivacyWebViewClient extends WebViewClient {
    public final PrivacyPolicyDialog dialog;
    public final int kind;

    public PrivacyWebViewClient(PrivacyPolicyDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
