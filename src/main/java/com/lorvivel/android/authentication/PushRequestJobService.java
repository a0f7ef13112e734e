/*
 * Runs a push request as a scheduled job, passing the REQUEST_CODE job extra to
 * AuthenticateManager.sendPushRequest. The job ends from whichever result callback fires. On
 * success, error or a system stop, it asks to run again only while neither a push request has been
 * sent nor the user is authenticated. When the system stops the job, any queued requests under the
 * REQUEST_TAG extra are cancelled first.
 */
package com.lorvivel.android.authentication;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.wtf.AuthenticateManager;
import com.lorvivel.wtf.ResultListener;
import com.lorvivel.wtf.ScheduledJobManager;
import app.util.StringUtils;

/**
 * JobService and JobParameters need API level 21.
 */
@TargetApi(21)
public class PushRequestJobService extends JobService {
    public static final int DEFAULT_JOB_ID = 0;

    @Override // android.app.job.JobService
    public boolean onStartJob(final JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStartJob()", null);
        // The extra is read from the job's extras and cast to String; the request runs
        // asynchronously and reports back through the listener.
        AuthenticateManager.getInstance(getApplicationContext()).sendPushRequest(getApplicationContext(), (String) params.getExtras().get("REQUEST_CODE"), new ResultListener() { // from class: com.lorvivel.android.authentication.PushRequestJobService.1
            @Override // com.lorvivel.wtf.ResultListener
            public void onResultError(String error, Object arg) {
                AuthenticateManager manager = AuthenticateManager.getInstance(PushRequestJobService.this.getApplicationContext());
                boolean authenticated = manager.isAuthenticated(PushRequestJobService.this.getApplicationContext());
                // The second argument asks JobScheduler to reschedule. With nothing sent and not
                // authenticated it is !(false|false) = true; if either is true, it is false. Both
                // values are read before the check.
                PushRequestJobService.this.jobFinished(params, !(manager.isPushRequestSent() | authenticated));
                Logger.log(PushRequestJobService.this.getApplicationContext(), Logger.Level.ERROR, Logger.Category.JOB_SERVICE, Logger.Type.CALLBACK, "", "sendPushRequest()", StringUtils.concat("Failed: ", error));
            }

            @Override // com.lorvivel.wtf.ResultListener
            public void onResultSuccess(BaseResponseData data, Object arg) {
                AuthenticateManager manager = AuthenticateManager.getInstance(PushRequestJobService.this.getApplicationContext());
                boolean authenticated = manager.isAuthenticated(PushRequestJobService.this.getApplicationContext());
                PushRequestJobService.this.jobFinished(params, !(manager.isPushRequestSent() | authenticated));
                Logger.log(PushRequestJobService.this.getApplicationContext(), Logger.Level.INFO, Logger.Category.JOB_SERVICE, Logger.Type.CALLBACK, "", "sendPushRequest()", "Success");
            }
        });
        // Returning true keeps the job running until jobFinished is called from a callback.
        return true;
    }

    @Override // android.app.job.JobService
    public boolean onStopJob(JobParameters params) {
        ScheduledJobManager jobManager = ScheduledJobManager.getInstance(getApplicationContext());
        // Requests queued under this job's REQUEST_TAG extra are dropped before the reschedule
        // decision.
        jobManager.requestQueue.cancelAll((String) params.getExtras().get("REQUEST_TAG"));
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStopJob()", "Cancel all push requests");
        AuthenticateManager manager = AuthenticateManager.getInstance(getApplicationContext());
        boolean authenticated = manager.isAuthenticated(getApplicationContext());
        // The return value asks for a reschedule by the same rule the callbacks use.
        return !(manager.isPushRequestSent() | authenticated);
    }
}
