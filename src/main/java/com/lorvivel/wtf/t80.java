package com.lorvivel.wtf;

import android.os.Handler;

/**
 * Makes the SDK forget its user, with the callback told when done.
 */
public final class t80 implements Runnable {

    private final LorvivelManager helper;
    private final Handler.Callback callback;

    public t80(LorvivelManager helper, Handler.Callback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void run() {
        helper.client.forgetMe(callback);
    }
}
