package fonts;

import androidx.core.content.res.ResourcesCompat.FontCallback;

import app.prefs.PrefsHelper;

/**
 * Tells the font callback held by callback that loading failed with status. Without a callback
 * the failure is dropped.
 */
public final class FontCallbackRunnable implements Runnable {
    public final int status;
    public final int kind;
    public final PrefsHelper callback;

    public FontCallbackRunnable(int status, int kind, PrefsHelper callback) {
        this.status = status;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        FontCallback fontCallback = (FontCallback) callback.value;
        if (fontCallback != null) {
            fontCallback.onFontRetrievalFailed(status);
        }
    }
}
