package runnables;

import app.work.runtime.CallbackRegistry;
import app.work.runtime.WorkToken;

/**
 * Stops one run through the processor, in the foreground service's way when stopInForeground is
 * set.
 */
public final class StartWorkRunnable implements Runnable {
    public final CallbackRegistry processor;
    public final WorkToken token;
    public final boolean stopInForeground;
    public final int reason;

    public StartWorkRunnable(CallbackRegistry processor, WorkToken token, boolean stopInForeground, int reason) {
        this.processor = processor;
        this.token = token;
        this.stopInForeground = stopInForeground;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (stopInForeground) {
            processor.processor.stopForegroundWork(token.id.getWorkSpecId());
        } else {
            processor.stopWork(token, reason);
        }
    }
}
