package com.lorvivel.android.service;

import android.app.Service;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.BackgroundCollector;

public class BaseService extends Service {
    /**
     * Handler that handle consequent messages from requests to run on another thread.
     */
    public Looper looper;
    public ServiceHandler handler;

    public Logger logger;

    public void handleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = Logger.getInstance(getApplicationContext());
        logger.write(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onCreate()", null);
        /* Start up the thread running the service.  Note that we create a separate thread because the service normally runs in the
           * process's main thread, which we don't want to block. We also make it background priority so CPU-intensive work will not disrupt our UI. */
        HandlerThread thread = new HandlerThread("BaseService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        logger.write(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onDestroy()", null);
        if (jobParameters != null) {
            BackgroundCollector.getInstance().jobManager.jobFinished(jobParameters, false);
            jobParameters = null;
        }
        looper.quit();
        super.onDestroy();
    }

    public boolean readJobParameters = true;
    public JobParameters jobParameters = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        logger.write(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStartCommand()", "intent = " + intent + " Redelivery Flag: " + ((flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY));
        if (readJobParameters) {
            if (intent != null) {
                jobParameters = intent.getParcelableExtra("job_parameters");
            }
        }
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        return START_STICKY;
    }

    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj);
        }
    }
}
