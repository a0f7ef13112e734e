package com.garrotix.utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver that forwards each received result bundle to its listener, if one is set.
 */
@SuppressLint("ParcelCreator")
class LicenseResultReceiver extends ResultReceiver {

    public interface ResultListener {
        void onResult(Bundle data);
    }

    ResultListener listener;

    /**
     * The handler picks the thread that runs onReceiveResult.
     */
    public LicenseResultReceiver(final Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        // The result code is dropped and only the bundle is forwarded; results arriving while no
        // listener is set are lost.
        if (listener != null) {
            listener.onResult(resultData);
        }
    }

}
