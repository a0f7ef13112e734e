package com.lorvivel.wtf;

import com.garrotix.activities.LorvivelSetupActivity;

/**
 * Shows the setup screen connected, with the notification settings the server sent.
 */
public final class ShowConnectedRunnable implements Runnable {

    private final LorvivelSetupActivity activity;

    public ShowConnectedRunnable(LorvivelSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setConnectedState(true);
    }
}
