/*
 * On the IntentService worker thread, asks SyncTrigger whether a scan is due for the stored key
 * and the given interval, logs the answer, and starts VisibleAccessPointsService when it is due.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.BackgroundCollector;
import com.lorvivel.wtf.SyncTrigger;

import java.util.Objects;

public class ScanVisibleAccessPointIntentService extends IntentService {


    public ScanVisibleAccessPointIntentService() {
        super("ScanVisibleAccessPointIntentService");

    }


    @Override
    public void onHandleIntent(Intent intent) {

        boolean shouldScan = SyncTrigger.shouldRun(this, "KEY_LAST_SCAN_DATA", 900000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG,
                Logger.Category.SERVICE, Logger.Type.SCAN,
                getClass().getSimpleName(), "onHandleIntent()",
                "should scan: " + shouldScan);

        if (shouldScan) {
            // If no BackgroundCollector instance exists, this throws a NullPointerException before
            // the service is started.
            Objects.requireNonNull(BackgroundCollector.getInstance());
            startService(new Intent(this, VisibleAccessPointsService.class));
        }
    }
}
