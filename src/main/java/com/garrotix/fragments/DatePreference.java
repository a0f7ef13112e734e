package com.garrotix.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.GregorianCalendar;

/**
 * Date preference whose value is held as milliseconds in a calendar.
 */
public class DatePreference extends DialogPreference {

    public final GregorianCalendar calendar;

    public DatePreference(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);

        this.b0 = paramContext.getString(android.R.string.ok);
        this.c0 = paramContext.getString(android.R.string.cancel);
        this.calendar = new GregorianCalendar();
        // Long.MIN_VALUE marks the date as unset until onSetInitialValue runs.
        this.calendar.setTimeInMillis(Long.MIN_VALUE);
    }


    @Override
    public final Object onGetDefaultValue(TypedArray paramTypedArray, int paramInt)
    {
        // The default is read as a String, so a declared default takes the string branch below.
        return paramTypedArray.getString(paramInt);
    }

    @Override
    public final void onSetInitialValue(Object paramObject)
    {
        // With no default, the persisted long is used, or the current time if nothing is
        // persisted.
        if (paramObject == null)
        {
            this.calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
            z(super.g());
            return;
        }
        // The persisted string must be a millisecond count. Other text makes parseLong throw
        // NumberFormatException.
        this.calendar.setTimeInMillis(Long.parseLong(getPersistedString((String)paramObject)));
        z(super.g());
    }
}
