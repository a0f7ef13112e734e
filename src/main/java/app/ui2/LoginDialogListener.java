package app.ui2;

import android.content.Context;
import android.content.Intent;

import com.garrotix.activities.LoginActivity;

import app.workers.LoaderRunnable;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LoginDialogListener implements DialogCallback, b0.h_2 {
    public final Context context;

    /**
     * Kind 1 keeps the application context so the listener does not hold on to the given one.
     * Every other kind stores the context as passed.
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
    public void a(Z0.l_2 callback) {
        b0.a_2 threadFactory = new b0.a_2("EmojiCompatInitializer");
        // No core threads and at most one worker. The thread exits after 15 seconds idle, so
        // nothing lingers once loading is done.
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
