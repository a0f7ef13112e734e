package app.ble;

import android.content.Context;
import android.content.Intent;

import app.database.LogEntry;
import app.insulin.ble.InsulinDeviceCallbacks;
import app.model2.SampleWindow;

/**
 * Tells the open screens about a dose an insulin pen reported. It runs shortly after the entry
 * screen was started, so that screen can take the dose into its form.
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
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("entry_id", entry != null ? entry.externalId : -1L);
        intent.putExtra("t", sample != null ? sample.endMillis : System.currentTimeMillis());
        intent.putExtra("bolus", bolus);
        intent.putExtra("basal", basal);
        intent.putExtra("note", entry != null ? entry.notes : null);
        context.sendBroadcast(intent);
    }
}
