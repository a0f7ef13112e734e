package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Runs SDK work off the calling thread: each task gets its own thread with the given name. A task
 * that throws is logged, not rethrown.
 */
public final class TaskRunner {

    private static final TaskRunner INSTANCE = new TaskRunner();

    private TaskRunner() {
    }

    public static TaskRunner getInstance() {
        return INSTANCE;
    }

    /** Starts the task on a new thread named threadName. */
    public void execute(final Context context, final String threadName, final Runnable task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, threadName, "run()", e);
                }
            }
        }, threadName).start();
    }
}
