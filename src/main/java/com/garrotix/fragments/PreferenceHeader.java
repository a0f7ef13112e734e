package com.garrotix.fragments;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A settings row that opens one preference screen when clicked.
 */
public class PreferenceHeader extends Preference {
    public PreferenceHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
