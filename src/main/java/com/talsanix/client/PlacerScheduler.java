/*
 * Runs jobs handed over by the Android JobScheduler. onStartJob maps each job id to an action
 * through ActionScheduler and queues a JobTask on one shared single-thread executor, so jobs run
 * one after another off the main thread. Depending on the job id, a JobTask runs a background
 * task, stops BLE scanning, or passes an action intent to PlacerReceiver. Jobs whose action needs
 * the network are finished by a runnable posted 10 seconds later on a named handler; all other
 * jobs call jobFinished themselves once their work returns.
 */
package com.talsanix.client;

import android.annotation.TargetApi;
import text.StringBuilders;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import app.util.StringUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@TargetApi(21)
public class PlacerScheduler extends JobService {
    /**
     * Every job of this service shares this executor, and it has one thread, so a slow job delays
     * each job queued behind it.
     */
    public static Executor sSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Static bridge that lets the inner JobTask build an action intent through createIntent.
     */
    public static Intent createActionIntent(PlacerScheduler placerScheduler, String str) {
        return placerScheduler.createIntent(str);
    }

    /**
     * The intent names PlacerReceiver as its component and is pinned to this app's package; its
     * action string is the job's action name.
     */
    private Intent createIntent(String str) {
        Intent intent = new Intent(getApplicationContext(), PlacerReceiver.class);
        intent.setPackage(getApplication().getPackageName());
        intent.setAction(str);
        return intent;
    }

    private void stopBleScanning() {
        PlacerLogger.d("PlacerScheduler: stopBleScanning");
        // Any exception, including one from getInstance, is logged and swallowed, so the job
        // carries on past scan shutdown.
        try {
            BleScanner bleScanner = BleScanner.getInstance(getApplicationContext());
            if (bleScanner != null) {
                bleScanner.stopScan((Location) null);
            }
        } catch (Exception e) {
            StringUtils.logException(e, StringBuilders.of("PlacerScheduler: stopBleScanning: exception - "));
        }
    }

    /**
     * Static bridge used by JobTask for job id 91453713.
     */
    public static void stopScanning(PlacerScheduler placerScheduler) {
        placerScheduler.stopBleScanning();
    }

    /**
     * Returning true tells JobScheduler the work continues on another thread and the job stays
     * active until jobFinished is called; returning false ends the job at once, which happens here
     * only when the executor is null or setup throws.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        PlacerLogger.d("PlacerScheduler: onStartJob: jobId - " + jobParameters.getJobId());
        try {
            if (sSingleThreadExecutor == null) {
                PlacerLogger.e("PlacerScheduler: onStartJob: ERROR - sSingleThreadExecutor is null");
                return false;
            }
            String action = ActionScheduler.getAction(jobParameters.getJobId());
            boolean requiresNetwork = ActionScheduler.isNetworkRequired(action);
            // Network jobs get finishImmediately false, so JobTask leaves finishing to its delayed
            // runnable; every other job is finished as soon as its work returns.
            if (requiresNetwork) {
                sSingleThreadExecutor.execute(new JobTask(action, jobParameters, false));
                return true;
            }
            sSingleThreadExecutor.execute(new JobTask(action, jobParameters, true));
            return true;
        } catch (Exception e) {
            StringUtils.logException(e, StringBuilders.of("PlacerScheduler: onStartJob: exception - "));
            return false;
        }
    }

    /**
     * Returning false tells JobScheduler not to reschedule the job when the system stops it early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        PlacerLogger.d("PlacerScheduler: onStopJob: jobId - " + jobParameters.getJobId());
        return false;
    }

    /**
     * Carries one job's action and parameters onto the executor thread, and uses the outer service
     * for getApplicationContext and jobFinished.
     */
    public class JobTask implements Runnable {
        private String action;
        private JobParameters jobParameters;
        // true when the job can be finished right after handling; otherwise it is finished after a network delay
        private boolean finishImmediately;

        public JobTask(String action, JobParameters jobParameters, boolean finishImmediately) {
            this.action = action;
            this.jobParameters = jobParameters;
            this.finishImmediately = finishImmediately;
        }

        /**
         * Registers PlacerReceiver for updates, then passes it an intent carrying this job's
         * action. A non-network job on this path is finished here rather than in run, because run
         * finishes only the two dedicated ids. When logging is on, the name of each live thread is
         * also logged.
         */
        private void handleDefaultCase() {
            PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: begin");
            Context applicationContext = PlacerScheduler.this.getApplicationContext();
            PlacerReceiver.registerForUpdates(applicationContext);
            PlacerReceiver.preProcessIntent(applicationContext, PlacerScheduler.createActionIntent(PlacerScheduler.this, this.action));
            if (this.finishImmediately) {
                PlacerScheduler.this.jobFinished(this.jobParameters, false);
                PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: jobFinished called");
            }
            if (PlacerLogger.isOn()) {
                PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: total threads count - " + Thread.getAllStackTraces().keySet().size());
                StringBuilder sb = new StringBuilder();
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    sb.append(thread.getName());
                    sb.append(", ");
                }
                PlacerLogger.d("PlacerMainLoopForScheduler: handleDefaultCase: threads - " + sb.toString());
            }
        }

        @Override
        public void run() {
            try {
                PlacerLogger.init(PlacerScheduler.this.getApplicationContext());
                // For network jobs the finisher is posted before any work starts, so jobFinished
                // fires 10000 ms later whatever the work below does; for example, a job started at
                // time t ends at t + 10 s.
                if (!this.finishImmediately) {
                    PlacerLogger.d("PlacerMainLoopForScheduler: run: action - " + this.action + ", requires network. wakelock timeout at - " + ClientContext.formatTime(System.currentTimeMillis() + 10000));
                    ClientContext.getHandler("placer-bg-js-jf").postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlacerScheduler.this.jobFinished(JobTask.this.jobParameters, false);
                            PlacerLogger.d("PlacerScheduler: run: handler-post-networking: action - " + JobTask.this.action + ", called jobFinished");
                            // After finishing, the looper running this runnable is quit, unless
                            // there is no looper or it is the main looper.
                            if (!(Looper.myLooper() == null || Looper.getMainLooper() == Looper.myLooper())) {
                                Looper.myLooper().quit();
                            }
                        }
                    }, 10000);
                }
                // Two job ids get dedicated handling, and every other id goes through
                // handleDefaultCase. Network jobs are finished only by the delayed finisher.
                int jobId = this.jobParameters.getJobId();
                if (jobId == 91453709) {
                    BackgroundWorker.runTask(PlacerScheduler.this.getApplicationContext());
                } else if (jobId != 91453713) {
                    handleDefaultCase();
                } else {
                    PlacerScheduler.stopScanning(PlacerScheduler.this);
                }
                // For non-network jobs, the two dedicated ids are finished here. The default path
                // already finished inside handleDefaultCase, so it is left out to avoid a second
                // jobFinished.
                if (this.finishImmediately && (jobId == 91453709 || jobId == 91453713)) {
                    PlacerScheduler.this.jobFinished(this.jobParameters, false);
                }
            } catch (Exception e) {
                PlacerLogger.e("PlacerMainLoopForScheduler: run: exception - " + e.getMessage());
                e.printStackTrace();
                // On failure a non-network job is still finished, so JobScheduler does not keep it
                // active; network jobs rely on the finisher posted earlier in run.
                if (this.finishImmediately) {
                    PlacerScheduler.this.jobFinished(this.jobParameters, false);
                }
            }
        }
    }
}
