package com.lorvivel.core.data.providers;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.VisibleAccessPointsService;

/**
 * Scans the Wi-Fi access points in reach, through the SDK's access point service.
 */
public class WifiProvider extends DataProvider {

    public WifiProvider(Context context, DataType type) {
        super(context, type);
    }

    /** A Wi-Fi scan ends by itself: only starting one does anything. */
    @Override
    public void setScanning(boolean scanning) {
        if (scanning) {
            context.startService(new Intent(context, VisibleAccessPointsService.class));
        }
    }
}
