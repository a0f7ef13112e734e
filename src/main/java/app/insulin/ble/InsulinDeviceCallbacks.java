/*
 * Reacts to the connection events of one InsulinBleManager and turns its collected sample windows
 * into log entries. onDeviceConnected records when the link started and prepares a delayed task
 * that onDeviceReady starts. flushPendingEvents saves or merges one entry per window, raises the
 * log screen and a notification for a recent dose, then writes a time reset or disconnects.
 * onDeviceDisconnected picks the next step from flags set along the way: a reconnect after link
 * loss, or a delayed task after a requested disconnect.
 */
package app.insulin.ble;

import app.ble.BaseBleManager;
import app.ble.BleServiceStarter;
import app.ble.BleTask;
import app.ble.NotificationTask;
import app.ble.TaskThread;
import app.billing.tasks.MultiTypeHolder;
import app.compat.ActionRunnable2;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.model2.SampleWindow;
import app.ui2.AppUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.comm.dto.ble.BLEDevice;

import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.Set;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public final class InsulinDeviceCallbacks implements BleManagerCallbacks {

  public static final int NO_FLAGS = 0;
  public final InsulinBleManager manager;
  public final Context context;
  /**
   * Created but not started on each connect; onDeviceReady starts it, and the next connect
   * interrupts it if it is still running.
   */
  public TaskThread connectTimer;
  /**
   * Set when flushPendingEvents disconnects on purpose; onDeviceDisconnected reads it once and
   * clears it.
   */
  public boolean reconnectPending = false;
  /**
   * Zero means no connection since the last disconnect; only the first connect after that sets it.
   */
  public long connectStartMillis = 0L;
  /**
   * Set on link loss and cleared on connect; makes onDeviceDisconnected try a reconnect.
   */
  public boolean linkLost = false;
  /**
   * Set when bonding completes during this connection; shortens the delay after a requested
   * disconnect.
   */
  public boolean bonded = false;

  public InsulinDeviceCallbacks(Context context, InsulinBleManager insulinBleManager) {
    this.context = context;
    manager = insulinBleManager;
  }
  
  /**
   * Flushes when windows exist or more than 30 s have passed since connectStartMillis; with
   * connectStartMillis 0 the elapsed time is the whole clock value, far above 30 s. A pending
   * injection flag blocks the final reset or disconnect unless a recent window clears it.
   */
  public final void flushPendingEvents() {
    boolean flush = manager.samples.size() > 0 | (System.currentTimeMillis() - connectStartMillis > 30000);

    BLEDevice device = manager.device;
    boolean isPendingInjection = 
        context.getSharedPreferences("INSULIN_INJECTOR_PREFS", Context.MODE_PRIVATE).getBoolean(
            (device.getInfo().contains("BASAL")
                ? "INSULIN_INJECTOR_PREF_PENDING_BASAL_INJECTION"
                : "INSULIN_INJECTOR_PREF_PENDING_BOLUS_INJECTION"), false);
    if (manager.samples.size() != 0) {
      LogEntry lastSavedEntry = null;

      SampleWindow lastSample = null;
      for (SampleWindow sampleWindow : manager.samples.values()) {
        lastSample = sampleWindow;

        // Device info may hold both BOLUS and BASAL, or neither. BOLUS wins; without it the dose
        // counts as basal, in the dose fields and in the merge check alike.
        final boolean isBolus = device.getInfo().contains("BOLUS");
        final boolean isBasal = device.getInfo().contains("BASAL");
        LogEntry entry = new LogEntry();

        entry.kind = PreferenceHelper.getCurrentUserId();
        entry.deviceId = PreferenceHelper.getDeviceId();
        entry.flagBits = 1;

        // Entries are timed by the window's end.
        entry.timestamp = lastSample.endMillis;
        entry.carbSource = PreferenceHelper.getMedication2Id();
        entry.activity = PreferenceHelper.getMedication1Id();

        // Metric passes only the Celsius figure as the format argument and appends the Fahrenheit
        // one; otherwise the argument holds the Fahrenheit figure and the Celsius number, and
        // "°C)" is appended after. Example: maxValue 20 gives 68°F.
        if (PreferenceHelper.isUnitsMetric()) {
          entry.notes = context.getString( isBolus ? R.string.log_picker_temp_format : R.string.log_picker_temp_basal_format,
              AppUtils.formatTrimmed(lastSample.maxValue, 1)) + "°C (" +
                      AppUtils.formatTrimmed(lastSample.maxValue * 1.8F + 32.0F, 1) + "°F)";
        } else {
          entry.notes = context.getString( isBolus ? R.string.log_picker_temp_format : R.string.log_picker_temp_basal_format,
                  AppUtils.formatTrimmed(lastSample.maxValue * 1.8F + 32.0F, 1) + "°F (" +
                  AppUtils.formatTrimmed(lastSample.maxValue, 1)) + "°C)";
        }
        // Bit 2 marks a bolus entry and bit 4 a basal one, and the merge check below tests the
        // same bits. A dose is copied only when minValue is above zero.
        if(device.getInfo().contains("BOLUS")) {
          entry.bolus = lastSample.minValue > 0 ?  lastSample.minValue : entry.bolus;
          entry.flags = (entry.flags & LogEntry.FLAG_MASK_1) | 2L;
        } else {
          entry.basal = lastSample.minValue > 0 ?  lastSample.minValue : entry.basal;
          entry.flags = (entry.flags & LogEntry.FLAG_MASK_2) | 4L;
        }

        EntryStore store = EntryStore.getInstance(context);

        String dateFormat = PreferenceHelper.getDateFormat() + " " + PreferenceHelper.getTimeFormatPattern(context);
        SimpleDateFormat sdf = new SimpleDateFormat( dateFormat );
        sdf.format(entry.toCalendar().getTime());

        // Merge into an entry within ten minutes that does not yet hold this kind of dose
        LogEntry closestEntry = store.findClosestEntry( entry.timestamp, 600000L);
        // Merges only when the nearby entry does not yet carry this dose kind, so two bolus doses
        // stay separate entries.
        if(closestEntry != null && (isBolus ? (closestEntry.flags & 2L) != 2L : (closestEntry.flags & 4L) != 4L) ) {
          closestEntry.mergeFrom(entry);
          
          store.updateEntry( closestEntry );
          lastSavedEntry = closestEntry;
        } else {
          // Without a positive dose the new entry is not saved, yet it still becomes
          // lastSavedEntry for the notification.
          if(lastSample.minValue > 0) {
            store.saveEntry(entry);
          }
          lastSavedEntry = entry;
        }

      }

      // Only a window that ended less than ten minutes ago opens the log screen and posts the
      // notification; older windows are stored without them.
      if(lastSample != null && (System.currentTimeMillis() - lastSample.endMillis) < 600000L) {
        Intent notificationIntent =
            new Intent(context, LogEntryActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        context.startActivity( notificationIntent );

        float bolus = 0;
        float basal = 0;

        // Info holding both BOLUS and BASAL fills both values.
        if(device.getInfo().contains("BOLUS")) {
          bolus = lastSample.minValue;
        }

        if(device.getInfo().contains("BASAL")) {
          basal = lastSample.minValue;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Posted 500 ms later on the main thread, after the activity start has been requested.
        handler.postDelayed( new NotificationTask(InsulinDeviceCallbacks.this, context, lastSavedEntry, bolus, basal, lastSample ), 500);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
          boolean isBasal = device.getInfo().contains("BASAL");
          // Cancels the pending injection alarm and clears its flag, so the time reset below can
          // run in this same call.
          PendingIntent pendingIntent = BaseBleManager.createAlarmIntent(context, null, isBasal);

          alarmManager.cancel(pendingIntent);
          BaseBleManager.setInjectionPending(context, isBasal, false);
          isPendingInjection = false;
        }
      }

      // Clearing after the loop keeps windows from being logged twice on the next flush.
      manager.samples.clear();
    }

    // With a time reset characteristic, writes reset type 1 and starts BleTask 1 three seconds
    // later. Without one, it disconnects on purpose, and onDeviceDisconnected then waits 1 s if
    // bonded or 31 s otherwise before BleTask 2.
    if (flush && !isPendingInjection) {
      BluetoothGattCharacteristic characteristic = manager.timeResetCharacteristic;
      if(characteristic != null) {
        if(characteristic != null) {
          Objects.toString(InsulinBleManager.timeResetUuid);
          MultiTypeHolder resetType = new MultiTypeHolder(6, new int[]{1});
          BluetoothGattCharacteristic characteristic2 = manager.timeResetCharacteristic;
          manager.writeCharacteristic(characteristic2, resetType.toBytes())
                  .with(new NoOpDataSentCallback()).enqueue();
        }
        new TaskThread(new BleTask(InsulinDeviceCallbacks.this, 1), 3000L).start();
      } else {
        reconnectPending = true;
        manager.disconnect().enqueue();
      }
    }
  }


  @Override
  public void onBatteryValueReceived(BluetoothDevice bluetoothDevice, int value) {
    BleManagerCallbacks.super.onBatteryValueReceived(bluetoothDevice, value);
  }

  @Override
  public void onBonded(BluetoothDevice bluetoothDevice) {
    bonded = true;
    // Starts ActionRunnable2 with code 12 two seconds after bonding.
    new TaskThread(new ActionRunnable2( InsulinDeviceCallbacks.this, 12, bluetoothDevice, false), 2000L).start();
  }

  @Override
  public void onBondingFailed(BluetoothDevice bluetoothDevice) {
  }

  @Override
  public void onBondingRequired(BluetoothDevice bluetoothDevice) {

  }

  @Override
  public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
    // Each new connection clears both flags, so link loss or bonding from an earlier link has no
    // effect.
    linkLost = false;
    bonded = false;
    if (connectStartMillis == 0L) {
      connectStartMillis = System.currentTimeMillis();
    }
    // Interrupting a running timer leaves at most one pending BleTask 0 per connection.
    if (connectTimer != null &&  connectTimer.isAlive() ) {
      connectTimer.interrupt();
    }
    connectTimer = new TaskThread(new BleTask(InsulinDeviceCallbacks.this, 0), 2000L);
  }

  @Override
  public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
  }

  @Override
  public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
    // Reset so the next connect starts a fresh 30 s window for flushPendingEvents.
    connectStartMillis = 0L;
    // Link loss takes precedence over a requested disconnect, and a reconnect happens only for a
    // device still in the saved set.
    if (linkLost) {
      Set<BLEDevice> savedDevices = BleServiceStarter.getSavedDevices( manager.context );
      if (savedDevices.contains( manager.device )) {
        manager.reconnect( manager.device.getDevice() );
      }
    } else if (reconnectPending) {
      // Example: bonded during this link with no time reset characteristic gives 1000 ms; with
      // neither, 31000 ms.
      long delayMillis = manager.timeResetCharacteristic != null || bonded ? 1000L : 31000L;
      BleTask task = new BleTask(this, 2);
      final TaskThread taskThread = new TaskThread(task, delayMillis);
      taskThread.start();
    }

    // Cleared in every case, so one requested disconnect schedules at most one task.
    reconnectPending = false;
  }

  @Override
  public void onDeviceDisconnecting(BluetoothDevice bluetoothDevice) {
  }

  @Override
  public void onDeviceNotSupported(BluetoothDevice bluetoothDevice) {
  }

  @Override
  public void onDeviceReady(BluetoothDevice bluetoothDevice) {
    if (connectTimer != null) {
      connectTimer.start();
    }
  }

  @Override
  public void onError(BluetoothDevice bluetoothDevice, String message, int errorCode) {
  }

  @Override
  public void onLinkLossOccurred(BluetoothDevice bluetoothDevice) {
    linkLost = true;
    // Below Android 8.0 (API 26), a link loss is followed by an explicit disconnect.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      manager.disconnect().enqueue();
    }
  }


  @Override
  public void onServicesDiscovered(BluetoothDevice bluetoothDevice, boolean optionalServicesFound) {
  }

  @Override
  public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice bluetoothDevice) {
    return BleManagerCallbacks.super.shouldEnableBatteryLevelNotifications(bluetoothDevice);
  }
}
