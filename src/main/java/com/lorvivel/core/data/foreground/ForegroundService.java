package com.lorvivel.core.data.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.garrotix.R;
import com.lorvivel.wtf.PreferenceStore;

/**
 * Runs the SDK in the foreground, with its ongoing notification, while "activate_foreground" is
 * true; stops when it is false.
 */
public class ForegroundService extends Service {

    private static final int NOTIFICATION_ID = 802160652;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A granted location permission ("com.lorvivel.ACTION_LOC_PERMISSION_GRANTED") keeps the
        // service as the SDK's setting has it.
        if (intent != null && (intent.getBooleanExtra("activate_foreground", false)
                || "com.lorvivel.ACTION_LOC_PERMISSION_GRANTED".equals(intent.getAction())
                && PreferenceStore.getInstance(this).isForegroundEnabled())) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                manager.createNotificationChannel(new NotificationChannel("lorvivel_foreground",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(this, "lorvivel_foreground")
                    .setSmallIcon(R.drawable.ic_noti_tray)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            return START_STICKY;
        }
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
