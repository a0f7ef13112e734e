/*
 * A job that hands its extras to StateAlertHandler on a TaskRunner thread and then signals
 * completion without asking for a reschedule.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.lorvivel.wtf.StateAlertHandler;
import com.lorvivel.wtf.TaskRunner;

public class StateAlertJob extends JobService {

    public static final int JOB_ID = 0;

    @Override
    public boolean onStartJob(final JobParameters params) {

        TaskRunner.getInstance().execute(getApplicationContext(), "StateAlertJobThread", new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // Job extras arrive as a PersistableBundle, and copying them into a Bundle gives
                // the handler the type it takes.
                bundle.putAll(params.getExtras());
                StateAlertHandler.handle(getApplicationContext(), bundle);
                jobFinished(params, false);
            }
        });

        // True keeps the job active until jobFinished runs on the worker thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
