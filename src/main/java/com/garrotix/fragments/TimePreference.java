package com.garrotix.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.insulin.PreferenceHelper;

/**
 * A {@link DialogPreference} that holds a time value.
 */

public class TimePreference extends DialogPreference {
    /**
     * Both this calendar and the formatter use UTC, so the stored millis show as a time of day
     * with no device offset. For example, 3600000 ms shows as one o'clock.
     */
    public final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final CharSequence getSummary() {
        if (calendar == null) return super.getSummary();

        long time = calendar.getTimeInMillis();
        // A value of 0 counts as unset and falls back to the default summary, so midnight UTC
        // shows that default too.
        if (time == 0) return super.getSummary();

        DateFormat format = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(getContext()));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * With no default, the persisted long is used, and the current time when nothing is stored.
     * Otherwise the persisted long is used, and the default parsed as millis when nothing is stored.
     */
    @Override
    public final void onSetInitialValue(Object defaultValue) {
        // Initialization based on defaultValue
        if (defaultValue == null)
            calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
        else
            calendar.setTimeInMillis(getPersistedLong(Long.parseLong((String) defaultValue)));
        setSummary(getSummary());
    }

    /** Stores the chosen time in millis as a long and refreshes the summary. */
    public final void setTimeValue(long time) {
        calendar.setTimeInMillis(time);
        persistLong(time);
        setSummary(getSummary());
    }
}
