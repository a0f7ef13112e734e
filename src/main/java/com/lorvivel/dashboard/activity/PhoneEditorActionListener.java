/*
 * Starts the phone-number authentication on any editor action in the phone field.
 */
package com.lorvivel.dashboard.activity;

import android.view.KeyEvent;
import android.widget.TextView;

public final class PhoneEditorActionListener implements TextView.OnEditorActionListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new phone editor action listener.
     *
     * @param activity the activity
     */
    public PhoneEditorActionListener(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent)
    {
        // Every action is treated alike, and returning true consumes it.
        AppAuthenticationLightActivity.authenticate(activity);
        return true;
    }
}
