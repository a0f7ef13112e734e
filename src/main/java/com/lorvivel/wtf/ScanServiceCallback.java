package com.lorvivel.wtf;

import com.lorvivel.android.service.ScanService;

/**
 * Stops the scan service once the scan it started has ended.
 */
public final class ScanServiceCallback implements CollectorCallback {

    public final ScanService service;

    public ScanServiceCallback(ScanService service) {
        this.service = service;
    }

    @Override
    public void onFinished() {
        service.stopSelf();
    }
}
