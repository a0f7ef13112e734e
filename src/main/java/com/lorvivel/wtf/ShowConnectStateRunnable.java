package com.lorvivel.wtf;

import com.garrotix.activities.LorvivelSetupActivity;

/**
 * Shows the setup screen as the connect left it when the registration with the server did not
 * complete.
 */
public final class ShowConnectStateRunnable implements Runnable {

    private final LorvivelSetupActivity activity;

    public ShowConnectStateRunnable(LorvivelSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setConnectedState(LorvivelManager.isConnected(activity));
    }
}
