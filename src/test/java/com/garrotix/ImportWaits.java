package com.garrotix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlarmManager;

/** What the import tests wait for: a condition on the main looper, an import's alarm and its work. */
public final class ImportWaits {
    private ImportWaits() {
    }

    /** Runs the main looper until the condition holds (30 s at most), then asserts it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 300);
    }

    /** Runs the main looper until the condition holds (at most the given rounds of 100 ms), then asserts it. */
    public static void waitFor(BooleanSupplier condition, int maxRounds) throws InterruptedException {
        for (int i = 0; i < maxRounds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper for the given rounds of 100 ms. */
    public static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The alarm that starts the given receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    /** True when AutoImportWorker's work for the action has run to its end. */
    public static boolean importDone(Context app, String action) {
        try {
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoImportWorker" + action).get()) {
                if (!work.getState().isFinished()) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
