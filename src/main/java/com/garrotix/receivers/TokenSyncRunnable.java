package com.garrotix.receivers;

import android.content.Context;

import com.lorvivel.wtf.LorvivelManager;

/**
 * Calls LorvivelManager.onTokenChanged on whichever thread runs it; LorvivelTokenReceiver starts it on a
 * new thread.
 */
public final class TokenSyncRunnable implements Runnable {

    public final Context context;
    public TokenSyncRunnable(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        LorvivelManager manager = new LorvivelManager(this.context);
        manager.onTokenChanged();
    }
}
