package com.garrotix.comm.dto.cgm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stored CGM readings, kept in the CGM_PREFS preferences ordered oldest to newest.
 */
public class CGMData {
    static final String PREF_CGM_DATA = "CGM_PREF_DATA";

    public final transient Context context;
    public List<CGMRecord> records;

    public CGMData(Context context) {
        this.context = context;
        String json = context.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getString(PREF_CGM_DATA, null);
        if (json != null) {
            records = new Gson().fromJson(json, new TypeToken<ArrayList<CGMRecord>>() {}.getType());
        }
        if (records == null) {
            records = new ArrayList<>();
        }
    }

    /** The readings, oldest first. */
    public CGMRecord[] getRecords() {
        return records.toArray(new CGMRecord[0]);
    }

    /** Adds one reading without calibration, replacing a reading of the same time. */
    public void addSingleData(long time, float glucose) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).t == time) {
                records.remove(i);
            }
        }
        CGMRecord record = new CGMRecord();
        record.t = time;
        record.v = glucose;
        records.add(record);
        Collections.sort(records, new Comparator<CGMRecord>() {
            @Override
            public int compare(CGMRecord a, CGMRecord b) {
                return Long.compare(a.t, b.t);
            }
        });
    }

    /** Writes the readings back to the preferences. */
    public void save() {
        context.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).edit()
                .putString(PREF_CGM_DATA, new Gson().toJson(records)).apply();
    }
}
