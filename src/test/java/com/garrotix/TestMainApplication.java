package com.garrotix;

import android.provider.Settings;

/**
 * The app's Application on a device that has its ANDROID_ID from the first start, which
 * Robolectric leaves unset; Robolectric takes it in place of MainApplication by its name.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
