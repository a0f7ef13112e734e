package app.ble;

import android.content.Context;
import android.content.Intent;

import app.database.LogEntry;
import app.insulin.ble.InsulinDeviceCallbacks;
import app.model2.SampleWindow;
import app.ui2.AppUtils;

import com.garrotix.activities.LogEntryActivity;

/**
 * Hands a dose an insulin pen reported to the entry screen. It runs shortly after that screen was
 * started, so the intent reaches it through onNewIntent: the entry the dose was merged into, or a
 * draft with the dose, its time and the pen's note.
 */
public final class NotificationTask implements Runnable {
    public static final String ACTION = "com.garrotix.NEW_INSULIN_FROM_DEVICE";

    public final InsulinDeviceCallbacks callbacks;
    public final Context context;
    public final LogEntry entry;
    public final float bolus;
    public final float basal;
    public final SampleWindow sample;

    public NotificationTask(InsulinDeviceCallbacks callbacks, Context context, LogEntry entry, float bolus, float basal, SampleWindow sample) {
        this.callbacks = callbacks;
        this.context = context;
        this.entry = entry;
        this.bolus = bolus;
        this.basal = basal;
        this.sample = sample;
    }

    @Override
    public void run() {
        Intent intent = new Intent(context, LogEntryActivity.class);
        intent.setAction(ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("ENTRY_ID", entry != null ? entry.externalId : -1L);
        intent.putExtra("EXTRA_LOG_ENTRY_TIME", sample != null ? sample.endMillis : System.currentTimeMillis());
        intent.putExtra("bolus", bolus > 0 ? AppUtils.formatTrimmed(bolus, 2) : "");
        intent.putExtra("basal", basal > 0 ? AppUtils.formatTrimmed(basal, 2) : "");
        intent.putExtra("notes", entry != null ? entry.notes : null);
        context.startActivity(intent);
    }
}
