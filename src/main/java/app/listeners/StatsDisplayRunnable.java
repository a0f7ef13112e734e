package app.listeners;

import com.garrotix.activities.MainActivity;

import app.insulin.StatsEngine;
import app.insulin.SyncResult;
import app.insulin.UsageStats;
import app.ui2.UiHelper;

/**
 * Posted by MainActivity.loadData to the UI thread once the statistics are loaded: the statistics
 * card shows the most important alert, its coloured level label as the summary and its message as
 * the detail.
 */
public final class StatsDisplayRunnable implements Runnable {
    public final MainActivity activity;
    public final UsageStats snapshot;
    public final SyncResult alert;
    public final StatsEngine stats;
    public final int kind;

    public StatsDisplayRunnable(MainActivity activity, UsageStats snapshot, SyncResult alert, StatsEngine stats, int kind) {
        this.activity = activity;
        this.snapshot = snapshot;
        this.alert = alert;
        this.stats = stats;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.summaryText == null || activity.summaryDetailText == null) return;
        activity.summaryText.setText(UiHelper.toSpanned(alert.level));
        activity.summaryDetailText.setText(alert.message);
    }
}
