/*
 * Runs a subclass's execute() with the current thread temporarily renamed to a name formatted once
 * at construction.
 */
package app.thread;

import java.util.Locale;

public abstract class NamedRunnable implements Runnable {

    public final String threadName;

    public NamedRunnable(String format, Object... args) {
        byte[] bytes = okhttp3.internal.Util.EMPTY_BYTE_ARRAY;
        // Locale.US keeps numbers in the name formatted the same whatever the device locale.
        this.threadName = String.format(Locale.US, format, args);
    }

    public abstract void execute();

    @Override
    public final void run() {
        String name = Thread.currentThread().getName();
        Thread.currentThread().setName(this.threadName);
        try {
            execute();
        } finally {
            // Restoring in finally keeps a reused thread from carrying this name after execute
            // throws.
            Thread.currentThread().setName(name);
        }
    }
}
