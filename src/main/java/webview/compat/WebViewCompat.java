/*
 * Gives access to WebView internals outside the public API. It reads the loaded WebView package
 * through reflection and creates a provider boundary object for a given WebView.
 */
package webview.compat;

import app.prefs.TaggedHolder;
import androidx.webkit.internal.WebViewGlueCommunicator;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public abstract class WebViewCompat {

    public static final int DEFAULT_FLAGS = 0;

    static {
        // Parses two constant URIs when the class loads and discards the results.
        Uri.parse("*");
        Uri.parse("");
    }

    public static PackageInfo getLoadedWebViewPackageInfo() throws ClassNotFoundException, IllegalAccessException, java.lang.NoSuchMethodException, InvocationTargetException {
        // getLoadedPackageInfo is static, so it is invoked with a null receiver. Any reflection
        // failure is passed to the caller as a checked exception.
        return (PackageInfo)
        Class
                .forName("android.webkit.WebViewFactory")
                .getMethod("getLoadedPackageInfo")
                .invoke(null);
    }

    public static TaggedHolder createProvider(WebView web) {
        // The provider comes from the glue factory and is returned inside a TaggedHolder with tag
        // 5.
        WebViewProviderBoundaryInterface iface = WebViewGlueCommunicator.getFactory().createWebView(web);
        TaggedHolder holder = new TaggedHolder(5);
        holder.value = iface;
        return holder;
    }
}
