/*
 * Web view client that prints the page when it finishes loading, on A4 paper without margins,
 * turned to landscape when asked.
 */
package app.ui2;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PrintingWebViewClient extends WebViewClient {

    public final Context context;
    public final WebView webView;
    public final String documentName;
    public final boolean landscape;

    public PrintingWebViewClient(Context context, WebView webView, String documentName, boolean landscape) {
        this.context = context;
        this.webView = webView;
        this.documentName = documentName;
        this.landscape = landscape;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // onPageFinished starts a new print job on each call, so each finished page load prints.
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // From API 21 the adapter carries documentName; older versions use the unnamed adapter.
        PrintDocumentAdapter adapter = AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                ? webView.createPrintDocumentAdapter(documentName)
                : webView.createPrintDocumentAdapter();
        String jobName = context.getString(2131886311) + " Report";
        printManager.print(jobName, adapter, new PrintAttributes.Builder()
                .setMediaSize(landscape ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load each URL itself rather than handing it to another
        // app.
        return false;
    }
}
