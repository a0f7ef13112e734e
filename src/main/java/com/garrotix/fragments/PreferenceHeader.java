package com.garrotix.fragments;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.ui.ClickDispatcher;

/**
 * A settings row that opens one preference screen when clicked; its key is the screen's name
 * (the "screen_name" of PreferencesScreenActivity, e.g. "units_screen").
 */
public class PreferenceHeader extends Preference {
    public PreferenceHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnClickListener(new ClickDispatcher(5, this, getKey()));
    }
}
