package com.garrotix.activities;

import com.garrotix.R;

import app.ui2.UiHelper;

/**
 * Tells the user that the assistant is already connected on another device of the account.
 */
public final class OtherDeviceRegistrationRunnable implements Runnable {

    private final ConnectCallback callback;

    public OtherDeviceRegistrationRunnable(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        UiHelper.showInfoDialog(callback.activity, callback.activity.getString(R.string.lorvivel_title),
                callback.activity.getString(R.string.assistant_other_device_registration));
    }
}
