/*
 * A dialog preference whose summary comes from BasalRateUtils.buildSummary with its own key and
 * the arguments 2, 2 and true, and whose XML default value is read as a string.
 */
package com.garrotix.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.insulin.BasalRateUtils;

public class HourlyInputPreference
extends DialogPreference {

    public HourlyInputPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final CharSequence getSummary() {
        return BasalRateUtils.buildSummary(getKey(), 2, 2, true);
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
}
