package app.ble;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import okio.AsyncTimeout;

/**
 * Kind 2 drains okio's AsyncTimeout queue (its package-private members through reflection). Kind 3 runs the target at thread priority 10. Other kinds
 * just run the target, and the delay constructor wraps it in a DelayedTask.
 */
public final class TaskThread extends Thread {
    public final int kind;

    public TaskThread(Runnable target, int kind) {
        super(target);
        this.kind = kind;
    }

    public TaskThread(Runnable target, long delayMillis) {
        super(new DelayedTask(target, delayMillis));
        this.kind = 1;
    }

    public TaskThread(String name) {
        super(name);
        this.kind = 2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                // Handles queued entries until the sentinel entry comes back.
                while(true) {
                    // An interrupt does not end this loop. Only the sentinel does.
                    try {
                        do {
                            AsyncTimeout next;
                            // The sentinel is checked and cleared under the class lock. timedOut runs
                            // after the lock is released.
                            synchronized(AsyncTimeout.class){
                                next = (AsyncTimeout) okio("awaitTimeout", null);
                                if (next == null) {
                                    // A null entry goes back to waiting.
                                    continue;
                                }

                                Field head = AsyncTimeout.class.getDeclaredField("head");
                                head.setAccessible(true);
                                if (next == head.get(null)) {
                                    head.set(null, null);
                                    return;
                                }
                            }

                            okio("timedOut", next);
                        } while(true);
                    } catch (InterruptedException e) {
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            case 3:
                android.os.Process.setThreadPriority(10);
                super.run();
                break;
            default:
                super.run();
        }

    }

    /**
     * Calls okio's non-public AsyncTimeout method with no arguments, passing on an interrupt.
     */
    private static Object okio(String name, AsyncTimeout target) throws InterruptedException, ReflectiveOperationException {
        Method method = AsyncTimeout.class.getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            return method.invoke(target);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof InterruptedException) {
                throw (InterruptedException) e.getCause();
            }
            throw e;
        }
    }
}
