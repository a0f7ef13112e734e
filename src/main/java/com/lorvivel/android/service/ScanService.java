package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.EventTracker;
import com.lorvivel.wtf.PermissionsProvider;
import com.lorvivel.wtf.RemoteDevicesCollector;
import com.lorvivel.wtf.ScanServiceCallback;
import com.lorvivel.wtf.SyncTrigger;

/**
 * Started service that handles each start request on its own background thread, one request at a
 * time and in arrival order.
 */
public class ScanService extends Service {
    static final String KEY_LAST_SCAN_DATA = "KEY_LAST_SCAN_DATA";
    private static final String SCANNABLE_ACTION = "com.lorvivel.SCAN_ACTION";
    /**
     * 15 * 60 * 1000 = 900,000 ms between scans.
     */
    private static final long SCAN_INTERVAL_MILLIS = 15 * 60 * 1000L;

    public Logger mLogger;
    public ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        mLogger = Logger.getInstance(getApplicationContext());
        mLogger.write(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, "ScanService", "onCreate()", "onCreate()");

        // The thread is started before its looper is read, so the handler gets a live looper.
        HandlerThread thread = new HandlerThread("BaseService", Thread.MAX_PRIORITY);
        thread.start();

        mServiceHandler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The intent is handled on the background handler thread
        Message msg = mServiceHandler.obtainMessage();
        // The start id rides along in arg1; handleMessage reads only obj.
        msg.arg1 = startId;
        msg.obj = intent;

        mServiceHandler.sendMessage(msg);
        // The service is not recreated after the process is killed. Any pending request is
        // dropped.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            performBackgroundTask2(ScanService.this, (Intent) msg.obj);
        }
    }

    /**
     * Runs on the handler thread. Every path that does not start a scan calls stopSelf. A started
     * scan leaves the service running, and the collector holds a ScanServiceCallback built from
     * the service.
     */
    public static void performBackgroundTask2(final ScanService service, Intent intent) {
        if (intent == null) {
            service.mLogger.write(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "Intent may not be null.");
            service.stopSelf();
            return;
        }

        String action = intent.getStringExtra("com.lorvivel.ACTION");

        // Only the scan action is accepted. A missing extra and any other value both stop the
        // service.
        if (action == null || !action.equals(SCANNABLE_ACTION)) {
            service.mLogger.write(Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN, "ScanService", "performBackgroundTask()", "Action may not be null.");
            service.stopSelf();
            return;
        }

        PermissionsProvider.getInstance(service.getApplicationContext());

        RemoteDevicesCollector collector = new RemoteDevicesCollector(
                service.getApplicationContext(),
                new ScanServiceCallback(service)
        );

        // Stop instead of starting a second, overlapping scan.
        if (collector.isScanning()) {
            service.mLogger.write(
                    Logger.Level.WARNING,
                    Logger.Category.DEFAULT,
                    Logger.Type.SCAN,
                    "ScanService",
                    "performBackgroundTask",
                    "Remote devices scanning in already in process - shutting down service"
            );
            service.stopSelf();
            return;
        }

        boolean shouldScan = SyncTrigger.shouldRun(service.getApplicationContext(), KEY_LAST_SCAN_DATA, SCAN_INTERVAL_MILLIS);

        service.mLogger.write(
                Logger.Level.DEBUG,
                Logger.Category.DEFAULT,
                Logger.Type.SCAN,
                "ScanService",
                "performBackgroundTask()",
                " shouldScan = " + shouldScan
        );

        EventTracker.track(service, "SCAN");

        if (shouldScan) {
            // Started whenever a scan is due. This path does not consult isKeepAliveDisabled.
            Intent keepAliveIntent = new Intent(service.getApplicationContext(), KeepAliveSyncIntentService.class);
            service.getApplicationContext().startService(keepAliveIntent);

            if (collector.start()) {
                service.mLogger.write(
                        Logger.Level.DEBUG,
                        Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "ScanService",
                        "performBackgroundTask()",
                        "Scan started successfully"
                );
            }
            else {
                service.mLogger.write(
                        Logger.Level.DEBUG,
                        Logger.Category.DEFAULT,
                        Logger.Type.SCAN,
                        "ScanService",
                        "performBackgroundTask()",
                        "collector.start return false - shutting down ScanService."
                );

                service.stopSelf();
            }
        }
        else {
            service.mLogger.write(
                    Logger.Level.DEBUG,
                    Logger.Category.DEFAULT,
                    Logger.Type.SCAN,
                    "ScanService",
                    "performBackgroundTask()",
                    "DataCollectionUtils.shouldPerformSync returned false - shutting down ScanService."
            );

            service.stopSelf();
        }
    }
}
