package app.filter;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.model.WorkSpec;

import app.events.Event;

/**
 * One constraint check: which requests need it, when a tracked value blocks them and the stop
 * reason reported then. Kinds: 0 charging, 1 battery not low, 2 storage not low, 3 connected,
 * 4 unmetered, 5 not roaming, 6 metered.
 */
public final class LockHolder {
    public final Event event;
    public final int kind;

    public LockHolder(Event event, int kind) {
        this.event = event;
        this.kind = kind;
    }

    public boolean hasConstraint(WorkSpec spec) {
        Constraints constraints = spec.constraints;
        switch (kind) {
            case 0:
                return constraints.requiresCharging();
            case 1:
                return constraints.requiresBatteryNotLow();
            case 2:
                return constraints.requiresStorageNotLow();
            case 3:
                return constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
            case 4:
                return constraints.getRequiredNetworkType() == NetworkType.UNMETERED;
            case 5:
                return constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
            default:
                return constraints.getRequiredNetworkType() == NetworkType.METERED;
        }
    }

    /**
     * True when the tracked value keeps the constraint from being met.
     */
    public boolean matches(Object value) {
        if (kind < 3) {
            return !(Boolean) value;
        }
        NetworkState state = (NetworkState) value;
        switch (kind) {
            case 3:
                return !state.isConnected();
            case 4:
                return !state.isConnected() || state.isMetered();
            case 5:
                return !state.isConnected() || !state.isNotRoaming();
            default:
                return !state.isConnected() || !state.isMetered();
        }
    }

    /**
     * The JobScheduler stop reason for this constraint: battery not low 5, charging 6,
     * connectivity 7, storage not low 9.
     */
    public int getReason() {
        switch (kind) {
            case 0:
                return 6;
            case 1:
                return 5;
            case 2:
                return 9;
            default:
                return 7;
        }
    }
}
