package com.lorvivel.wtf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the SDK's one request queue, which the jobs and the authentication send through and
 * cancel by tag.
 */
public final class ScheduledJobManager {

    private static ScheduledJobManager instance;

    public final RequestQueue requestQueue;
    private final JobScheduler jobScheduler;

    private ScheduledJobManager(Context context) {
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "lorvivel_volley")),
                new BasicNetwork(new HurlStack()));
        requestQueue.start();
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static synchronized ScheduledJobManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScheduledJobManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A job whose work a service carried out (its parameters handed on in "job_parameters") is
     * done: unless it asks to run again, it is cancelled, which ends it at the scheduler.
     */
    public void jobFinished(JobParameters params, boolean reschedule) {
        if (!reschedule && jobScheduler != null) {
            jobScheduler.cancel(params.getJobId());
        }
    }
}
