/*
 * Privacy-policy consent dialog. Its create factory wires the views, loads the policy page when
 * online and reports the user's choice through an OkCancelListener. Offline, it shows an offline
 * view and hides the web content. Online, it fills the {lang} placeholder in the URL, configures
 * the WebView and starts a background thread to fetch the page. Agreeing clears cancelOnDismiss
 * before onOK, so the dismiss listener installed after show reports onCancel only for other ways
 * of closing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import app.compat.ActionRunnable2;
import app.insulin.PreferenceHelper;

import com.garrotix.R;

public final class PrivacyPolicyDialog extends BaseDialog {

    public View headerView;
    public View offlineView;
    public View contentView;
    public WebView webView;

    /**
     * True from create until onConfirm; DismissCancelListener reads it to decide whether a
     * dismissal counts as a cancel.
     */
    public boolean cancelOnDismiss;

    public OkCancelListener callback;

    public static PrivacyPolicyDialog create(Context context, String title, OkCancelListener listener) {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(context, R.layout.dialog_privacy, title);
        dialog.cancelOnDismiss = true;
        dialog.callback = listener;

        dialog.headerView = dialog.view.findViewById(R.id.privacy_header);
        dialog.webView = (WebView) dialog.view.findViewById(R.id.privacy_content);
        dialog.offlineView = dialog.view.findViewById(R.id.offline_view);
        dialog.contentView = dialog.view.findViewById(R.id.privacy_content_view);

        if (!PreferenceHelper.isNetworkConnected(context)) {
            dialog.offlineView.setVisibility(View.VISIBLE);
            dialog.contentView.setVisibility(View.GONE);
            dialog.webView.setVisibility(View.INVISIBLE);
        }
        else {
            String url = context.getString(R.string.privacy_page_url);
            // A language of "DE", for example, turns {lang} into de.
            url = url.replace("{lang}", PreferenceHelper.getLanguage2().toLowerCase());

            // Scale 1, overview mode and a wide viewport start the page zoomed out to fit the
            // screen; pinch zoom stays on while the on-screen zoom buttons are hidden.
            dialog.webView.setInitialScale(1);
            dialog.webView.getSettings().setBuiltInZoomControls(true);
            dialog.webView.getSettings().setDisplayZoomControls(false);
            dialog.webView.getSettings().setJavaScriptEnabled(true);
            dialog.webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            dialog.webView.getSettings().setLoadWithOverviewMode(true);
            dialog.webView.getSettings().setUseWideViewPort(true);
            dialog.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            dialog.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            dialog.webView.setScrollbarFadingEnabled(false);
            dialog.webView.setWebViewClient(new PrivacyWebViewClient(dialog, 0));

            // The page load runs off the UI thread; ActionRunnable2 receives the dialog and the
            // URL.
            Thread thread = new Thread(new ActionRunnable2(dialog, 10, url, false));
            thread.start();
        }

        dialog.show(true, false);

        // listen for cancellation
        dialog.dialog.setOnDismissListener(new DismissCancelListener(dialog, listener));

        return dialog;
    }

    public PrivacyPolicyDialog(Context context, int layoutId, String title) {
        super(context, layoutId, title);
    }

    @Override
    public final boolean onConfirm() {
        // Cleared first so that the dismissal after confirming is not also reported as a cancel.
        this.cancelOnDismiss = false;
        this.callback.onOK();
        return true;
    }

    @Override
    public final String getNeutralText() {
        return context.getString(R.string.privacy_exit);
    }

    @Override
    public final String getNegativeText() {
        return null;
    }

    @Override
    public final String getPositiveText() {
        // Connectivity is checked again at this point, so the agree text is offered only while
        // online and is null otherwise.
        return PreferenceHelper.isNetworkConnected(context) ? context.getString(R.string.privacy_agree) : null;
    }

    @Override
    public final void dismissDialog(AlertDialog dialog) {
        // Exit path: dismisses, then calls onCancel directly, whatever the value of
        // cancelOnDismiss.
        dialog.dismiss();
        this.callback.onCancel();
    }
}
