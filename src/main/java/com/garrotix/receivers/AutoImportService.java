package com.garrotix.receivers;

import notification.NotificationBuilder;

import compat.ColorCompat;

import database.DatabaseHelper;

import importers.DexcomImporter;
import importers.FitbitImporter;
import importers.GoogleFitImporter;
import importers.NightscoutImporter;

import utils.SystemUtils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import settings.AppSettings;

/**
 * Handles import actions on the IntentService worker thread, one intent at a time. A foreground
 * notification stays up while each intent runs.
 */
public class AutoImportService extends IntentService {
    public AutoImportService() {
        super("AutoImportService");
    }

    public static void startWithAction(Context context, String action) {
        Intent intent = new Intent(context, AutoImportService.class);
        intent.setAction(action);
        SystemUtils.startService(context, intent);
    }

    public final void showForegroundNotification() {
        NotificationBuilder builder = new NotificationBuilder(this, "stickies_channel");
        builder.setSound(null);
        builder.notification.icon = 2131231398;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Diabetes:M synchronization");
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Synchronizing data...");
        builder.color = ColorCompat.getColor(this, 2131100533);
        startForeground(301, builder.build());
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Any Throwable thrown by settings loading or an importer is swallowed here. The finally
        // block still takes the notification down.
        try {
            // The notification is posted before the null-action check, so the early return still
            // reaches stopForeground in the finally block.
            showForegroundNotification();
            AppSettings.load(getBaseContext(), true);
            String action = intent.getAction();

            if (action == null) {
                return;
            }
            intent.getExtras();

            // Actions are matched case-insensitively and each check is independent. An action that
            // matches none of them does nothing.
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_NIGHTSCOUT")) {
                NightscoutImporter nightscoutImporter = new NightscoutImporter(getBaseContext());
                nightscoutImporter.importData();
            }
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_GOOGLE_FIT")) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
                GoogleFitImporter sync_google_fit = new GoogleFitImporter(getApplicationContext());
                sync_google_fit.importData(this.getApplicationContext(), dbHelper, null, false);
            }
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_FENDARIA")) {
                DexcomImporter fendariaImporter = new DexcomImporter(getBaseContext());
                fendariaImporter.importData();
            }
            if (action.equalsIgnoreCase("com.garrotix.ACTION_IMPORT_FITBIT")) {
                FitbitImporter fitbitImporter = new FitbitImporter(getBaseContext());
                fitbitImporter.importData();
            }

        }
        catch (Throwable ignored) {

        }
        finally {
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }
}
