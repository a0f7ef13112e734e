package app.fendaria;

import android.app.Activity;
import android.content.SharedPreferences;

import app.database.EntryStore;
import app.ui2.AnalyticsUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Google Fit sync as a step of BatchSyncTask. The Fit reads answer asynchronously, so
 * execute waits until GoogleFitSync reports the last of them done (finished), at most five
 * minutes.
 */
public final class GoogleFitSyncStep implements SyncStep {
    public Activity activity;
    public GoogleFitSync googleFit;
    public SharedPreferences preferences;
    public BatchSyncTask task;
    public String error;
    private final CountDownLatch done = new CountDownLatch(1);

    @Override
    public void attach(BatchSyncTask task) {
        this.task = task;
    }

    @Override
    public boolean execute() {
        error = googleFit.syncGoogleFit(activity, EntryStore.getInstance(activity), this, true);
        if (error != null) {
            return error.isEmpty();
        }
        try {
            done.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** All Fit reads of this sync have been handled. */
    public void finished() {
        done.countDown();
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public void setResult2(Boolean success) {
        AnalyticsUtils.logEvent(activity, "Database", "Synchronize (Google Fit)", success ? "Success!" : "Failed!", 1L);
    }
}
