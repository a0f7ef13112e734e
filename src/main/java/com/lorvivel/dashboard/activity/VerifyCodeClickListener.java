package com.lorvivel.dashboard.activity;

import android.view.View;

public final class VerifyCodeClickListener implements View.OnClickListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new verify code click listener.
     *
     * @param activity the activity
     */
    public VerifyCodeClickListener(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        AppAuthenticationLightActivity.submitVerificationCode(activity);
    }
}
