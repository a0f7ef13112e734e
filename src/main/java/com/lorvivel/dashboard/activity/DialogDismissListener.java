package com.lorvivel.dashboard.activity;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener
{
    /**
     * Instantiates a new dialog dismiss listener.
     */
    public DialogDismissListener(final AppAuthenticationLightActivity activity)
    {
      // Empty constructor;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i)
    {
        // Empty implementation.
    }
}
