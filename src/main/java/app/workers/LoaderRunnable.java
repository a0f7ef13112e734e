package app.workers;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import app.ui2.LoginDialogListener;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Background work handed to an executor. Kind 6 loads the default EmojiCompat font for a
 * LoginDialogListener (its loader role) on the executor, then shuts the executor down. The
 * library keeps the loaded metadata to itself, so the metadata goes to EmojiCompat's own
 * instance and the callback hears only of a failure.
 */
public final class LoaderRunnable implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object callback;
    public final Object executor;

    public LoaderRunnable(Object owner, int kind, Object callback, Object executor) {
        this.owner = owner;
        this.kind = kind;
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                final EmojiCompat.MetadataRepoLoaderCallback loaderCallback = (EmojiCompat.MetadataRepoLoaderCallback) callback;
                final ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
                try {
                    Context context = ((LoginDialogListener) owner).context;
                    FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    if (EmojiCompat.isConfigured()) {
                        throw new IllegalStateException("EmojiCompat is already configured.");
                    }
                    config.setLoadingExecutor(pool);
                    config.registerInitCallback(new EmojiCompat.InitCallback() {
                        @Override
                        public void onInitialized() {
                            pool.shutdown();
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            loaderCallback.onFailed(throwable);
                            pool.shutdown();
                        }
                    });
                    EmojiCompat.init(config);
                } catch (Throwable t) {
                    loaderCallback.onFailed(t);
                    pool.shutdown();
                }
                return;
            }
            default:
                return;
        }
    }
}
