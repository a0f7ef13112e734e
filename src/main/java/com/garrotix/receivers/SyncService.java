/*
 * Runs data syncs requested through intents and posts a notification summarizing records that
 * arrived from other devices. requestSync packs the sync options into a SYNC_DATA intent and
 * starts the service in the foreground. onStartCommand counts pending starts and shows the
 * foreground notification; onHandleIntent unpacks the options on the worker thread, calls runSync,
 * then decrements the count and leaves the foreground only when no starts remain. runSync launches
 * a SyncRunnable thread guarded by the static activeSyncs set and blocks up to ten minutes on a
 * latch. showSyncNotification is separate and static, reading rows newer than a stored timestamp.
 */
package com.garrotix.receivers;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;

import app.database.EntryStore;
import app.database.LogEntry;

import changes.SyncChanges;

import synctask.SyncRunnable;

import latch.LatchReleaser;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spanned;

import com.garrotix.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.insulin.PreferenceHelper;

import api.ApiClient;
import api.DiarySync;

/**
 * Runs data synchronization in the background and shows the sync notifications
 */
public class SyncService extends IntentService {

    /**
     * Static and concurrent so every caller sees it: runSync adds a user ID before starting a sync
     * thread and starts no other sync while that ID is present.
     */
    public static volatile Set activeSyncs = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Set by showForegroundNotification and cleared in onHandleIntent's finally block, so
     * startForeground is called once per foreground period.
     */
    public boolean foregroundStarted = false;
    /**
     * Start requests received minus requests handled; read and written only inside synchronized
     * (this), because it is updated from both the main thread and the worker thread.
     */
    private int pendingStarts = 0;

    public SyncService() {
        super("SyncService");
    }

    /**
     * Reports only rows whose device_id differs from this device's and whose timestamp is after
     * the stored LastAutoSyncNotificationTimestamp; with no stored value the default 0 makes every
     * such row count. Returns without notifying when no entries, no foods and no settings update
     * were found.
     */
    public static void showSyncNotification(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTimestamp = pref.getLong("LastAutoSyncNotificationTimestamp", 0);
        boolean isSettingsUpdate = pref.getBoolean("LastAutoSyncNotificationSettingsUpdate", false);

        EntryStore dbHelper = EntryStore.getInstance(context);

        // Newest first, so the four-row limits below keep the most recent changes.
        String sqlGlucose = "SELECT * FROM entries_table WHERE timestamp>" + lastTimestamp
            + " AND device_id!=" + PreferenceHelper.getDeviceId()
            + " ORDER BY timestamp DESC";
        String sqlFood = "SELECT * FROM food_table WHERE timestamp>" + lastTimestamp
            + " AND device_id!=" + PreferenceHelper.getDeviceId()
            + " ORDER BY timestamp DESC";
        // Counts foods on both sides of the deleted marker; unlike the queries above, these are
        // not limited to four rows.
        String sqlFoodCount = "SELECT count(_id) FROM food_table"
            + " WHERE timestamp>" + lastTimestamp
            + " AND device_id!=" + PreferenceHelper.getDeviceId()
            + " AND deleted IS NULL";
        String sqlFoodDeletedCount = "SELECT count(_id) FROM food_table"
            + " WHERE timestamp>" + lastTimestamp
            + " AND device_id!=" + PreferenceHelper.getDeviceId()
            + " AND deleted IS NOT NULL";

        SyncChanges changes = new SyncChanges();
        changes.entries = new ArrayList<>();
        changes.foods = new ArrayList<>();
        changes.foodCount = 0;
        changes.deletedFoodCount = 0;

        Cursor c = null;
        // The database field is used directly below, so it must be opened first.
        dbHelper.ensureOpen();
        try {
            c = dbHelper.database.rawQuery(sqlGlucose, null);
            boolean success = c.moveToFirst();
            int count = 0;
            // Reads at most four rows, matching the four entry lines the inbox style shows; with
            // ten new rows, only the four newest are kept.
            while (count < 4 && success) {
                LogEntry entry = EntryStore.entryFromCursor(c);
                ((ArrayList) changes.entries).add(entry);
                success = c.moveToNext();
                count++;
            }
            EntryStore.closeCursor(c);

            c = dbHelper.database.rawQuery(sqlFood, null);
            success = c.moveToFirst();
            count = 0;
            while (count < 4 && success) {
                ((ArrayList) changes.foods).add(dbHelper.foodItemFromCursor(c));
                success = c.moveToNext();
                count++;
            }
            EntryStore.closeCursor(c);


            c = dbHelper.database.rawQuery(sqlFoodCount, null);
            // A count query always returns exactly one row, so moveToFirst has a row to read.
            c.moveToFirst();
            changes.foodCount = c.getInt(0);
            EntryStore.closeCursor(c);

            c = dbHelper.database.rawQuery(sqlFoodDeletedCount, null);
            c.moveToFirst();
            changes.deletedFoodCount = c.getInt(0);
            EntryStore.closeCursor(c);
        } catch (Exception e) {
            e.toString();
        } finally {
            EntryStore.closeCursor(c);
        }

        // nothing new to report
        if (((ArrayList) changes.entries).size() == 0 && ((ArrayList) changes.foods).size() == 0 && !isSettingsUpdate) {
            return;
        }

        // On JELLY_BEAN and later each notification gets its own id, the current time in
        // milliseconds cast to int, so notifications accumulate; 1166 is then reserved for the
        // group summary posted below.
        int notificationId = 1166;
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            notificationId = (int) System.currentTimeMillis();
        }
        CharSequence txtSettings = null;
        // Settings text is wrapped in an HTML font tag with a resource color and turned into
        // styled text.
        if (isSettingsUpdate) {
            String color = UiHelper.getHexColor(context, 2131099661);
            String settings = context.getString(2131886336);
            txtSettings = UiHelper.toSpanned("<font color=\"" + color + "\">" + settings + "</font>");
        }

