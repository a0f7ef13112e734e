package com.lorvivel.dashboard.activity;

import android.view.View;

public final class PhoneSubmitClickListener implements View.OnClickListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new phone submit click listener.
     *
     * @param activity the activity
     */
    public PhoneSubmitClickListener(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        AppAuthenticationLightActivity.authenticate(activity);
    }
}
