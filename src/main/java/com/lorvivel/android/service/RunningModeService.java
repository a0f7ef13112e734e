package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.wtf.RunningModeManager;

/**
 * Sets the SDK's running mode from "com.lorvivel.EXTRA_RUNNING_MODE" on devices before Android 8,
 * where RunningModeBroadcastReceiver starts it in place of RunningModeJob.
 */
public class RunningModeService extends IntentService {

    public RunningModeService() {
        super("RunningModeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            RunningModeManager.setRunningMode(getApplicationContext(), intent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false));
        }
    }
}
