/*
 * Makes a Handler usable as an Executor: each runnable is posted to the handler's thread. The kind
 * field chooses whether that handler is the target itself or is held in an ActionDialogHandler.
 */
package support.compat;

import android.os.Handler;

import app.billing.tasks.ActionDialogHandler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {

    public final int kind;
    public final Object target;

    // kind 0: target is a Handler; otherwise target is an ActionDialogHandler holding a Handler
    public HandlerExecutor(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (kind) {
            case 0:
                // A null runnable fails here before anything is posted.
                Objects.requireNonNull(runnable);
                Handler handler = (Handler) target;
                // Handler.post returns false when its looper is quitting. That case is reported as
                // a rejection, as the Executor contract expects.
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                break;
            default:
                // In this branch the result of post is not checked and null is not rejected here.
                ActionDialogHandler dialog = (ActionDialogHandler) target;
                ((Handler) dialog.extra).post(runnable);
        }
    }
}
