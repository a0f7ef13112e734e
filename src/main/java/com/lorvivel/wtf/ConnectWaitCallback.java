package com.lorvivel.wtf;

import com.garrotix.activities.LorvivelSetupActivity;

import java.util.concurrent.CountDownLatch;

/**
 * Ends the setup screen's wait for the connect: on success with the SDK's user id set on the
 * screen, on failure without it.
 */
public final class ConnectWaitCallback {

    private final LorvivelSetupActivity activity;
    private final CountDownLatch latch;

    public ConnectWaitCallback(LorvivelSetupActivity activity, CountDownLatch latch) {
        this.activity = activity;
        this.latch = latch;
    }

    public void onSuccess(Object data) {
        activity.userId = PreferenceStore.getInstance(activity).getLorvivelUserId();
        latch.countDown();
    }

    public void onFailure(int errorCode) {
        activity.userId = null;
        latch.countDown();
    }
}
