package app.work;

import androidx.work.Logger;
import androidx.work.impl.DefaultRunnableScheduler;

/**
 * What the greedy scheduler reads from the WorkManager setup: the logger and the scheduler that
 * runs delayed starts.
 */
public final class Configuration2 {
    public final Logger logger;
    public final DefaultRunnableScheduler delayScheduler;

    public Configuration2(Logger logger, DefaultRunnableScheduler delayScheduler) {
        this.logger = logger;
        this.delayScheduler = delayScheduler;
    }
}