        // create dismiss intent
        Intent onNotificationDismissedIntent = new Intent(context, AutoSyncBroadcastReceiver.class);
        onNotificationDismissedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onNotificationDismissedIntent.setAction("NOTIFICATION_DISMISS");
        // Request code 3333 with FLAG_UPDATE_CURRENT means every sync notification shares one
        // dismiss PendingIntent.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 3333, onNotificationDismissedIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // create pending intent
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("AUTO_SYNC_NOTIFICATION", true);

        // Also one shared PendingIntent across notifications because the request code 111 is
        // fixed.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 111, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // create basic notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync_channel");
        builder.setContentTitle(context.getString(2131886334));
        // Chooses the first entry's text when any entries exist, else the settings text for a
        // settings update, else the food summary; with no entries, a settings update and new
        // foods, the settings text wins.
        CharSequence text1 = (((ArrayList) changes.entries).size() > 0 ? changes.getEntryText(context, 0) : (isSettingsUpdate ? txtSettings : changes.getFoodSummary(context)));
        builder.setContentText(text1);
        builder.setSmallIcon(2131231397);
        builder.setColor(ContextCompat.getColor(context, 2131100533));
        builder.setGroup("AUTO_SYNC_GROUP");
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(dismissPendingIntent);
        notificationManager.notify(notificationId, builder.build());

        // Adds an inbox-style group summary under the fixed id 1166, so each sync replaces the one
        // summary while the individual notifications stay grouped beneath it.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            // create big style notification
            NotificationCompat.InboxStyle mStyle = new NotificationCompat.InboxStyle();
            mStyle.setBigContentTitle(context.getString(2131886334));
            CharSequence text2 = UiHelper.toSpanned("<b>" + context.getString(2131886333) + "</b>");
            mStyle.setSummaryText(text2); // summary text

