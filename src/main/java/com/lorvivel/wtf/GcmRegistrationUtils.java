package com.lorvivel.wtf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lorvivel.android.receiver.LorvivelReceiver;

/**
 * Keeps the device's push registration id in the preferences "GCM_PREFS" (with the app version it
 * was got for, and the last id synced with the server) and announces a new one to the SDK.
 */
public final class GcmRegistrationUtils {

    public String registrationId;

    /** The app's version code; 0 when the package can't be read. */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The stored id; empty when none or when it was got for another app version. */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
        String stored = prefs.getString("PROPERTY_REG_ID", "");
        if (stored.isEmpty() || prefs.getInt("PROPERTY_APP_VERSION", Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return stored;
    }

    /** Stores the id with the app version and announces it to the SDK's receiver. */
    public void register(Context context, String registrationId) {
        this.registrationId = registrationId;
        context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("PROPERTY_REG_ID", registrationId)
                .putInt("PROPERTY_APP_VERSION", getAppVersion(context)).commit();
        Intent intent = new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED");
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", registrationId);
        intent.setComponent(new ComponentName(context, LorvivelReceiver.class));
        intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Records the current id as synced with the server. */
    public void markSynced(Context context) {
        context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("PROPERTY_LAST_REGISTRATION_ID_SYNCED_WITH_SERVER", registrationId).commit();
    }
}
