/*
 * Runs one background import per start request on the worker thread, picking the importer from the
 * intent action. startWithAction starts the service as a foreground service. onHandleIntent first
 * moves it to the foreground with a notification, then initializes preferences and runs the
 * matching importer synchronously. The finally block removes the notification whether the import
 * succeeds, throws or is skipped. Actions are matched case-insensitively, and a null or unknown
 * action runs no importer.
 */
package com.garrotix.receivers;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import app.database.EntryStore;

import com.garrotix.db.synchronization.Fendaria;
import app.fendaria.FitBitSync;
import app.fendaria.GoogleFitSync;
import app.fendaria.NightscoutSync;


import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.insulin.PreferenceHelper;

public class AutoImportService extends IntentService {
    public AutoImportService() {
        super("AutoImportService");
    }

    /**
     * Starting through startForegroundService obliges the service to call startForeground shortly
     * after, which onHandleIntent does as its first step; any caller must pass one of the four
     * import actions for work to happen.
     */
    public static void startWithAction(Context context, String action) {
        Intent intent = new Intent(context, AutoImportService.class);
        intent.setAction(action);
        ContextCompat.startForegroundService(context, intent);
    }

    public final void showForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "stickies_channel");
        builder.setSound(null);
        builder.setSmallIcon(2131231398);
        builder.setContentTitle("Diabetes:M synchronization");
        builder.setContentText("Synchronizing data...");
        builder.setColor(ContextCompat.getColor(this, 2131100533));
        // Uses the same channel and the same id 301 as SyncService's foreground notification.
        startForeground(301, builder.build());
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            showForegroundNotification();
            PreferenceHelper.initialize(getBaseContext(), true);
            String action = intent.getAction();

            // Returning here still runs the finally block, so the notification shown above is
            // always removed.
            if (action == null) {
                return;
            }
            intent.getExtras();

            // The checks are separate ifs, but the action is a single string, so at most one
            // importer runs per intent.
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_NIGHTSCOUT")) {
                NightscoutSync nightscoutImporter = new NightscoutSync(getBaseContext());
                nightscoutImporter.sync();
            }
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_GOOGLE_FIT")) {
                EntryStore dbHelper = EntryStore.getInstance(getApplicationContext());
                GoogleFitSync sync_google_fit = new GoogleFitSync(getApplicationContext());
                // Google Fit is given the application context and the shared EntryStore instance
                // rather than the base context the other importers get.
                sync_google_fit.syncGoogleFit(this.getApplicationContext(), dbHelper, null, false);
            }
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_FENDARIA")) {
                Fendaria fendariaImporter = new Fendaria(getBaseContext());
                fendariaImporter.sync();
            }
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_FITBIT")) {
                FitBitSync fitbitImporter = new FitBitSync(getBaseContext());
                fitbitImporter.sync();
            }

        }
        catch (Throwable ignored) {

        }
        finally {
            // Runs after any importer failure too, because the catch above swallows every
            // Throwable.
            stopForeground(true);
        }
    }
}
