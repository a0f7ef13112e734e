package com.lorvivel.wtf;

import android.content.Context;

import com.garrotix.R;
import com.lorvivel.sdk.object.EventDefinition;

import java.util.ArrayList;

/**
 * The events the SDK's simulation screen offers, numbered from 1 in this order, each with the
 * string resource of its display name.
 */
public final class SimulationEvents {

    private static final String[] NAMES = {"userIsAboutToGoToSleep", "userWokeUp", "userLeftHome",
            "userStartedDriving", "userArrivedHome", "userArrivedToWork", "userArrivedBase"};

    private static final int[] DISPLAY_NAMES = {R.string.lorvivel_sdk_event_going_to_sleep,
            R.string.lorvivel_sdk_event_woke_up, R.string.lorvivel_sdk_event_left_home,
            R.string.lorvivel_sdk_event_started_driving, R.string.lorvivel_sdk_event_arrived_home,
            R.string.lorvivel_sdk_event_arrived_to_work, R.string.lorvivel_sdk_event_arrived_base};

    private static String[] names;

    private SimulationEvents() {
    }

    /** Sets up the table of events, once. */
    public static synchronized void prepare() {
        if (names == null) {
            names = NAMES.clone();
        }
    }

    /** A new list of the events, with their display names in the context's language. */
    public static synchronized ArrayList<EventDefinition> getEvents(Context context) {
        ArrayList<EventDefinition> events = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            events.add(new EventDefinition(i + 1, names[i], context.getString(DISPLAY_NAMES[i])));
        }
        return events;
    }
}
