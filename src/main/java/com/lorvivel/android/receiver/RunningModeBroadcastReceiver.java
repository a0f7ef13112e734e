package com.lorvivel.android.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.lorvivel.android.service.RunningModeJob;
import com.lorvivel.android.service.RunningModeService;

public class RunningModeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        boolean valid = intent != null && "com.lorvivel.ACTION_RUNNING_MODE".equals(intent.getAction());

        if (valid) {
            Intent runningModeIntent = intent.getParcelableExtra("RUNNING_MODE_INTENT");
            boolean hasRunningModeExtra = runningModeIntent.hasExtra("com.lorvivel.EXTRA_RUNNING_MODE");
            if (hasRunningModeExtra) {
                final Context ctx = context.getApplicationContext();

                final boolean runningMode = runningModeIntent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Call JobSchedulerService
                    JobScheduler mJobScheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (mJobScheduler != null) {

                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putBoolean("com.lorvivel.EXTRA_RUNNING_MODE", runningMode);

                        ComponentName componentName = new ComponentName(ctx, RunningModeJob.class);

                        JobInfo.Builder builder = new JobInfo.Builder(802160648, componentName);
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                                .setOverrideDeadline(0)
                                .setExtras(bundle)
                                .build();
                        mJobScheduler.schedule(builder.build());
                    }
                } else {
                    Intent svc = new Intent(ctx, RunningModeService.class);
                    svc.putExtra("com.lorvivel.EXTRA_RUNNING_MODE", runningMode);
                    ctx.startService(svc);

                }
            }
        }
    }
}
