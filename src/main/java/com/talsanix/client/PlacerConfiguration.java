/*
 * Process-wide settings store for the client: one lazily created instance holds monitor on/off
 * flags, timing intervals in milliseconds, signal thresholds and behaviour options. Monitor flags
 * live in a list indexed by MonitorType ordinal, and each per-monitor setter and getter reads or
 * writes one slot of it. getEnabledMonitorTypes and getMonitorActions derive their results by
 * scanning that list. Only getInstance and the three methods touching the no-runtime-permission
 * set are synchronized; every other accessor reads or writes fields without locking.
 */
package com.talsanix.client;

import android.text.TextUtils;

import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlacerConfiguration {

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static PlacerConfiguration instance;

    private boolean pushEnabled = false;
    private boolean locationFlag = false;
    private boolean externalFlag = false;
    private boolean optionAlternate = false;
    private boolean forceFlag = false;
    private boolean optionEnabled = true;
    /**
     * Plain values with setters; nothing in this class checks their range or relation to each
     * other.
     */
    private int geofenceCountLimit = 20;
    private int maxGeofencesToUse = 50;
    private boolean defaultInfoUpdate = true;
    /**
     * One Boolean per MonitorType, at position ordinal(); its size must equal
     * MonitorType.values().length or the ordinal lookups below go out of bounds.
     */
    private List<Boolean> monitorStates;
    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes; the other interval fields use the same
     * minutes-times-milliseconds form, e.g. 120 * 60 * 1000 = 7200000 ms, two hours.
     */
    private int checkIntervalMs = 3 * 60 * 1000;
    private int longIntervalMs = 120 * 60 * 1000;
    private int pauseIntervalMs = 4*60*1000;
    private int idleIntervalMs = 30 * 60 * 1000;
    /**
     * Held as long, unlike most intervals, and returned as long by getShortIntervalMs; 40 * 1000 =
     * 40000 ms.
     */
    private long shortIntervalMs = 40*1000;
    private int sampleCount = 300;
    private int waitIntervalMs = 2 * 60 * 1000;
    private int hourIntervalMs = 60 * 60 * 1000;
    private long retryIntervalMs = 2 * 60 * 1000;
    private long maxIntervalMs = 15 * 60 * 1000;
    private long refreshIntervalMs = 3 * 60 * 1000;
    /**
     * Signal strength cutoffs in dBm; -75 is weaker than the beacon cutoff of -65.
     */
    private int wifiThresholdDbm = -75;
    private int beaconThresholdDbm = -65;
    private int scanTimeoutMs = 2 * 60 * 1000;
    /**
     * Read and changed only through synchronized methods.
     */
    private Set<String> monitorsWithoutRtPermissions = new HashSet<String>();
    private Set<Object> pendingObjects = new HashSet<Object>();
    private int batchSize = 100;
    private boolean optionEnterStaticByWifi = true;
    private boolean optionEnterStaticByBeacons = true;
    private boolean optionDisplayNotifications = false;
    private boolean optionLegacyFlag = false;
    private boolean optionAllowGpsForMiniVisits = true;
    private boolean optionAllowImmediateMonitorReportForMiniVisits = true;
    private boolean optionEnabledByDefault = true;

    /**
     * Starts empty; replaced, not cleared, by setForbiddenDataItemNames.
     */
    private List<String> forbiddenDataItemNames = new ArrayList<String>();

    private PlacerConfiguration() {
        // The constructor argument is only a capacity, so the list is still empty here and must be
        // padded with false before set() can be used.
        monitorStates = new ArrayList<Boolean>(MonitorType.values().length);
        while (monitorStates.size() < MonitorType.values().length) {
            monitorStates.add(false);
        }

        // Five monitors start enabled; all others stay false until a setter turns them on.
        monitorStates.set(MonitorType.InfoUpdate.ordinal(), true);
        monitorStates.set(MonitorType.GeoData.ordinal(), true);
        monitorStates.set(MonitorType.LocationProviderStatus.ordinal(), true);
        monitorStates.set(MonitorType.WifiData.ordinal(), true);
        monitorStates.set(MonitorType.Beacons.ordinal(), true);

    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized PlacerConfiguration getInstance() {

        if (instance == null) {
            instance = new PlacerConfiguration();
        }

        return instance;
    }

    public boolean isOptionDisplayNotifications() {
        return optionDisplayNotifications;
    }

    public boolean isOptionAllowGpsForMiniVisits() {
        return optionAllowGpsForMiniVisits;
    }

    public boolean isOptionAllowImmediateMonitorReportForMiniVisits() {
        return optionAllowImmediateMonitorReportForMiniVisits;
    }

    public boolean isOptionEnabled() {
        return optionEnabled;
    }

    public int getGeofenceCountLimit() {
        return geofenceCountLimit;
    }

    public int getMaxGeofencesToUse() {

        // Logs on every read of this value.
        PlacerLogger.d("PlacerConfiguration: getMaxGeofencesToUse: mMaxNumOfGeofencesToUse - " + this.maxGeofencesToUse);

        return maxGeofencesToUse;
    }

    public List<String> getForbiddenDataItemNames() {
        return forbiddenDataItemNames;
    }


    public void setGeofenceCountLimit(int geofenceCountLimit) {
        this.geofenceCountLimit = geofenceCountLimit;
    }


    /**
     * Any type other than GeoData or LocationProviderStatus is written straight to its own ordinal
     * slot.
     */
    public void setMonitorEnabled(MonitorType monitorType, boolean enabled) {

        // geo data and location provider status are always toggled together
        if (monitorType.getName().equals(MonitorType.GeoData.getName()) ||
                monitorType.getName().equals(MonitorType.LocationProviderStatus.getName())) {
            // Either of the paired types flips both slots, so disabling LocationProviderStatus
            // also disables GeoData.
            setGeoAndProviderStatusEnabled(enabled);
        } else {
            monitorStates.set(monitorType.ordinal(), enabled);
        }
    }

    public synchronized void addMonitorWithoutRtPermission(String monitorName) {
        monitorsWithoutRtPermissions.add(monitorName);
    }

    public void setGeoAndProviderStatusEnabled(boolean enabled) {
        // Both slots always end with the same value after this call.
        monitorStates.set(MonitorType.GeoData.ordinal(), enabled);
        monitorStates.set(MonitorType.LocationProviderStatus.ordinal(), enabled);
    }

    public Set<MonitorType> getEnabledMonitorTypes() {
        HashSet<MonitorType> enabledTypes = new HashSet<MonitorType>();
        // Position i maps back to the enum constant with ordinal i, which relies on the list order
        // matching MonitorType.values().
        for (int i = 0; i < this.monitorStates.size(); i++) {
            if (monitorStates.get(i)) {
                enabledTypes.add(MonitorType.values()[i]);
            }
        }
        return enabledTypes;
    }

    public void setMaxGeofencesToUse(int maxGeofencesToUse) {
        this.maxGeofencesToUse = maxGeofencesToUse;
    }

    public synchronized void removeMonitorWithoutRtPermission(String monitorName) {
        monitorsWithoutRtPermissions.remove(monitorName);
    }

    public void setWifiDataEnabled(boolean enabled) {
        monitorStates.set(MonitorType.WifiData.ordinal(), enabled);
    }

    /**
     * Builds the union of action strings from every enabled MonitorType; duplicates across types
     * collapse because a set is used.
     */
    public Set<String> getMonitorActions() {
        HashSet<String> actions = new HashSet<String>();

        for (int i = 0; i < MonitorType.values().length; i++) {
            // Types with a null action list contribute nothing instead of failing the loop.
            if (monitorStates.get(i) && MonitorType.values()[i].getActions() != null) {
                for (String curAction : MonitorType.values()[i].getActions()) {
                    if (!actions.contains(curAction)) {
                        actions.add(curAction);
                    }
                }
            }
        }

        // Returns null rather than an empty set when no enabled type has actions, so callers must
        // check for null.
        return actions.size() > 0 ? actions : null;
    }

    /**
     * Takes a comma-separated list; null or empty input leaves the current list unchanged.
     */
    public void setForbiddenDataItemNames(String forbiddenItems) {
        if (TextUtils.isEmpty(forbiddenItems)) {
            return;
        }

        // A fresh list, so a list obtained earlier from getForbiddenDataItemNames keeps its old
        // contents.
        forbiddenDataItemNames = new ArrayList<String>();

        for (String item : forbiddenItems.split(",")) {
            // Each piece is trimmed: "a, b ,c" becomes "a", "b", "c"; "a,,b" yields an empty
            // string between them.
            forbiddenDataItemNames.add(item.trim());
            PlacerLogger.d("PlacerConfiguration: setForbiddenDataItemNames: adding forbidden key name - " + item.trim());
        }
    }

    public void setBeaconsEnabled(boolean enabled) {
        monitorStates.set(MonitorType.Beacons.ordinal(), enabled);
    }

    public void setGeofenceDataEnabled(boolean enabled) {
        monitorStates.set(MonitorType.GeofenceData.ordinal(), enabled);
    }

    public boolean isGeoDataEnabled() {
        return monitorStates.get(MonitorType.GeoData.ordinal());
    }

    public void setPowerEnabled(boolean enabled) {
        monitorStates.set(MonitorType.Power.ordinal(), enabled);
    }

    public boolean isWifiDataEnabled() {
        return monitorStates.get(MonitorType.WifiData.ordinal());
    }

    public void setInstalledAppsEnabled(boolean enabled) {
        monitorStates.set(MonitorType.InstalledApps.ordinal(), enabled);
    }

    public boolean isBeaconsEnabled() {
        return monitorStates.get(MonitorType.Beacons.ordinal());
    }

    public void setPushEnabled(boolean enabled) {
        // Sets the flag and the two push monitor slots together, so they stay in step.
        this.pushEnabled = enabled;
        monitorStates.set(MonitorType.PushConsumed.ordinal(), enabled);
        monitorStates.set(MonitorType.PushRecived.ordinal(), enabled);
    }

    public boolean isGeofenceDataEnabled() {
        return monitorStates.get(MonitorType.GeofenceData.ordinal());
    }

    public void setLocationFlag(boolean enabled) {
        this.locationFlag = enabled;
    }

    public boolean isPowerEnabled() {
        return monitorStates.get(MonitorType.Power.ordinal());
    }

    public void setExternalFlag(boolean enabled) {
        this.externalFlag = enabled;
        // Also copies the value into a static field on LocationUtils so that class sees the same
        // setting.
        LocationUtils.externalFlag = enabled;
    }

    public boolean isInstalledAppsEnabled() {
        return monitorStates.get(MonitorType.InstalledApps.ordinal());
    }

    public void setOptionAlternate(boolean enabled) {
        this.optionAlternate = enabled;
    }

    public boolean isInfoUpdateEnabled() {
        return monitorStates.get(MonitorType.InfoUpdate.ordinal());
    }

    /**
     * Returns the same set that addMonitorWithoutRtPermission and removeMonitorWithoutRtPermission
     * change, not a snapshot.
     */
    public synchronized Set<String> getMonitorsWithoutRtPermissions() {
        PlacerLogger.d("PlacerConfiguration: getMonitorsWithoutRTPermissions: " + monitorsWithoutRtPermissions.size());

        return monitorsWithoutRtPermissions;
    }

    public void setForceFlag(boolean enabled) {
        this.forceFlag = enabled;
    }

    public void setOptionEnterStaticByWifi(boolean enabled) {
        this.optionEnterStaticByWifi = enabled;

        PlacerLogger.d("PlacerConfiguration: setOptionEnterStaticByWifi: " + enabled);
    }

    public boolean isOptionAlternate() {
        return optionAlternate;
    }

    public void setOptionEnterStaticByBeacons(boolean enabled) {
        this.optionEnterStaticByBeacons = enabled;

        PlacerLogger.d("PlacerConfiguration: setOptionEnterStaticByBeacons: " + enabled);
    }

    public boolean isForceFlag() {
        return forceFlag;
    }

    /**
     * 180000 ms by default; no setter exists in this class, so the value is fixed here.
     */
    public int getCheckIntervalMs() {
        return checkIntervalMs;
    }

    public void setOptionDisplayNotifications(boolean enable) {
        this.optionDisplayNotifications = enable;

        PlacerLogger.d("PlacerConfiguration: setOptionDisplayNotifications: " + enable);
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setOptionAllowGpsForMiniVisits(boolean enable) {
        this.optionAllowGpsForMiniVisits = enable;

        PlacerLogger.d("PlacerConfiguration: setOptionAllowGpsForMiniVisits: " + enable);
    }

    /**
     * 7200000 ms, two hours.
     */
    public int getLongIntervalMs() {
        return longIntervalMs;
    }

    public void setOptionAllowImmediateMonitorReportForMiniVisits(boolean enable) {
        this.optionAllowImmediateMonitorReportForMiniVisits = enable;

        PlacerLogger.d("PlacerConfiguration: setOptionAllowImmediateMonitorReportForMiniVisits: " + enable);
    }

    public int getWaitIntervalMs() {
        return waitIntervalMs;
    }

    public void setOptionEnabled(boolean enable) {
        this.optionEnabled = enable;
    }

    public int getHourIntervalMs() {
        return hourIntervalMs;
    }

    /**
     * Returned as long; 3 * 60 * 1000 = 180000 ms.
     */
    public long getRefreshIntervalMs() {
        return refreshIntervalMs;
    }

    /**
     * Default -75 dBm.
     */
    public int getWifiThresholdDbm() {
        return wifiThresholdDbm;
    }

    /**
     * Default 100; no setter in this class.
     */
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    public int getScanTimeoutMs() {
        return scanTimeoutMs;
    }

    public long getShortIntervalMs() {
        return shortIntervalMs;
    }

    /**
     * Always false here, since no method in this class assigns the field.
     */
    public boolean isOptionLegacyFlag() {
        return optionLegacyFlag;
    }

    public boolean isOptionEnterStaticByWifi() {
        return optionEnterStaticByWifi;
    }

    /**
     * True by default; changed only by setOptionEnterStaticByBeacons, which also logs the new
     * value.
     */
    public boolean isOptionEnterStaticByBeacons() {
        return optionEnterStaticByBeacons;
    }

}
