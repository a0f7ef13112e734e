package com.lorvivel.dashboard.activity;

import android.view.View;

public final class CancelPhoneClickListener implements View.OnClickListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new cancel phone click listener.
     *
     * @param activity the activity
     */
    public CancelPhoneClickListener(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        AppAuthenticationLightActivity.resetPendingState();
        activity.failAuthentication(5);
    }
}
