package mainthread;

import android.os.Handler;

import app.billing.tasks.ActionDialogHandler;

import java.util.concurrent.Executor;

/**
 * Runs commands on the main thread through the main-looper Handler of its task executor (kind 1).
 */
public final class MainThreadExecutor implements Executor {
    public final ActionDialogHandler owner;
    public final int kind;

    public MainThreadExecutor(ActionDialogHandler owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        ((Handler) owner.extra).post(command);
    }
}
