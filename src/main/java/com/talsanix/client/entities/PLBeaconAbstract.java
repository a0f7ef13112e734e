/*
 * Base class for Bluetooth beacon readings, holding the fields common to all beacon types: report
 * and notify flags, priority, first and last seen timestamps and the MAC address. fromJson reads
 * beacon_type and dispatches to the matching subclass constructor, which reads the inner beacon
 * object; it then applies the common fields. getJSONObj wraps a subclass's compact JSON with those
 * common fields in the same layout. Equality and masking first require an exact class match and
 * then defer to the subclass.
 */
package com.talsanix.client.entities;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.text.TextUtils;

import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PLBeaconAbstract {

    public static final String FIELD_NAME_SOURCE = "source";
    public static final String VALUE_MONITORED_FOR_FIELD_SOURCE = "monitored";
    public static final String VALUE_RANGED_FOR_FIELD_SOURCE = "ranged";
    public static final String FIELD_NAME_PRIORITY = "priority";
    public static final String FIELD_NAME_NOTIFY_CLIENT = "notify_client";
    public static final String FIELD_NAME_REPORT_TO_SERVER = "report_to_server";
    public static final String FIELD_NAME_FIRST_SEEN_TS = "first_seen_ts";
    public static final String FIELD_NAME_LAST_SEEN_TS = "last_seen_ts";
    public static final String FIELD_NAME_BEACON_TYPE = "beacon_type";
    public static final String FIELD_NAME_BEACON_INNER_JSON = "beacon";
    public static final String FIELD_NAME_BEACON_PURPOSE = "purpose";
    public static final String FIELD_NAME_MAC_ADDRESS = "macaddress";

    public static final String TYPE_NAME_EDDYSTONE_UID = "eddystoneuid";
    public static final String TYPE_NAME_EDDYSTONE_URL = "eddystoneurl";
    public static final String TYPE_NAME_EDDYSTONE_TLM = "eddystonetlm";
    public static final String TYPE_NAME_IBEACON = "ibeacon";

    private boolean mReportToServer;
    private boolean mNotifyClient;
    /**
     * Stays -1 for beacons built directly; fromJson defaults it to 999 instead.
     */
    private int mPriority = -1;
    private long mFirstSeen = 0;
    private long mLastSeen = 0;

    public String macaddress;


    /**
     * Removes hyphens and packs each pair of hex digits into a byte: "0A-1F" becomes "0A1F" and
     * then {0x0A, 0x1F}. The input must contain an even number of hex digits, or charAt runs past
     * the end.
     */
    public static byte[] StringUuidToByteArray(String uuidStr) {
        String input = uuidStr.replace("-", "");
        int len = input.length();
        byte[] bytes = new byte[len/2];
        for (int i=0; i < len; i+=2) {
            bytes[i/2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) +
                    Character.digit(input.charAt(i+1), 16));
        }
        return bytes;
    }

    public static PLBeaconAbstract fromJson(JSONObject jsonObject){
        if (jsonObject == null){
            PlacerLogger.e("PLBeaconAbstract: fromJson: jsonObject is null");
            return null;
        }
        // optString gives an empty string when the key is absent, so both a missing and a blank
        // type are rejected here.
        String beaconType = jsonObject.optString(FIELD_NAME_BEACON_TYPE);
        if (TextUtils.isEmpty(beaconType)){
            PlacerLogger.e("PLBeaconAbstract: fromJson: beacon type is missing");
            return null;
        }
        PLBeaconAbstract newBeacon = null;
        switch (beaconType) {
            case TYPE_NAME_EDDYSTONE_TLM:
                newBeacon = new PLEddystoneTLM(jsonObject);
                break;
            case TYPE_NAME_EDDYSTONE_UID:
                newBeacon = new PLEddystoneUID(jsonObject);
                break;
            case TYPE_NAME_EDDYSTONE_URL:
                newBeacon = new PLEddystoneURL(jsonObject);
                break;
            case TYPE_NAME_IBEACON:
                newBeacon = new PLiBeacon(jsonObject);
                break;
            default:
                PlacerLogger.e("PLBeaconAbstract: fromJson: bad type - "+beaconType+", return null");
                return null;
        }

        // Missing fields fall back to false for the flags, -1 for the timestamps and 999 for
        // priority.
        newBeacon.setReportToServer(jsonObject.optBoolean(FIELD_NAME_REPORT_TO_SERVER));
        newBeacon.setNotifyClient(jsonObject.optBoolean(FIELD_NAME_NOTIFY_CLIENT));
        newBeacon.setFirstSeen(jsonObject.optLong(FIELD_NAME_FIRST_SEEN_TS, -1));
        newBeacon.setLastSeen(jsonObject.optLong(FIELD_NAME_LAST_SEEN_TS, -1));
        newBeacon.setPriority(jsonObject.optInt(FIELD_NAME_PRIORITY, 999));
        return newBeacon;
    }

    public abstract String getId();

    public abstract String getBeaconType();

    public abstract JSONObject getJSONObjCompact() throws JSONException;

    /**
     * Priority is not written here, so a beacon rebuilt with fromJson from this output gets
     * priority 999.
     */
    public JSONObject getJSONObj() throws JSONException {
        JSONObject metaJson = getJSONObjCompact();
        metaJson.put(FIELD_NAME_MAC_ADDRESS, macaddress);

        JSONObject jsonObj = new JSONObject();
        jsonObj.put(FIELD_NAME_BEACON_INNER_JSON, metaJson);
        jsonObj.put(FIELD_NAME_REPORT_TO_SERVER, mReportToServer);
        jsonObj.put(FIELD_NAME_NOTIFY_CLIENT, mNotifyClient);
        jsonObj.put(FIELD_NAME_FIRST_SEEN_TS, mFirstSeen);
        jsonObj.put(FIELD_NAME_LAST_SEEN_TS, mLastSeen);
        jsonObj.put(FIELD_NAME_BEACON_TYPE, getBeaconType());

        return jsonObj;
    }

    /**
     * The exact class check means equalsByType may safely cast its argument to its own class; a
     * null beacon throws NullPointerException.
     */
    public boolean equalsTo(PLBeaconAbstract beacon) {
        boolean equalType = this.getClass().equals(beacon.getClass());
        if (!equalType) {
            return false;
        }
        boolean equalByMore = this.equalsByType(beacon);
        return equalByMore;
    }

    public abstract boolean equalsByType(PLBeaconAbstract beacon);

    /**
     * Same class gate as equalsTo, then the subclass decides whether the other beacon hides this
     * one.
     */
    public boolean maskedBy(PLBeaconAbstract beacon) {
        boolean equalType = this.getClass().equals(beacon.getClass());
        if (!equalType) {
            return false;
        }
        boolean maskedAlready = this.maskedByWithType(beacon);
        return maskedAlready;
    }

    public abstract boolean maskedByWithType(PLBeaconAbstract beacon);

    public boolean shouldReportToServer() {
        return mReportToServer;
    }

    public boolean shouldNotifyClient() {
        return mNotifyClient;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getLastSeen() {
        return mLastSeen;
    }

    public long getFirstSeen() {
        return mFirstSeen;
    }

    public void setReportToServer(boolean reportToServer) {
        mReportToServer = reportToServer;
    }

    public void setNotifyClient(boolean notifyClient) {
        mNotifyClient = notifyClient;
    }

    public void setLastSeen(long lastSeen) {
        mLastSeen = lastSeen;
    }

    public void setFirstSeen(long firstSeen) {
        mFirstSeen = firstSeen;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public String getMacaddress() {
        return macaddress;
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public abstract ScanFilter getScanFilter();

    /**
     * Splits a value into two big-endian bytes: 258 gives 258/256 = 1 and 258%256 = 2, so {1, 2}.
     * Only 0 to 65535 fit; larger values are truncated, and negative values give negative
     * remainders.
     */
    public static byte[] integerToByteArray(int value) {
        byte[] val = new byte[2];
        int intForm = value;
        val[0] = (byte) (intForm / 256);
        val[1] = (byte) (intForm % 256);
        return val;
    }

}
