/*
 * Runs ServiceRestarter.coordinate on a TaskRunner thread named CoordinatorJobServiceThread,
 * passing the job's boolean COORDINATION_ACTION extra. The job finishes without a reschedule when
 * that call returns.
 */
package com.lorvivel.android.coordinate;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.wtf.ServiceRestarter;
import com.lorvivel.wtf.TaskRunner;

public class CoordinatorJob extends JobService {
    public static final int DEFAULT_JOB_ID = 0;

    @Override // android.app.job.JobService
    public boolean onStartJob(final JobParameters jobParameters) {
        TaskRunner.getInstance().execute(getApplicationContext(), "CoordinatorJobServiceThread", new Runnable() { // from class: com.lorvivel.android.coordinate.CoordinatorJob.1
            @Override // java.lang.Runnable
            public void run() {
                CoordinatorJob coordinatorJob = CoordinatorJob.this;
                // When the extra is absent, the action defaults to true.
                boolean coordinationAction = jobParameters.getExtras().getBoolean("com.lorvivel.COORDINATION_ACTION", true);
                ServiceRestarter.coordinate(coordinatorJob.getApplicationContext(), coordinationAction);
                // false here means a completed run is never rescheduled.
                coordinatorJob.jobFinished(jobParameters, false);
            }
        });
        // true keeps the job alive until the runnable calls jobFinished.
        return true;
    }

    @Override // android.app.job.JobService
    public boolean onStopJob(JobParameters jobParameters) {
        // If the system stops the job early, it is not rescheduled.
        return false;
    }
}
