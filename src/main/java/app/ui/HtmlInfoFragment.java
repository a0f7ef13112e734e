/*
 * Shows HTML in a WebView inside a BaseDialog. bindViews looks up the panel and WebView in the
 * inflated view, and loadContent then fills the page, so bindViews must run first. Theme colours
 * are appended to the HTML, and the font scale preference is applied to the panel.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import androidx.core.content.ContextCompat;

import com.garrotix.R;

import java.io.UnsupportedEncodingException;

public final class HtmlInfoFragment extends BaseDialog {
    public int rawResourceId;
    public String htmlContent;
    public View container;
    public WebView webView;

    public HtmlInfoFragment(Context context, int rawResourceId, String title) {
        super(context, rawResourceId, title);
    }

    @Override
    public String getNegativeText() {
        return null;
    }

    @Override
    public boolean onConfirm() {
        return true;
    }

    public void bindViews() {
        this.container = this.view.findViewById(R.id.previewPanel);
        this.webView = (WebView)this.view.findViewById(R.id.widgetWebView);
        // A transparent background lets the dialog's own background show behind the page.
        this.webView.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
    }

    public void loadContent() {
        Context context = this.context;
        String content = "";
        // With rawResourceId zero the resource is skipped and htmlContent must already hold the
        // page; otherwise the decoded resource replaces htmlContent.
        if(this.rawResourceId != 0) {
            // If the decoding fails, content stays empty and that empty page is stored.
            try {
                content = new String(AppUtils.readRawResource(context, this.rawResourceId), "UTF-8");
            }
            catch(UnsupportedEncodingException ignored) {
            }

            this.htmlContent = content;
        }

        // new StringBuilder(null) throws NullPointerException, so htmlContent must be non-null by
        // this point.
        StringBuilder sb = new StringBuilder(this.htmlContent);
        UiHelper.appendThemeColors(context, sb);
        // The HTML is passed as a string with an explicit UTF-8 encoding, plus a placeholder base
        // URL and no history URL.
        this.webView.loadDataWithBaseURL("ignored://ignored", sb.toString(), "text/html", "UTF-8", null);
        UiHelper.applyTextScale(this.container, PreferenceHelper.getFontScale());
    }
}
