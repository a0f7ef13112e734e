package app.work;

import app.billing.tasks.ActionRunner;
import app.work.runtime.CallbackRegistry;
import app.work.runtime.WorkToken;

/**
 * Starts one run on the launcher's processor. Kind 3 is the start request, the only kind built.
 */
public final class StopWorkRunnable implements Runnable {
    public final ActionRunner launcher;
    public final int kind;
    public final WorkToken token;
    public final Object runtimeExtras;

    public StopWorkRunnable(ActionRunner launcher, int kind, WorkToken token, Object runtimeExtras) {
        this.launcher = launcher;
        this.kind = kind;
        this.token = token;
        this.runtimeExtras = runtimeExtras;
    }

    @Override
    public void run() {
        ((CallbackRegistry) launcher.arg).startWork(token, runtimeExtras);
    }
}
