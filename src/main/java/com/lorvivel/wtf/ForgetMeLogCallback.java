package com.lorvivel.wtf;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Told when the SDK forgot the user after a failed registration with the server (arg1 1 when done).
 */
public final class ForgetMeLogCallback implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
        Log.d("LorvivelSetup", "Assistant user forgotten: " + (msg.arg1 == 1));
        return true;
    }
}
