package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.AppInfoUtil;
import com.lorvivel.wtf.SyncTrigger;

/**
 * Syncs the SDK's raw data to the server, for the source the intent names.
 */
public class SyncRawDataService extends IntentService {

    public SyncRawDataService() {
        super("SyncRawDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            SyncTrigger.sync(this, false, AppInfoUtil.getSyncSource(intent), null);
        }
    }
}
