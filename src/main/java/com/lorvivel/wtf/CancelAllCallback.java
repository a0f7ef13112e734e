package com.lorvivel.wtf;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Picks every request of the job manager's queue, so that signing out cancels them all.
 */
public final class CancelAllCallback implements RequestQueue.RequestFilter {

    public final ScheduledJobManager jobManager;

    public CancelAllCallback(ScheduledJobManager jobManager) {
        this.jobManager = jobManager;
    }

    @Override
    public boolean apply(Request<?> request) {
        return true;
    }
}
