package com.lorvivel.android.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.job.JobParameters;
import android.content.Intent;

import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.BackgroundCollector;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.ServiceRestarter;

import java.util.ArrayList;
import java.util.List;

public class KeepAliveSyncIntentService extends IntentService {


    public KeepAliveSyncIntentService() {
        super("KeepAliveSyncIntentService");
    }

    public KeepAliveSyncIntentService(String name) {
        super(name);
    }


    @Override
    public void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        if (useJobParameters) {
            jobParameters = intent.getParcelableExtra("job_parameters");
        }
        //Check if services alive or dead
        if (!areDataCollectionServicesAlive2()) {
            ServiceRestarter.restart(getApplicationContext());
        }
        releaseJobParameters();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SYNC, "KeepAliveSyncIntentService", "onDestroy()", null);

        releaseJobParameters();
    }

    public boolean useJobParameters = true;
    public JobParameters jobParameters;
    public final void releaseJobParameters() {
        if (useJobParameters) {
            if (jobParameters != null) {
                BackgroundCollector.getInstance().jobManager.jobFinished(jobParameters, false);
                jobParameters = null;
            }
        }
    }

    public final boolean areDataCollectionServicesAlive2() {
        boolean alive = true;
        if (PreferenceStore.getInstance(this).isAuthenticated()) {
            return true;
        } else {
            StringBuilder activeServices = new StringBuilder("Active Services:\n");
            StringBuilder restarteServices = new StringBuilder("Restarted Services:\n");
            ArrayList<ServiceEntry> inactiveServices = new ArrayList<>();
            inactiveServices.add(new ServiceEntry("CommandService", new Intent(this, CommandService.class)));
            if (!AppInfoUtil.isBackgroundLimited(this)) {
                inactiveServices.add(new ServiceEntry("InternetConnectivityService", BackgroundCollector.getInstance().getInternetConnectivityServiceIntent(this)));
                inactiveServices.add(new ServiceEntry("ForegroundService", BackgroundCollector.getInstance().getForegroundServiceIntent(this)));
                inactiveServices.add(new ServiceEntry("DeviceIdleService", BackgroundCollector.getInstance().getDeviceIdleServiceIntent(this)));
            }
            try {
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
                if (runningServiceInfos != null && runningServiceInfos.size() > 0) {
                    int contain = 0;
                    for (ActivityManager.RunningServiceInfo info : runningServiceInfos) {
                        if (info.service.getPackageName().equals(getPackageName())) {
                            String shortClassName = info.service.getShortClassName();
                            activeServices.append(shortClassName.replace("com.lorvivel.android.service", ""));
                            activeServices.append("\n");
                            if (!(shortClassName.endsWith("KeepAliveSyncIntentService") || shortClassName.endsWith("CoordinatorService"))) {
                                contain++;
                                for (ServiceEntry entry : inactiveServices) {
                                    if (!entry.started) {
                                        if (shortClassName.toLowerCase().contains(entry.name.toLowerCase())) {
                                            entry.started = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (contain > 0) {
                        for (ServiceEntry entry : inactiveServices) {
                            if (!entry.started) {
                                (restarteServices).append(entry.name);
                                restarteServices.append("\n");
                                startService(entry.intent);
                            }
                        }
                    } else {
                        alive = false;
                    }
                } else {
                    alive = false;
                }
            } catch (Exception e) {
                Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.SERVICE, KeepAliveSyncIntentService.class.getSimpleName(), "areDataCollectionServicesAlive()", e);
                alive = false;
            }
            String msg = activeServices.toString() + restarteServices.toString();
            Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE,
                    Logger.Type.SYNC, KeepAliveSyncIntentService.class.getSimpleName(), "areDataCollectionServicesAlive()", msg);
            return alive;
        }
    }

    public class ServiceEntry {
        public boolean started;
        public String name;
        public Intent intent;

        public ServiceEntry(String name, Intent intent) {
            this.started = false;
            this.name = name;
            this.intent = intent;

        }
    }
}
