package app.events;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.constraints.trackers.ConstraintTracker;

import app.dispatch.TaskRunnable;
import app.filter.FilterDispatcher;

import java.util.ArrayList;

/**
 * Follows one WorkManager constraint tracker while any dispatcher listens, keeps its latest value
 * in payload and hands each new value to the dispatchers on the main thread (TaskRunnable kind 3).
 */
public final class Event implements ConstraintListener<Object> {
    public final ConstraintTracker tracker;
    public final ArrayList<FilterDispatcher> listeners = new ArrayList<>();
    public Object payload;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Event(ConstraintTracker tracker) {
        this.tracker = tracker;
    }

    @SuppressWarnings("unchecked")
    public synchronized void addListener(FilterDispatcher listener) {
        listeners.add(listener);
        if (listeners.size() == 1) {
            // The tracker starts and reports its current value to this first listener.
            tracker.addListener(this);
        } else if (payload != null) {
            listener.dispatch(payload);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeListener(FilterDispatcher listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            tracker.removeListener(this);
        }
    }

    @Override
    public synchronized void onConstraintChanged(Object value) {
        payload = value;
        mainHandler.post(new TaskRunnable(3, new ArrayList<>(listeners), this));
    }
}
