package com.lorvivel.wtf;

import android.os.Handler;

/**
 * Makes the SDK forget its user, with the callback told when done.
 */
public final class ForgetMeRunnable implements Runnable {

    private final LorvivelManager helper;
    private final Handler.Callback callback;

    public ForgetMeRunnable(LorvivelManager helper, Handler.Callback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void run() {
        helper.client.forgetMe(callback);
    }
}
