/*
 * A plain BaseDialog with only a positive button, whose onConfirm always returns true; the
 * inflated view is kept as contentView.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public final class InfoDialog extends BaseDialog {
    /**
     * For example, wrapInSub("2", "CO") returns CO<sub><i>2</i></sub>.
     */
    public static String wrapInSub(String subscript, String text) {
        return text + "<sub><i>" + subscript + "</i></sub>";
    }

    public WebView webView;
    public String html;
    public View contentView;
    public View rootView;

    @Override
    public final String getNegativeText() {
        return null;
    }

    public InfoDialog(Context context, int layoutResId, String str) {
        super(context, layoutResId, str);
        this.contentView = this.view;
    }

    @Override
    public final boolean onConfirm() {
        return true;
    }
}
