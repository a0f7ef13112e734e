package app.coroutines.internal;

import app.compat.ActionRunnable2;

import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Runs blocks on another dispatcher with at most parallelism of them at once; each worker
 * (ActionRunnable2 kind 14) drains the queue.
 */
public final class BoundedDispatcher extends CoroutineDispatcher {
    public final CoroutineDispatcher dispatcher;
    public final int parallelism;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private int runningWorkers;

    public BoundedDispatcher(CoroutineDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        queue.add(block);
        synchronized (queue) {
            if (runningWorkers >= parallelism) {
                return;
            }
            runningWorkers++;
        }
        Runnable task = nextTask();
        if (task != null) {
            dispatcher.dispatch(this, new ActionRunnable2(14, task, this));
        }
    }

    /**
     * Takes the next queued block; when none is left the calling worker stops and null is returned.
     */
    public Runnable nextTask() {
        while (true) {
            Runnable task = queue.poll();
            if (task != null) {
                return task;
            }
            synchronized (queue) {
                runningWorkers--;
                if (queue.isEmpty() || runningWorkers >= parallelism) {
                    return null;
                }
                runningWorkers++;
            }
        }
    }
}
