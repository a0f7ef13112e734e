/*
 * Dialog preference that stores a date as a long millisecond timestamp and mirrors it in a
 * GregorianCalendar. The XML default is read as a string, which onSetInitialValue parses as
 * milliseconds to seed the calendar from the persisted value. setTimeValue changes the calendar
 * and the stored long together, so both always match.
 */
package com.garrotix.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.GregorianCalendar;

public class DatePreference extends DialogPreference {

    public final GregorianCalendar calendar;

    public DatePreference(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);

        setPositiveButtonText(paramContext.getString(android.R.string.ok));
        setNegativeButtonText(paramContext.getString(android.R.string.cancel));
        this.calendar = new GregorianCalendar();
        // Long.MIN_VALUE marks the calendar as not yet loaded until onSetInitialValue or
        // setTimeValue gives it a real time.
        this.calendar.setTimeInMillis(Long.MIN_VALUE);
    }


    @Override
    public final Object onGetDefaultValue(TypedArray paramTypedArray, int paramInt)
    {
        // The default is read as text so that onSetInitialValue can parse it as a millisecond
        // count.
        return paramTypedArray.getString(paramInt);
    }

    @Override
    public final void onSetInitialValue(Object paramObject)
    {
        if (paramObject == null)
        {
            // With no default declared, the persisted long is used, or the current time when
            // nothing has been stored yet.
            this.calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
            setSummary(super.getSummary());
            return;
        }
        // The default string must be a millisecond count. Other text makes parseLong throw
        // NumberFormatException.
        this.calendar.setTimeInMillis(getPersistedLong(Long.parseLong((String)paramObject)));
        setSummary(super.getSummary());
    }

    /** Stores the chosen time in millis as a long and refreshes the summary. */
    public final void setTimeValue(long time) {
        calendar.setTimeInMillis(time);
        // Calendar and stored value are updated together so later reads of calendar agree with
        // what was persisted.
        persistLong(time);
        setSummary(getSummary());
    }
}
