/*
 * Focus listener for a date-time input fragment that tells the fragment's change listener about
 * edits, but on focus loss only after every field passes a range check.
 */
package app.ui;

import android.view.View;

import com.garrotix.fragments.DateTimeInputFragment;

import app.insulin.PreferenceHelper;

public final class DateTimeFocusListener implements View.OnFocusChangeListener {

    public final com.garrotix.fragments.DateTimeInputFragment fragment;

    public DateTimeFocusListener(com.garrotix.fragments.DateTimeInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange ( View view, boolean gainedFocus ) {
        com.garrotix.fragments.DateTimeInputFragment fragment = this.fragment;
        // Without a registered change listener there is nobody to notify, so validation is skipped
        // as well.
        if (fragment.changeListener == null) {
            return;
        }
        // on losing focus every field must hold a value within its range
        if ( !gainedFocus ) {
            // The checks run year, month, day, hour, minute and stop at the first failing field,
            // and any failure returns without notifying; gaining focus skips them all.
            boolean valid = true;
            if ( !fragment.validateRange( fragment.yearInput, 1900, 2100, fragment.lastYear ) ) {
                valid = false;
            } else if ( !fragment.validateRange( fragment.monthInput, 1, 12, fragment.lastMonth ) ) {
                valid = false;
            } else if ( !fragment.validateRange( fragment.dayInput, 1, 31, fragment.lastDay ) ) {
                valid = false;
            } else {
                // The hour limit follows the stored clock preference: 23 in 24-hour mode, 12
                // otherwise.
                int maxHour = PreferenceHelper.is24HourFormat( fragment.getContext() ) ? 23 : 12;
                if ( !fragment.validateRange( fragment.hourInput, 0, maxHour, fragment.lastHour ) ) {
                    valid = false;
                } else if ( !fragment.validateRange( fragment.minuteInput, 0, 59, fragment.lastMin ) ) {
                    valid = false;
                }
            }
            if ( !valid ) {
                return;
            }
        }
        if ( fragment.hasChanged() ) {
            fragment.changeListener.onChanged();
        }
    }
}
