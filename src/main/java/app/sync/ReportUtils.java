package app.sync;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.garrotix.receivers.SyncWorker;

/** TODO */
public class ReportUtils {
    /**
     * Queues a SyncWorker run of the chosen parts. The worker checks the feature flag, login and
     * network itself, so a queued run may end without syncing.
     */
    public static void startSync(Context context, boolean syncProfile, boolean syncSettings, boolean syncConfiguration,
                                 boolean syncEntries, boolean syncEntryPhotos, boolean syncFood) {
        Data data = new Data.Builder()
                .putString("param_action", "com.garrotix.SYNC_DATA")
                .putBoolean("com.garrotix.EXTRA_SYNC_PROFILE", syncProfile)
                .putBoolean("com.garrotix.EXTRA_SYNC_SETTINGS", syncSettings)
                .putBoolean("com.garrotix.EXTRA_SYNC_CONFIGURATION", syncConfiguration)
                .putBoolean("com.garrotix.EXTRA_SYNC_ENTRIES", syncEntries)
                .putBoolean("com.garrotix.EXTRA_SYNC_ENTRY_PHOTOS", syncEntryPhotos)
                .putBoolean("com.garrotix.EXTRA_SYNC_FOOD", syncFood)
                .build();
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(data).build());
    }
}
