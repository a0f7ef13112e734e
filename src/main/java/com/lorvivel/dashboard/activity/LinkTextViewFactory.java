package com.lorvivel.dashboard.activity;

import android.view.View;
import android.widget.ViewSwitcher;

import com.lorvivel.dashboard.view.widget.RobotoLightTextView;

public final class LinkTextViewFactory implements ViewSwitcher.ViewFactory
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new link text view factory.
     *
     * @param activity the activity
     */
    public LinkTextViewFactory(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public View makeView()
    {
        return new RobotoLightTextView(this.activity);
    }
}
