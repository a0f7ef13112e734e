package synctask;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrotix.receivers.SyncService;
import com.garrotix.receivers.WearableReceiver;
import com.garrotix.widget.SmallWidgetProvider;
import com.garrotix.widget.WidgetIntentReceiver;

import api.ApiClient;
import api.DiarySync;
import app.insulin.StatsEngine;
import app.ui2.UiHelper;
import latch.LatchReleaser;

/**
 * Sync thread of SyncService.runSync: syncs the chosen parts with the server, refreshes stats,
 * widgets and wearables when entries came in, then frees the user's sync key, broadcasts
 * SYNC_COMPLETED and releases the waiting caller.
 */
public final class SyncRunnable implements Runnable {
    public final boolean syncProfile;
    public final boolean syncSettings;
    public final boolean syncConfiguration;
    public final boolean syncEntries;
    public final boolean syncEntryPhotos;
    public final boolean syncFood;
    public final ApiClient apiClient;
    public final DiarySync diarySync;
    public final boolean isBluetoothSync;
    public final Context context;
    public final LatchReleaser finish;

    public SyncRunnable(boolean syncProfile, boolean syncSettings, boolean syncConfiguration, boolean syncEntries,
                        boolean syncEntryPhotos, boolean syncFood, ApiClient apiClient, DiarySync diarySync,
                        boolean isBluetoothSync, Context context, LatchReleaser finish) {
        this.syncProfile = syncProfile;
        this.syncSettings = syncSettings;
        this.syncConfiguration = syncConfiguration;
        this.syncEntries = syncEntries;
        this.syncEntryPhotos = syncEntryPhotos;
        this.syncFood = syncFood;
        this.apiClient = apiClient;
        this.diarySync = diarySync;
        this.isBluetoothSync = isBluetoothSync;
        this.context = context;
        this.finish = finish;
    }

    @Override
    public void run() {
        try {
            String syncResult = diarySync.sync(null, syncProfile, syncSettings, syncConfiguration, syncEntries, syncEntryPhotos, syncFood);
            // Bluetooth imports count as new entries even when nothing was synced.
            if (isBluetoothSync && "SYNCED_NOTHING".equals(syncResult)) {
                syncResult = "SYNCED_ENTRIES";
            }
            if (!syncResult.startsWith("SYNCED_")) {
                UiHelper.showToastOnMain(context, "Glycolog server sync failed: " + syncResult);
            } else if (!"SYNCED_NOTHING".equals(syncResult)) {
                if ("SYNCED_ENTRIES".equals(syncResult) || "SYNCED_ALL".equals(syncResult)) {
                    StatsEngine.getInstance(context).reloadStats();
                    WidgetIntentReceiver.updateWidgets(context, null);
                    SmallWidgetProvider.updateAllWidgets(context);
                }
                Intent intentNewData = new Intent("com.garrotix.NEW_DATA");
                intentNewData.putExtra("syncResult", syncResult);
                context.sendBroadcast(intentNewData);
                WearableReceiver.sendReply(context, null, "/message_stats", WearableReceiver.buildStatsText(context, StatsEngine.getInstance(context).stats));
            }
        } catch (Exception ex) {
            Log.e("SyncRunnable", Log.getStackTraceString(ex));
            UiHelper.showToastOnMain(context, "Glycolog server sync failed: " + ex);
        } finally {
            SyncService.activeSyncs.remove(apiClient.userId);
            context.sendBroadcast(new Intent("com.garrotix.SYNC_COMPLETED"));
            finish.release();
        }
    }
}
