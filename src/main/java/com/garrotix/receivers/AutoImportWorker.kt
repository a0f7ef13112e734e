/*
 * Runs one scheduled import from an outside data source, chosen by the "auto_import_action" string
 * in the worker's input data. Each branch first checks whether its source is still switched on in
 * preferences; if it is, the branch runs that source's sync, and if not, it cancels the matching
 * unique work. The action strings differ, so at most one branch runs per call. PreferenceHelper
 * must be initialized first because every branch reads its settings. The Nightscout and Fendaria
 * branches catch and log their own exceptions, so those failures still end in success.
 */
package com.garrotix.receivers

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import api.ApiClient
import app.database.EntryStore
import com.garrotix.db.synchronization.Fendaria
import app.fendaria.FitBitSync
import app.fendaria.GoogleFitSync
import app.fendaria.NightscoutSync
import app.insulin.PreferenceHelper
import app.insulin.StatsEngine
import app.oauth.util.CommonUtils
import app.sync.ReportUtils
import app.prefs.PrefsHelper

class AutoImportWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Only an exception escaping runAutoImport reaches the catch, and the result then comes
        // from Result.retry() instead of success. Each source's own catch keeps most failures from getting
        // here.
        return try {
            runAutoImport()
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    fun runAutoImport() {
        val context = applicationContext
        PreferenceHelper.initialize(applicationContext, true)

        // With no action in the input data, the worker does nothing and doWork still returns
        // success.
        val action = inputData.getString("auto_import_action")
            ?: return
        
        if (action.equals("com.garrotix.ACTION_IMPORT_NIGHTSCOUT", ignoreCase = true)) {
            // Nightscout Sync
            if (PreferenceHelper.isNightscoutEnabled()) {
                val nightscoutSync = NightscoutSync(context)

                // NightscoutSync.initialized is a shared flag that is set before the sync and
                // cleared in finally. A run that finds it already set skips Nightscout entirely.
                if (!NightscoutSync.initialized) {
                    try {
                        NightscoutSync.initialized = true
                        val checkName = PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_LAST_CHECK_TIME")
                        val lastTimeChecked = PreferenceManager.getDefaultSharedPreferences(nightscoutSync.context).getLong("" + checkName, 0)
                        var syncPeriodInMinutes = nightscoutSync.syncIntervalMinutes
                        // The interval is converted from minutes to milliseconds; for example, 15
                        // minutes gives 900000 ms.
                        val syncPeriod = syncPeriodInMinutes * 60 * 1000L // convert to milliseconds
                        // An interval of 0 means Nightscout never syncs from here. If no check
                        // time is stored, the stored value reads as 0, so the elapsed time is
                        // large and the first run syncs.
                        if (syncPeriodInMinutes != 0 && PreferenceHelper.getServerTimeMillis() - lastTimeChecked >= syncPeriod) {
                            nightscoutSync.sync()
                        }
                    } catch (ex: Exception) {
                        Log.e("AutoImportWorker", Log.getStackTraceString(ex))
                    } finally {
                        NightscoutSync.initialized = false
                    }
                }
            } else {
                // Disable sync
                val workManagerInstance = WorkManagerImpl.getInstance(context)
                // Cancels any unique work named "AutoImportWorker" followed by the action, for
                // example "AutoImportWorkercom.garrotix.ACTION_IMPORT_NIGHTSCOUT". This keeps the
                // turned-off source from being run again under that name.
                workManagerInstance.cancelUniqueWork("AutoImportWorker$action")
            }
        }

        if (action.equals("com.garrotix.ACTION_IMPORT_GOOGLE_FIT", ignoreCase = true)) {
            if (PreferenceHelper.prefs.getBoolean("pref_use_google_fit", false)) {
                val entryStore = EntryStore.getInstance(applicationContext)

                val googleFitSync = GoogleFitSync(applicationContext)
                googleFitSync.syncGoogleFit(applicationContext, entryStore, null, false)
            } else {
                // Disable sync
                val workManagerInstance = WorkManagerImpl.getInstance(context)
                workManagerInstance.cancelUniqueWork("AutoImportWorker$action")
            }
        }

        if (action.equals("com.garrotix.ACTION_IMPORT_FENDARIA", ignoreCase = true)) {
            if (PreferenceHelper.isUseFendaria()) {
                val fendariaSync = Fendaria(context)

                try {
                    if (PreferenceHelper.isUseFendaria()) {
                        // Without a network connection, the Fendaria run is skipped silently and
                        // nothing is written.
                        if (PreferenceHelper.isNetworkConnected(Fendaria.appContext)) {
                            val client = ApiClient(Fendaria.appContext)

                            val lastFendariaSyncTimeString = client.getText("/diary/entries/get_fendaria_timestamp")
                            // The last character of the server reply is dropped before parsing, so
                            // "12345X" gives 12345. An empty or non-numeric reply throws, and the
                            // catch below skips this whole Fendaria run.
                            var lastFendariaSyncTime = lastFendariaSyncTimeString.substring(0, lastFendariaSyncTimeString.length - 1).toLong()
                            if (lastFendariaSyncTime == 0L) {
                                // sync last month if it's the first sync
                                lastFendariaSyncTime = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30 // default sync last month
                            }

                            val currentTime = PreferenceHelper.getServerTimeMillis()

                            val prefsHelper = PrefsHelper.edit(Fendaria.appContext)
                            // The local last-sync time is written before fetchRange runs, so it is
                            // already stored even when the fetch or the later POST throws.
                            prefsHelper.putLongPref(currentTime, PreferenceHelper.getUserScopedKey("PREF_FENDARIA_LAST_SYNC_TIME"))
                            prefsHelper.commitEdits()

                            // Fetches the window from the previous server timestamp up to
                            // currentTime and returns how many entries were inserted.
                            val inserted = fendariaSync.fetchRange(lastFendariaSyncTime, currentTime)

                            // Save fendaria timestamp on server
                            val fendariaSyncTimeText = "" + currentTime
                            // Sends currentTime, the same upper bound given to fetchRange, as a
                            // plain-text POST body.
                            CommonUtils.requestString(client.baseUrl + "/diary/entries/set_fendaria_timestamp", "POST", client.requestHeaders, client.cookies, fendariaSyncTimeText, true, "text/plain")

                            if (inserted > 0) {
                                // reload stats if something has changed
                                val engine = StatsEngine.getInstance(Fendaria.appContext)
                                engine.reloadStats()

                                // Sync data to server
                                ReportUtils.startSync(Fendaria.appContext, false, false, false, true, false, false)
                            }

                            // Mark the time we checked for Fendaria updates
                            val prefs = PrefsHelper.edit(Fendaria.appContext)
                            val name = PreferenceHelper.getUserScopedKey("PREF_FENDARIA_LAST_CHECK_TIME")
                            // This check time is written only when every step above succeeded. Any
                            // exception jumps to the catch and leaves the old value in place.
                            prefs.putLongPref(PreferenceHelper.getServerTimeMillis(), name)
                            prefs.commitEdits()
                        }
                    }
                } catch (ex: Exception) {
                    Log.e("AutoImportWorker", Log.getStackTraceString(ex))
                }
            } else {
                // Disable sync
                val workManagerInstance = WorkManagerImpl.getInstance(context)
                workManagerInstance.cancelUniqueWork("AutoImportWorker$action")
            }
        }

        if (action.equals("com.garrotix.ACTION_IMPORT_FITBIT", ignoreCase = true)) {
            if (PreferenceHelper.prefs.getBoolean("pref_use_fitbit", false)) {
                val fitBitSync = FitBitSync(context)
                // Unlike the other sources, FitBit has no catch of its own, so an exception here
                // reaches doWork and leads to Result.retry().
                fitBitSync.sync()
            } else {
                // Disable sync
                val workManagerInstance = WorkManagerImpl.getInstance(context)
                workManagerInstance.cancelUniqueWork("AutoImportWorker$action")
            }
        }
    }
}
