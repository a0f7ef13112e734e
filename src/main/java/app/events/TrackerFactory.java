package app.events;

import androidx.work.impl.model.WorkSpec;

import app.filter.FilterDispatcher;
import app.filter.LockHolder;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Reports the constraints state of one request to a listener whenever a tracked value changes,
 * until the returned job is cancelled.
 */
public final class TrackerFactory {
    private TrackerFactory() {
    }

    public static Job listen(ConstraintsTrackerFactory factory, WorkSpec request, CoroutineDispatcher dispatcher, ResultListener listener) {
        CompletableJob job = JobKt.Job(null);
        ArrayList<LockHolder> checks = new ArrayList<>();
        for (LockHolder controller : factory.controllers) {
            if (controller.hasConstraint(request)) {
                checks.add(controller);
            }
        }
        if (checks.isEmpty()) {
            report(job, dispatcher, listener, request, ConstraintsMet.INSTANCE);
            return job;
        }
        // The latest state of each check; the request is reported once every check has spoken.
        HashMap<LockHolder, ConstraintsState> states = new HashMap<>();
        ArrayList<FilterDispatcher> dispatchers = new ArrayList<>();
        for (LockHolder check : checks) {
            FilterDispatcher filterDispatcher = new FilterDispatcher(check, value -> {
                ConstraintsState combined = ConstraintsMet.INSTANCE;
                synchronized (states) {
                    states.put(check, (ConstraintsState) value);
                    if (states.size() < checks.size()) {
                        return;
                    }
                    for (LockHolder each : checks) {
                        if (states.get(each) instanceof FoundResult) {
                            combined = states.get(each);
                            break;
                        }
                    }
                }
                report(job, dispatcher, listener, request, combined);
            });
            dispatchers.add(filterDispatcher);
        }
        job.invokeOnCompletion(cause -> {
            for (int i = 0; i < checks.size(); i++) {
                checks.get(i).event.removeListener(dispatchers.get(i));
            }
            return Unit.INSTANCE;
        });
        for (int i = 0; i < checks.size(); i++) {
            checks.get(i).event.addListener(dispatchers.get(i));
        }
        return job;
    }

    private static void report(Job job, CoroutineDispatcher dispatcher, ResultListener listener, WorkSpec request, ConstraintsState state) {
        dispatcher.dispatch(job, () -> {
            if (job.isActive()) {
                listener.onResult(request, state);
            }
        });
    }
}