            // At most four entry lines; entries whose text is null are skipped.
            for (int i = 0; i < Math.min(((ArrayList) changes.entries).size(), 4); i++) {
                CharSequence t = changes.getEntryText(context, i);
                if (t != null) {
                    mStyle.addLine(t);
                }
            }
            // All new foods collapse into one summary line rather than a line each.
            if (((ArrayList) changes.foods).size() > 0) {
                Spanned t = UiHelper.toSpanned(changes.getFoodSummary(context));
                if (t != null) {
                    mStyle.addLine(t);
                }
            }
            if (isSettingsUpdate && txtSettings != null) {
                mStyle.addLine(txtSettings);
            }
            CharSequence text3 = UiHelper.toSpanned("<b>" + context.getString(2131886333) + "</b>");
            mStyle.setSummaryText(text3); // summary text

            // Posted on a different channel than the per-sync notification and flagged as the
            // group summary.
            NotificationCompat.Builder builderOther = new NotificationCompat.Builder(context, "others_channel");
            builderOther.setContentTitle(context.getString(2131886334));
            builderOther.setSmallIcon(2131231397);
            builderOther.setColor(ContextCompat.getColor(context, 2131100533));
            // Same choice rule as the basic notification's text.
            CharSequence text4 = (((ArrayList) changes.entries).size() > 0 ? changes.getEntryText(context, 0) : (isSettingsUpdate ? txtSettings : changes.getFoodSummary(context)));
            builderOther.setContentText(text4);
            builderOther.setGroup("AUTO_SYNC_GROUP");
            builderOther.setGroupSummary(true);
            builderOther.setAutoCancel(true);
            builderOther.setContentIntent(pendingIntent);
            builderOther.setDeleteIntent(dismissPendingIntent);
            builderOther.setStyle(mStyle);
            notificationManager.notify(1166, builderOther.build());
        }
    }

    /**
     * Blocks the calling thread until the sync is finished or ten minutes pass. Does nothing when
     * the feature flag is off; otherwise starts a sync only when this user has none running, the
     * user is logged in, the network is up and no new login is needed, and releases the latch
     * itself in every other case.
     */
    public static void runSync(Context context, boolean isBluetoothSync, boolean syncProfile, boolean syncSettings, boolean syncConfiguration, boolean syncEntries, boolean syncEntryPhotos, boolean syncFood) {
        if (!PreferenceHelper.isFeatureFlagEnabled()) {
            return;
        }

        CountDownLatch completion = new CountDownLatch(1);
        LatchReleaser finish = new LatchReleaser(completion, 5);

        ApiClient driveServiceHelper = new ApiClient(context);
        // activeSyncs is checked and added to in separate steps, so two callers at the same moment
        // can both pass the check.
        if (!activeSyncs.contains(driveServiceHelper.userId) && PreferenceHelper.isFeatureFlagEnabled() && ApiClient.loggedIn && PreferenceHelper.isNetworkConnected(context) && !driveServiceHelper.needsLogin()) {
            activeSyncs.add(driveServiceHelper.userId);
            DiarySync drive = new DiarySync(driveServiceHelper);
            // SYNC_STARTED is broadcast before the sync thread starts.
            context.sendBroadcast(new Intent("com.garrotix.SYNC_STARTED"));
            // The latch releaser is handed to the sync thread, which is left to release it.
            new Thread(new SyncRunnable(syncProfile, syncSettings, syncConfiguration, syncEntries, syncEntryPhotos, syncFood, driveServiceHelper, drive, isBluetoothSync, context, finish)).start();
        } else {
            // Releases in place of the sync thread so the wait below does not block when no sync
            // was started.
            finish.release();
        }


        try {
            // Waiting keeps onHandleIntent from returning, and so keeps the service in the
            // foreground, while the sync thread runs; the result is ignored, so a timeout or
            // interrupt returns just like completion.
            completion.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException ignored) {

        }
    }

    /**
     * Each flag travels as a boolean extra under the same key onHandleIntent reads, with false as
     * the default there.
     */
    public static void requestSync(Context context, boolean isBluetoothSync, boolean syncProfile, boolean syncSettings, boolean syncConfiguration, boolean syncEntries, boolean syncEntryPhotos, boolean syncFood) {
        Intent i = new Intent(context.getApplicationContext(), SyncService.class);
        i.setAction("com.garrotix.SYNC_DATA");

        i.putExtra("com.garrotix.EXTRA_IS_BLUETOOTH", isBluetoothSync);
        i.putExtra("com.garrotix.EXTRA_SYNC_PROFILE", syncProfile);
        i.putExtra("com.garrotix.EXTRA_SYNC_SETTINGS", syncSettings);
        i.putExtra("com.garrotix.EXTRA_SYNC_CONFIGURATION", syncConfiguration);
        i.putExtra("com.garrotix.EXTRA_SYNC_ENTRIES", syncEntries);
        i.putExtra("com.garrotix.EXTRA_SYNC_ENTRY_PHOTOS", syncEntryPhotos);
        i.putExtra("com.garrotix.EXTRA_SYNC_FOOD", syncFood);

        ContextCompat.startForegroundService(context, i);
    }

    /**
     * Safe to call repeatedly; only the first call after foregroundStarted is cleared posts the
     * notification.
     */
    public final void showForegroundNotification() {
        if(foregroundStarted) {
            return;
        }
        foregroundStarted = true;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "stickies_channel");
        builder.setSound(null);
        builder.setSmallIcon(2131231398);
        builder.setContentTitle("Diabetes:M synchronization");
        builder.setContentText("Synchronizing data...");
        builder.setColor(ContextCompat.getColor(this, 2131100533));
        startForeground(301, builder.build());
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Entering the foreground here sets foregroundStarted, so the call in the first
        // onStartCommand returns early.
        showForegroundNotification();
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            PreferenceHelper.initialize(getBaseContext(), true);

            String action = intent.getAction();
            if (action == null) {
                return;
            }
            BaseBundle extras = intent.getExtras();

            if (action.equalsIgnoreCase("com.garrotix.SYNC_DATA")) {
                // A SYNC_DATA intent without extras is skipped, but the finally block still counts
                // it as handled.
                if (extras == null) return;

                boolean isBluetoothSync = extras.getBoolean("com.garrotix.EXTRA_IS_BLUETOOTH", false);
                boolean syncProfile = extras.getBoolean("com.garrotix.EXTRA_SYNC_PROFILE", false);
                boolean syncSettings = extras.getBoolean("com.garrotix.EXTRA_SYNC_SETTINGS", false);
                boolean syncConfiguration = extras.getBoolean("com.garrotix.EXTRA_SYNC_CONFIGURATION", false);
                boolean syncEntries = extras.getBoolean("com.garrotix.EXTRA_SYNC_ENTRIES", false);
                boolean syncEntryPhotos = extras.getBoolean("com.garrotix.EXTRA_SYNC_ENTRY_PHOTOS", false);
                boolean syncFood = extras.getBoolean("com.garrotix.EXTRA_SYNC_FOOD", false);

                runSync(getBaseContext(), isBluetoothSync, syncProfile, syncSettings, syncConfiguration, syncEntries, syncEntryPhotos, syncFood);
            } else if (action.equalsIgnoreCase("com.garrotix.UPDATE_BASAL")) {
                // UPDATE_BASAL syncs entries only, with every other option off.
                runSync(getBaseContext(), false, false, false, false, true, false, false);
            }
        } catch (Exception e) {
            // Rethrown unchecked only after the finally block has updated the pending count.
            throw new RuntimeException(e);
        } finally {
            // Two queued starts make the count 2; after the first is handled it drops to 1 and the
            // service stays in the foreground, and after the second it reaches 0 and the
            // notification is removed.
            synchronized (this) {
                pendingStarts--;
                if(foregroundStarted && pendingStarts <= 0) {
                    foregroundStarted = false;
                    stopForeground(true);
                }
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counted before super queues the intent, so the worker cannot handle a start that has
            // not been counted.
            pendingStarts++;
            showForegroundNotification();
        }

        return super.onStartCommand(intent, startId, startId);
    }

}
