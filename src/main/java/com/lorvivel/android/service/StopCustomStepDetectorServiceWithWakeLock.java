/*
 * A job that asks the step service to leave custom detection and return to the hardware sensor by
 * broadcasting the stop action, then schedules another job through BackgroundCollector.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.BackgroundCollector;

@TargetApi(21)
public class StopCustomStepDetectorServiceWithWakeLock extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log(getApplicationContext(),
                Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.DEFAULT, getClass().getSimpleName(),
                "onStartJob()", null);

        // The broadcast reaches StepDetectionService's stopCustomReceiver only while that service
        // is running with the receiver registered, which happens in startCustomStepsDetection.
        sendBroadcast(new Intent("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID"));
        BackgroundCollector.getInstance().scheduleJob(this, 802160640, null);

        // False, because all work is done synchronously here, so jobFinished is never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log(getApplicationContext(),
                Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.DEFAULT, getClass().getSimpleName(),
                "onStopJob()", null);
        // Nothing is pending, so a stopped job is not rescheduled.
        return false;
    }
}
