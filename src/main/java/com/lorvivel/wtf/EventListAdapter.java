package com.lorvivel.wtf;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorvivel.sdk.object.EventDefinition;

import java.util.ArrayList;

/**
 * Shows the events of the simulation screen by their display names. It keeps the list it is
 * given, so sorting that list reorders the rows.
 */
public class EventListAdapter extends ArrayAdapter<EventDefinition> {

    public EventListAdapter(Context context, ArrayList<EventDefinition> events) {
        super(context, android.R.layout.simple_list_item_1, events);
    }
}
