package com.lorvivel.wtf;

import com.garrotix.activities.LorvivelSetupActivity;

/**
 * Shows the setup screen as the connect left it when the registration with the server did not
 * complete.
 */
public final class d90 implements Runnable {

    private final LorvivelSetupActivity activity;

    public d90(LorvivelSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setConnectedState(LorvivelManager.isConnected(activity));
    }
}
