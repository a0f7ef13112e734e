package com.lorvivel.dashboard.activity;

import android.view.View;

public final class CancelCodeClickListener implements View.OnClickListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new cancel code click listener.
     *
     * @param activity the activity
     */
    public CancelCodeClickListener(final AppAuthenticationLightActivity activity)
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
