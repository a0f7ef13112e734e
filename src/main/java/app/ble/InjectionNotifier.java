package app.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import app.database.LogEntry;

/**
 * Watches a dose logged by hand for its insulin pen: if the pen has not reported the injection
 * within ten minutes, an alarm tells the user. The caller marks the dose as pending.
 */
public final class InjectionNotifier {
    public static final long CONFIRM_WINDOW_MILLIS = 600000L;

    public static void notifyInjection(Context context, LogEntry entry, boolean isBasal) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent alarm = BaseBleManager.createAlarmIntent(context, entry, isBasal);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CONFIRM_WINDOW_MILLIS, alarm);
        }
        // The pen can only report while the service keeps it connected.
        BleServiceStarter.startBleService(context);
    }
}
