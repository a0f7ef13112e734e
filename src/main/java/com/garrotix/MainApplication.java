package com.garrotix;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.callback.CallbackDispatcher;
import app.insulin.PreferenceHelper;

/**
 * The app's Application. It keeps the application context for static helpers, fetches the Firebase
 * push token (CallbackDispatcher stores it under TOKEN in CLOUD_MESSAGING_PREFS; a failed fetch
 * keeps any earlier token), and holds the tracker that the screens report their start and pause to.
 */
public class MainApplication extends Application {

    /** The application context, set in onCreate. */
    public static Context appContext;

    /** Counts the screens currently started; screens call it from onStart and onPause/onStop. */
    public static final ActivityTracker activityTracker = new ActivityTracker();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // On a device Firebase's init provider does this before onCreate; a second call is a no-op.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new CallbackDispatcher(this, 0));
        // Settings and categories for whichever screen, receiver or widget the process starts for.
        PreferenceHelper.initialize(this, true);
        // The channels that reminder and warning notifications are posted on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("reminders_channel", getString(R.string.reminders), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("warnings_channel", getString(R.string.alert), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Number of screens between their start and their pause. The count never drops below 0.
     */
    public static final class ActivityTracker {
        private int started = 0;

        public synchronized void activityStarted() {
            started++;
        }

        public synchronized void activityPaused() {
            if (started > 0) started--;
        }
    }
}
