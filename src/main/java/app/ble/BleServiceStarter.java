/*
 * Keeps the saved BLE device list as JSON under BLE_DEVICE_LIST in BLE_DEVICES_PREFS and starts
 * and binds BLEService. startBleService clears the list when the current user id is zero or less.
 * Otherwise, when at least one device is saved and no service is bound, it starts the service (as
 * a foreground service from Android O) and binds it through a shared instance whose
 * ServiceConnectionListener fills in service. saveDevice and clearDevices each read the list,
 * change it and write it back. clearDevices also cancels the no-recent-data alarm when a saved
 * device name starts with miao or blu.
 */
package app.ble;

import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.ui2.AnalyticsUtils;
import app.ui2.AppUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.google.gson.Gson;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.receivers.CGMNoRecentDataBroadcastReceiver;
import com.garrotix.receivers.ble.BLEService;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class BleServiceStarter {
    /**
     * Created lazily on the first start and keeps the context of that first caller.
     */
    public static BleServiceStarter instance;

    /**
     * Set and cleared by the kind 0 ServiceConnectionListener; null means unbound, so
     * startBleService will start and bind again.
     */
    public BLEService service;
    public final Context context;
    public final ServiceConnectionListener connection = new ServiceConnectionListener(this, 0);

    public BleServiceStarter(Context context) {
        this.context = context;
    }

    public static void startBleService(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        int userId = PreferenceHelper.getCurrentUserId();
        if (userId <= 0) {
            clearDevices(context);
        } else {
            Set savedDevices = getSavedDevices(context);
            if (savedDevices.size() > 0) {
                if (instance == null) {
                    instance = new BleServiceStarter(context);
                }

                BleServiceStarter starter = instance;
                if (starter.service == null) {
                    Context starterContext = starter.context;
                    Intent intent = new Intent(starterContext, BLEService.class);
                    String tag = AppUtils.encodedTag;
                    PackageManager packageManager = starterContext.getPackageManager();
                    Intent explicitIntent = null;
                    List services = packageManager.queryIntentServices(intent, 0);
                    // An explicit component is used only when exactly one service matches; with
                    // none or several, the implicit intent is started instead.
                    if (services != null && services.size() == 1) {
                        ResolveInfo resolveInfo = (ResolveInfo)services.get(0);
                        ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                        ComponentName component = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                        explicitIntent = new Intent(intent);
                        explicitIntent.setComponent(component);
                    }

                    if (explicitIntent != null) {
                        if (sdkInt < Build.VERSION_CODES.O) {
                            starterContext.startService(explicitIntent);
                        } else {
                            CompatApi.startForegroundService(starterContext, explicitIntent);
                        }
                    } else if (sdkInt < Build.VERSION_CODES.O) {
                        starterContext.startService(intent);
                    } else {
                        CompatApi.startForegroundService(starterContext, intent);
                    }

                    // Binding always uses the implicit intent; flag 1 is Context.BIND_AUTO_CREATE.
                    starterContext.bindService(intent, starter.connection, 1);
                }
            }

        }
    }

    public static Set<BLEDevice> getSavedDevices(Context context) {
        String listKey = "BLE_DEVICE_LIST";
        // A missing key yields "[]", so callers get an empty set rather than null.
        String stringJson = context.getSharedPreferences("BLE_DEVICES_PREFS", Context.MODE_PRIVATE).getString(listKey,"[]");
        return new Gson().fromJson(stringJson, (new BleDeviceSetToken()).getType());
    }

    /**
     * Returns {bolus, basal} counts among type 3 devices. Example: infos "BOLUS", "BASAL" and
     * "BOLUS BASAL" give {2, 1}, because BOLUS is checked first.
     */
    public static int[] countBolusBasalDevices(Context context) {
        int[] counts = new int[]{0, 0};
        for (BLEDevice bleDevice : getSavedDevices(context)) {
            if (bleDevice.getType() == 3) {
                if (bleDevice.getInfo().contains("BOLUS")) {
                    counts[0]++;
                } else if (bleDevice.getInfo().contains("BASAL")) {
                    counts[1]++;
                }
            }
        }
        return counts;
    }

    public static void saveDevice(Context context, BLEDevice device) {
        Set savedDevices = getSavedDevices(context);
        // Set semantics mean a device equal to one already saved is not added twice.
        savedDevices.add(device);
        TaggedHolder q = PrefsHelper.edit(context, "BLE_DEVICES_PREFS");
        q.putStringIfEnabled("BLE_DEVICE_LIST", new Gson().toJson(savedDevices), true);
        q.commitEdits();
        AnalyticsUtils.logEvent(context, "Device", "Add Bluetooth Device", device.getBrand(), 1L);
    }

    public static void clearDevices(Context context) {
        Iterator iterator = getSavedDevices(context).iterator();
        while (true) {
            if (iterator.hasNext()) {
                BLEDevice device = (BLEDevice) iterator.next();
                // The prefix test ignores case, and the loop stops at the first match, so the
                // alarm is cancelled at most once.
                if (device.getName().toLowerCase().startsWith("miao") || device.getName().toLowerCase().startsWith("blu")) {
                    CGMNoRecentDataBroadcastReceiver.cancelNoRecentDataAlarm(context);
                    break;
                }
            } else {
                break;
            }
        }
        TaggedHolder q = PrefsHelper.edit(context, "BLE_DEVICES_PREFS");
        // The whole key is removed, so the next getSavedDevices returns an empty set.
        q.removePref("BLE_DEVICE_LIST");
        q.commitEdits();
    }
}
