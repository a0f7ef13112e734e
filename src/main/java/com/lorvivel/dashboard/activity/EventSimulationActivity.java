/*
 * Shows a list of event definitions sorted by name; tapping a row turns that definition into a
 * SimulatedEvent and passes it to the EventManager. onCreate prepares SimulationEvents, fetches
 * the list, builds the adapter, and then sorts the list in place before attaching it. The click
 * handler reads from that same sorted list by row position, so rows and clicks refer to the same
 * order.
 */
package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvivel.sdk.object.EventDefinition;
import com.garrotix.R;
import com.lorvivel.wtf.EventListAdapter;
import com.lorvivel.wtf.EventManager;
import com.lorvivel.wtf.SimulatedEvent;
import com.lorvivel.wtf.SimulationEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EventSimulationActivity
        extends Activity {

    public ListView listView;
    public EventListAdapter adapter;
    public ArrayList<EventDefinition> events;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_activity_event_simulation);

        listView = (ListView) findViewById(R.id.events_list);

        SimulationEvents.prepare();
        events = SimulationEvents.getEvents(this);
        adapter = new EventListAdapter(this, events);

        // The sort runs before setAdapter, and the click handler indexes this same list, so a
        // tapped position maps to the definition shown in that row.
        Collections.sort(events, nameComparator);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventDefinition event = events.get(position);

                // prepare SimulatedEvent
                SimulatedEvent simEvent = new SimulatedEvent();
                simEvent.code = event.mCode;
                simEvent.name = event.mName;
                // Milliseconds are cut to whole seconds by integer division; for example, 12345678
                // ms becomes 12345.
                simEvent.timestamp = System.currentTimeMillis() / 1000;

                // send SimulatedEvent
                new StringBuilder("Simulation event : ").append(event.mDisplayName);
                EventManager.getInstance(EventSimulationActivity.this).sendEvent(simEvent, true);
            }
        });
    }

    /**
     * Definitions that are null or have an empty name sort after named ones, and two unnamed ones
     * compare equal. Named ones use String.compareTo, which is case-sensitive, so "Zeta" comes
     * before "alpha".
     */
    public Comparator<EventDefinition> nameComparator = new Comparator<EventDefinition>() {

        @Override
        public int compare(EventDefinition firstEventDefinition, EventDefinition secondEventDefinition) {

            if (firstEventDefinition == null || TextUtils.isEmpty(firstEventDefinition.mName))
                return (secondEventDefinition == null || TextUtils.isEmpty(secondEventDefinition.mName)) ? 0 : 1;

            if (secondEventDefinition == null || TextUtils.isEmpty(secondEventDefinition.mName))
                return -1;

            return firstEventDefinition.mName.compareTo(secondEventDefinition.mName);
        }
    };
}
