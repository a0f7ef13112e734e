package app.work.foreground;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.events.ConstraintsState;
import app.events.ConstraintsTrackerFactory;
import app.events.FoundResult;
import app.events.ResultListener;
import app.work.executor.TaskExecutor;

import java.util.HashMap;

import kotlinx.coroutines.Job;

/**
 * Watches the constraints of work running in the foreground service and stops such work once a
 * constraint is no longer met.
 */
public final class ForegroundTracker implements ResultListener {
    public final WorkManagerImpl workManager;
    public final ConstraintsTrackerFactory constraintsTracker;
    public final TaskExecutor taskExecutor;
    public final Object lock = new Object();
    public final HashMap<Object, WorkSpec> requests = new HashMap<>();
    public final HashMap<Object, Job> handles = new HashMap<>();

    public ForegroundTracker(WorkManagerImpl workManager, ConstraintsTrackerFactory constraintsTracker, TaskExecutor taskExecutor) {
        this.workManager = workManager;
        this.constraintsTracker = constraintsTracker;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void onResult(WorkSpec request, ConstraintsState constraints) {
        if (constraints instanceof FoundResult) {
            workManager.stopForegroundWork(request.id);
        }
    }
}
