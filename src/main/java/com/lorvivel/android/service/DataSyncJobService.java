package com.lorvivel.android.service;

import android.annotation.TargetApi;
import text.StringBuilders;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import app.util.StringUtils;
import com.lorvivel.wtf.SyncCallback;
import com.lorvivel.wtf.SyncTrigger;

import java.util.Calendar;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DataSyncJobService extends JobService {


    @Override
    public boolean onStartJob(final JobParameters params) {
        SyncSource source = SyncSource.DataSyncJobService;
        final Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 23 || calendar.get(Calendar.HOUR_OF_DAY) < 2) {
            source = SyncSource.NightSyncJob;
        }
        SyncTrigger.sync(getApplicationContext(), false, source , new SyncCallback() {
            @Override
            public void onSyncBundleComplete(UUID uuid) {
                Logger.log(getApplicationContext(), Logger.Level.INFO, Logger.Category.SYNC_MANAGER,
                        Logger.Type.CALLBACK, "DataSyncJobService", "onStartJob",
                        StringBuilders.of("onSyncBundleComplete: ").append(uuid.toString()).toString());
                jobFinished(params, false);
            }
        });


        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {

        final String msg = String.format("JobId: %d source: %s ", Integer.valueOf(params.getJobId()),
                SyncSource.DataSyncJobService);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStopJob()", msg);

        return false;

    }


}
