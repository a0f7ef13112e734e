/*
 * Lists each kind of monitor, linking its wire name, the broadcast intent actions that trigger it,
 * the Android permissions it needs and the handler class that processes it. parseAction maps an
 * incoming action to its type, and parseName maps a wire name back to its constant. Actions,
 * permissions and handler may each be null, so callers must check before using them.
 */
package com.talsanix.client.entities;

import android.Manifest;
import android.content.Intent;

import com.talsanix.monitors.handlers.BeaconScanHandler;
import com.talsanix.monitors.handlers.GeoDataHandler;
import com.talsanix.monitors.handlers.GeofenceHandler;
import com.talsanix.monitors.handlers.InfoUpdateHandler;
import com.talsanix.monitors.handlers.InstalledAppsHandler;
import com.talsanix.monitors.handlers.LocationProviderStatusHandler;
import com.talsanix.monitors.handlers.MonitorHandler;
import com.talsanix.monitors.handlers.PowerHandler;
import com.talsanix.monitors.handlers.WifiDataHandler;

public enum MonitorType {
    GeoData("location",
	new String[] {
	    "com.talsanix.action.LOCATION_CHANGE",
	    "com.talsanix.action.LOCATION_CHANGE_OWN_GPS",
	    "com.talsanix.action.LOCATION_CHANGE_PASSIVE"
        },
	new String[] {
	    Manifest.permission.ACCESS_FINE_LOCATION
	},
	GeoDataHandler.class),

    GeofenceData("geofences",
        new String[] {
            "com.talsanix.action.INTENT_ACTION_GEOFENCE_UPDATE",
            "com.talsanix.action.FETCH_GEOFENCES_FROM_SERVER"
        },
        new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
        },
        GeofenceHandler.class),

    WifiData("wifi_info",
	new String[] {
	    "com.talsanix.action.REQUEST_WIFI_MONITOR"
	},
	new String[] {
	    Manifest.permission.ACCESS_NETWORK_STATE,
	    Manifest.permission.ACCESS_WIFI_STATE
	},
	WifiDataHandler.class),

    Beacons("beacon_scan",
        new String[] {
            "com.talsanix.action.BEACON_DETECTED"
        },
        new String[] {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        },
        BeaconScanHandler.class),

    Power("power_info",
	new String[] {
	    Intent.ACTION_POWER_CONNECTED,
	    Intent.ACTION_POWER_DISCONNECTED
            },
        null,
	PowerHandler.class),


    /**
     * With no actions, permissions or handler, this type cannot be reached through parseAction and
     * cannot be wrapped in a MonitorJsonEnvelope.
     */
    MediaFiles("media", null, null, null),

    PushRecived("push_received",
	new String[] {
	    "com.talsanix.action.PUSH_RECIVED"
	},
	null, 
        null),


    PushConsumed("push_consumed",
	new String[] {
	    "com.talsanix.action.PUSH_CONSUMED"
	},
	null,
        null),

    LocationProviderStatus("location_provider_status",
            new String[] {
		    "android.location.PROVIDERS_CHANGED"
        },
        null,
        LocationProviderStatusHandler.class),

    /**
     * Having no actions, this type is never returned by parseAction and is reached only through
     * parseName.
     */
    InstalledApps("android_installed_apps",
        null,
        null,
	InstalledAppsHandler.class),

    InfoUpdate("info_update",
        new String[]{
            "com.talsanix.action.SEND_USER_UPDATE"
		},
        null,
	InfoUpdateHandler.class);

    private String mName;
    private String[] mBrodcastActions;
    private String[] mPermissions;
    private Class<? extends MonitorHandler> mHandler;

    MonitorType(String name, String[] actions, String[] permissions, Class<? extends MonitorHandler> handler) {
	mName = name;
	mBrodcastActions = actions;
	mPermissions = permissions;
	mHandler = handler;
    }

    /**
     * @return a monitor that handles the given action, null otherwise
     */
    public static MonitorType parseAction(String action){
        MonitorType ret = null;

        // The outer loop does not stop on a match, so if two types listed the same action, the one
        // declared later would win. A null or unknown action yields null.
        for (MonitorType m: MonitorType.values()) {
            if ((m.getActions() != null) && (m.getActions().length > 0)) {
                for (String a : m.getActions()) {
                    if (a.equals(action)) {
                        ret = m;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A null name throws NullPointerException and an unknown name returns null; each new constant
     * needs its own branch here to be parsed.
     */
    public static MonitorType parseName(String name) {
	if (name.equals("location")) 
	    return GeoData;
	else if (name.equals("wifi_info"))
	    return WifiData;
	else if (name.equals("beacon_scan"))
	    return Beacons;
	else if (name.equals("power_info"))
	    return Power;
	else if (name.equals("media"))
	    return MediaFiles;
	else if (name.equals("push_received"))
	    return PushRecived;
	else if (name.equals("push_consumed"))
	    return PushConsumed;
        else if (name.equals("location_provider_status"))
            return LocationProviderStatus;
        else if (name.equals("android_installed_apps"))
	    return InstalledApps;
	else if (name.equals("info_update"))
	    return InfoUpdate;
	else if (name.equals("geofences"))
        return GeofenceData;

	return null;
    }

    /**
     * Returns the internal array itself, which may be null.
     */
    public String[] getActions() {
	return mBrodcastActions;
    }

    public Class<? extends MonitorHandler> getHandler() {
	return mHandler;
    }

    public String getName() {
	return mName;
    }

    public String[] getPermissions() {
	return mPermissions;
    }
}
