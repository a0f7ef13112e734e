package com.lorvivel.wtf;

import android.os.Handler;
import android.os.Message;

import com.garrotix.activities.LorvivelSetupActivity;

import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.ui2.DialogCallback;

/**
 * The setup screen's disconnect confirmed: the assistant is disabled, the SDK forgets its user,
 * and the screen shows the connect again.
 */
public final class DisconnectConfirmCallback implements DialogCallback {

    private final LorvivelSetupActivity activity;

    public DisconnectConfirmCallback(LorvivelSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onOK() {
        TaggedHolder prefs = PrefsHelper.edit(activity);
        prefs.putBooleanPref("PREF_ENABLE_LORVIVEL", false);
        prefs.commitEdits();
        LorvivelManager.getInstance(activity).client.forgetMe(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setConnectedState(false);
                    }
                });
                return true;
            }
        });
    }
}
