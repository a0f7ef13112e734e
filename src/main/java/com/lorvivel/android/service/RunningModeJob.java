/*
 * A job that applies the running-mode flag carried in its extras, doing the work on a TaskRunner
 * thread and then reporting completion without asking for a reschedule.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.wtf.RunningModeManager;
import com.lorvivel.wtf.TaskRunner;

public class RunningModeJob extends JobService {

    public static final int JOB_ID = 0;

    @Override
    public boolean onStartJob(final JobParameters params) {

        TaskRunner.getInstance().execute(getApplicationContext(), "RunningModeJobThread", new Runnable() {
            @Override
            public void run() {
                // Bundle.getBoolean returns false when the extra is absent.
                boolean runningMode = params.getExtras().getBoolean("com.lorvivel.EXTRA_RUNNING_MODE");
                RunningModeManager.setRunningMode(getApplicationContext(), runningMode);
                jobFinished(params, false);
            }
        });

        // True tells the scheduler that work continues on the worker thread until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
