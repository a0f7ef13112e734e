/*
 * Acts as a dialog callback that opens the login screen on OK, and as an emoji metadata loader
 * that runs the loading work on its own short-lived thread. Both paths use the context chosen in
 * the constructor.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;

import com.garrotix.activities.LoginActivity;

import app.workers.LoaderRunnable;

import androidx.emoji2.text.EmojiCompat;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LoginDialogListener implements DialogCallback, EmojiCompat.MetadataRepoLoader {
    public final Context context;

    /**
     * Kind 1 keeps the application context, so the listener does not hold on to the caller itself;
     * any other kind keeps the given context as is.
     */
    public LoginDialogListener(Context context, int kind) {
        switch (kind) {
            case 1:
                this.context = context.getApplicationContext();
                return;
            default:
                this.context = context;
                return;
        }
    }


    @Override
    public void load(EmojiCompat.MetadataRepoLoaderCallback callback) {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("EmojiCompatInitializer").setPriority(Thread.MIN_PRIORITY).build();
        // Zero core threads and at most one, with core timeout allowed, so the single worker exits
        // after 15 idle seconds; the executor is passed to the runnable along with the callback.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        executor.execute(new LoaderRunnable(this, 6, callback, executor));
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onOK() {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onNeutral() {

    }
}
