/*
 * Runs server syncs in the background. doWork turns a WorkManager request into a call to runSync,
 * and runSync can also be called directly. runSync returns early unless the feature flag is on,
 * the user is logged in and the network is up. It then claims the user's id in a shared set, so
 * only one sync per user runs at a time. The outcome of DiarySync decides which toasts, stats
 * reloads, widget updates and broadcasts follow. SYNC_STARTED and SYNC_COMPLETED broadcasts
 * bracket every sync that gets past the claim.
 */
package com.garrotix.receivers

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import api.ApiClient
import api.DiarySync
import com.garrotix.R
import com.garrotix.widget.SmallWidgetProvider
import com.garrotix.widget.WidgetIntentReceiver
import app.insulin.PreferenceHelper
import app.insulin.StatsEngine
import app.ui2.UiHelper
import app.prefs.PrefsHelper

/**
 * Runs runSync for "com.garrotix.SYNC_DATA" with the flags from inputData.
 * "com.garrotix.UPDATE_BASAL" syncs entries only.
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * A missing action gives failure, and an unknown action gives success with nothing done.
     * Exceptions give failure rather than retry, so WorkManager does not run the request again.
     */
    override fun doWork(): Result {
        return try {
            val context = applicationContext
            PreferenceHelper.initialize(applicationContext, true)

            val action = inputData.getString("param_action")
                ?: return Result.failure()

            if (action.equals("com.garrotix.SYNC_DATA", ignoreCase = true)) {
                val bluetooth = inputData.getBoolean("com.garrotix.EXTRA_IS_BLUETOOTH", false)
                val syncProfile = inputData.getBoolean("com.garrotix.EXTRA_SYNC_PROFILE", false)
                val syncSettings = inputData.getBoolean("com.garrotix.EXTRA_SYNC_SETTINGS", false)
                val syncConfiguration = inputData.getBoolean("com.garrotix.EXTRA_SYNC_CONFIGURATION", false)
                val syncEntries = inputData.getBoolean("com.garrotix.EXTRA_SYNC_ENTRIES", false)
                val syncEntryPhotos = inputData.getBoolean("com.garrotix.EXTRA_SYNC_ENTRY_PHOTOS", false)
                val syncFood = inputData.getBoolean("com.garrotix.EXTRA_SYNC_FOOD", false)

                runSync(context, bluetooth, syncProfile, syncSettings, syncConfiguration, syncEntries, syncEntryPhotos, syncFood)
            } else if (action.equals("com.garrotix.UPDATE_BASAL", ignoreCase = true)) {
                runSync(context, false, false, false, false, true, false, false)
            }

            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }

    companion object {
        @JvmField
        val activeSyncs = HashSet<String>()

        fun runSync(context: Context, isBluetooth: Boolean, syncProfile: Boolean, syncSettings: Boolean, syncConfiguration: Boolean, syncEntries: Boolean, syncEntryPhotos: Boolean, syncFood: Boolean) {
            // Check if feature flag is enabled
            if (!PreferenceHelper.isFeatureFlagEnabled()) {
                return
            }

            // Check if user is already being synced
            val apiClient = ApiClient(context)

            // This is a quick early exit. The add below is what actually decides who runs, because
            // another thread can claim the id between these two checks.
            if (synchronized(activeSyncs) { activeSyncs.contains(apiClient.userId.toString()) }) {
                return
            }

            // Check if feature flag is enabled
            if (!PreferenceHelper.isFeatureFlagEnabled()) {
                return
            }

            // Check if user is logged in
            if (!ApiClient.loggedIn) {
                // User not logged in
                return
            }

            // Check if network is connected
            if (!PreferenceHelper.isNetworkConnected(context)) {
                return
            }

            // Check if user is already logged in
            if (apiClient.needsLogin()) {
                // Together with the checks above, a sync proceeds only when ApiClient.loggedIn is
                // true and needsLogin() is false.
                return
            }

            // add returns false when the id is already present, so only one concurrent caller per
            // user gets past here.
            if (!synchronized(activeSyncs) { activeSyncs.add(apiClient.userId.toString()) }) {
                return
            }

            val diarySync = DiarySync(apiClient)
            // SYNC_STARTED is sent only after the claim, and the finally block always follows it
            // with SYNC_COMPLETED.
            context.sendBroadcast(Intent("com.garrotix.SYNC_STARTED"))
            try {
                // If any part is requested, a data sync runs. With every flag false, only the
                // cloud messaging token is posted.
                if (syncProfile || syncSettings || syncConfiguration || syncEntries || syncEntryPhotos || syncFood) {
                    // Sync Data
                    var syncResult = diarySync.sync(null, syncProfile, syncSettings, syncConfiguration, syncEntries, syncEntryPhotos, syncFood)
                    if (isBluetooth && syncResult == "SYNCED_NOTHING") {
                        // Bluetooth imports count as new entries even when nothing was synced
                        syncResult = "SYNCED_ENTRIES"
                    }

                    // Any result not starting with "SYNCED_" is treated as an error text and shown
                    // in a toast.
                    if (!syncResult.startsWith("SYNCED_")) {
                        UiHelper.showToastOnMain(context, "Glycolog server sync failed: $syncResult")
                    } else if (syncResult == "SYNCED_NOTHING") {
                        // Nothing changed
                    } else {
                        if (syncResult === "SYNCED_SETTINGS") {
                            val prefs = PrefsHelper.edit(context)
                            prefs.putBooleanPref("LastAutoSyncNotificationSettingsUpdate", true)
                            prefs.commitEdits()

                            UiHelper.showToastOnMain(context, context.getString(R.string.settings_synced_to_your_device_))
                        } else {
                            if (syncResult === "SYNCED_ENTRIES" || syncResult === "SYNCED_ALL") {
                                // Reload engine stats
                                val engine = StatsEngine.getInstance(context)
                                engine.reloadStats()

                                // Update home screen widgets
                                WidgetIntentReceiver.updateWidgets(context, null)
                                SmallWidgetProvider.updateAllWidgets(context)
                            }

                            // Listeners get the raw result string in the "syncResult" extra.
                            val intentNewData = Intent("com.garrotix.NEW_DATA")
                            intentNewData.putExtra("syncResult", syncResult)
                            context.sendBroadcast(intentNewData)

                            // Send new stats to Wearables
                            WearableReceiver.sendReply(context, null, "/message_stats", WearableReceiver.buildStatsText(context, StatsEngine.getInstance(context).stats))

                            // Update last sync date
                            val prefs = PrefsHelper.edit(context)
                            // The last sync time is stored as device wall-clock milliseconds.
                            prefs.putLongPref(System.currentTimeMillis(), "AutoSyncTimerLastUpdate")
                            prefs.commitEdits()
                        }
                    }
                } else {
                    // Just update Cloud Messaging Token
                    apiClient.postText("/user/profile/update_comm_token", PreferenceHelper.getCloudMessagingToken())
                }
            } catch (ex: Exception) {
                // Exceptions are logged and not rethrown, so doWork still reports success.
                Log.e("SyncWorker", "Sync failed: " + ex.message, ex)
            } finally {
                // Releasing the id in finally frees the user even after a failure. Otherwise every
                // later sync for that user would stop at the early check.
                synchronized(activeSyncs) { activeSyncs.remove(apiClient.userId.toString()) }

                context.sendBroadcast(Intent("com.garrotix.SYNC_COMPLETED"))
            }
        }
    }
}
