package app.events;

import androidx.work.impl.constraints.trackers.Trackers;

import app.filter.LockHolder;

import java.util.ArrayList;

/**
 * The constraint checks of WorkManager's trackers: charging, battery, storage and the four
 * network kinds.
 */
public final class ConstraintsTrackerFactory {
    public final ArrayList<LockHolder> controllers = new ArrayList<>();

    public ConstraintsTrackerFactory(Trackers trackers) {
        controllers.add(new LockHolder(new Event(trackers.getBatteryChargingTracker()), 0));
        controllers.add(new LockHolder(new Event(trackers.getBatteryNotLowTracker()), 1));
        controllers.add(new LockHolder(new Event(trackers.getStorageNotLowTracker()), 2));
        Event network = new Event(trackers.getNetworkStateTracker());
        for (int kind = 3; kind <= 6; kind++) {
            controllers.add(new LockHolder(network, kind));
        }
    }
}
