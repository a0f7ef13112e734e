/*
 * Bound service that lets an add-on push log entries into the app's store through the binder
 * returned by onBind. importAddonEntries writes the whole list inside one repository transaction
 * and thins sensor readings. It merges each entry into any stored entry within one minute or else
 * saves it as new. When anything was imported, it afterwards reloads statistics and starts a sync.
 */
package com.garrotix.receivers;

import api.ApiClient;

import app.database.EntryStore;
import app.database.LogEntry;

import app.bridge.DataProviderBinder;

import app.sync.ReportUtils;

import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garrotix.comm.dto.addons.AddonLogEntry;

import java.util.List;

public class DataProviderService extends Service
{

    public final DataProviderBinder binder = new DataProviderBinder(DataProviderService.this);

    @Override
    public final IBinder onBind( Intent intent )
    {
        return binder;
    }


    public final void importAddonEntries( final List<AddonLogEntry> entries ) throws Exception
    {
        EntryStore repo = EntryStore.getInstance(getBaseContext());
        long latestCGMTimestamp = 0L;
        // The newest stored sensor entry seeds the spacing check; with none, 0 lets the first
        // sensor entry through.
        LogEntry latestEntry = repo.findLatestEntryWith(System.currentTimeMillis(), "is_sensor");
        if( latestEntry != null )
        {
            latestCGMTimestamp = latestEntry.timestamp;
        }

        boolean importedEntries = false;

        try
        {
            repo.beginTransaction();

            // Sensor entries are kept at least 15 minutes (900,000 ms) after the last accepted
            // one. Example: stored sensor at 10:00, incoming 10:05 is skipped, 10:16 is imported
            // and becomes the reference, and 10:20 is then skipped. A sensor entry older than the
            // reference gives a negative difference and is skipped too.
            long cgmLatest = latestCGMTimestamp;
            for (AddonLogEntry entry : entries)
            {
                // Ignore sensor data closer than 15 minutes.
                if( entry.isSensor() && ( entry.getDateTime() - cgmLatest < ( 1000 * 60 * 15 ) ) )
                {
                    continue;
                }

                // Set for any entry that passes the filter, sensor or not, and this is what
                // triggers the post-processing after the transaction.
                importedEntries = true;

                // Add to database
                int category = PreferenceHelper.getMealTimeCategory( entry.getDateTime(), true );
                // An existing entry within 60,000 ms of the incoming time is updated instead of
                // adding a near-duplicate.
                LogEntry existingEntry = repo.findClosestEntry(entry.getDateTime(), 1000 * 60);
                LogEntry importFieldsEntry = new LogEntry(0,
                        entry.getDateTime(),
                        entry.getGlucose(),
                        entry.getCarbs(),
                        entry.getBasalInsulin(),
                        entry.getBolusInsulin(),
                        PreferenceHelper.getMedication2Id(),
                        PreferenceHelper.getMedication1Id(),
                        PreferenceHelper.getWeightKg(),
                        BasalRateUtils.getValueAt( entry.getDateTime(), "pref_carbohydrates_ratios" ),
                        BasalRateUtils.getValueAt( entry.getDateTime(), "pref_insulin_sensitivities" ),
                        category,
                        entry.getNote());
                importFieldsEntry.fat = entry.getFat();
                importFieldsEntry.protein = entry.getProtein();
                importFieldsEntry.calories = (int) entry.getCalories();
                importFieldsEntry.isSensor = entry.isSensor();
                // Estimated readings are stored with flags 1, all others with 0.
                importFieldsEntry.flags = entry.isEstimated() ? 1L : 0L;
                importFieldsEntry.flagBits = 1;

                if (existingEntry != null)
                {
                    // After mergeFrom, isSensor and flagBits are set again explicitly so they
                    // follow the imported entry.
                    existingEntry.mergeFrom(importFieldsEntry);
                    existingEntry.isSensor = entry.isSensor();
                    existingEntry.flagBits = 1;
                    repo.updateEntry(existingEntry);
                }
                else
                {
                    repo.saveEntry(importFieldsEntry);
                }

                // remember last sensor entry for future loop comparisons
                if( entry.isSensor() )
                {
                    cgmLatest = entry.getDateTime();
                }
            }

            // Reached only when every entry was handled; an exception skips it and is rethrown to
            // the caller, while endTransaction still runs.
            repo.markTransactionSuccessful();
        }
        catch( Exception ex )
        {
            Log.getStackTraceString( ex );
            throw ex;
        }
        finally
        {
            repo.endTransaction();
        }

        // Post Processing
        if( importedEntries )
        {
            // Reload stats
            StatsEngine.getInstance( getBaseContext() ).reloadStats();

            // Sync
            if( PreferenceHelper.isFeatureFlagEnabled() )
            {
                Context mContext = getBaseContext();
                ApiClient apiClient = new ApiClient(mContext);
                PreferenceHelper.getCurrentUserId();
                EntryStore.getInstance(apiClient.appContext.getApplicationContext());
                // This check runs after the transaction has ended, so a caller that gets "Not
                // logged in!" already has its entries stored; only the sync is skipped.
                if (!ApiClient.loggedIn || apiClient.needsLogin())
                {
                    throw new Exception("Not logged in!");
                }
                ReportUtils.startSync(getBaseContext(), false, false, false, true, false, false);
            }
        }
    }
}
