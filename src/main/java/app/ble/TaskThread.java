package app.ble;

import app.task.queue.LockHolder;

/**
 * Kind 2 drains the LockHolder queue. Kind 3 runs the target at thread priority 10. Other kinds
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
                            LockHolder next;
                            // The sentinel is checked and cleared under the class lock. fire runs
                            // after the lock is released.
                            synchronized(LockHolder.class){
                                next = LockHolder.awaitNext();
                                if (next == null) {
                                    // A null entry goes back to waiting.
                                    continue;
                                }

                                if (next == LockHolder.sentinel) {
                                    LockHolder.sentinel = null;
                                    return;
                                }
                            }

                            next.fire();
                        } while(true);
                    } catch (InterruptedException e) {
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
}
