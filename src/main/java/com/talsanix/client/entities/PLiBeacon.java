/*
 * An iBeacon reading, identified by a uuid, a major and a minor, where -1 for major or minor means
 * "any". It builds from raw values or from JSON, where every field sits under the nested "beacon"
 * object. getScanFilter turns the uuid, plus any set major and minor, into a manufacturer-data
 * filter with a byte mask that checks only the bytes fixed by those fields. maskedByWithType uses
 * the same wildcard rule: the uuid must match, and major and minor are compared only when both
 * sides are set. The equals overload, by contrast, compares all three exactly.
 */
package com.talsanix.client.entities;

import android.annotation.TargetApi;
import text.StringBuilders;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.text.TextUtils;

import app.util.StringUtils;
import com.talsanix.client.PlacerLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PLiBeacon extends PLBeaconAbstract {
    public static final String beaconType = "ibeacon";
    public static final String FIELD_NAME_UUID = "uuid";
    public static final String FIELD_NAME_MAJOR = "major";
    public static final String FIELD_NAME_MINOR = "minor";
    public static final String FIELD_NAME_RSSI = "rssi";
    public static final String FIELD_NAME_TXPOWER = "txpower";

    /**
     * This company identifier is passed to setManufacturerData, so only advertisements under this
     * id can match the filter.
     */
    private static final int MANUFACTURER_ID = 76;

    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public int txpower;

    public PLiBeacon(String uuid, int major, int minor, int txpower, int rssi, String macaddress) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.txpower = txpower;
        this.macaddress = macaddress;
    }

    /**
     * Unlike the Eddystone types, every field, including txpower, rssi and macaddress, is read
     * from the nested "beacon" object. A missing major or minor defaults to -1, which the filter
     * and masking treat as a wildcard.
     */
    public PLiBeacon(JSONObject beaconObj) {
        // get beacon obj
        JSONObject obj = beaconObj.optJSONObject("beacon");
        this.uuid = obj.optString(FIELD_NAME_UUID);
        this.major = obj.optInt(FIELD_NAME_MAJOR, -1);
        this.minor = obj.optInt(FIELD_NAME_MINOR, -1);
        this.txpower = obj.optInt(FIELD_NAME_TXPOWER);
        this.rssi = obj.optInt(FIELD_NAME_RSSI);
        this.macaddress = obj.optString("macaddress");
    }

    /**
     * This overload compares uuid, major and minor exactly, so -1 only equals -1, and txpower,
     * rssi and MAC address are ignored.
     */
    public boolean equals(PLiBeacon obj) {
        if(!this.uuid.equals(obj.uuid)){
            return false;
        }
        if(!(this.major == obj.major)) {
            return false;
        }
        return this.minor == obj.minor;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract obj) {
        // The argument must be a PLiBeacon, or the cast throws ClassCastException.
        return this.equals((PLiBeacon) obj);
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    @Override
    public String getId() {
        // For example, uuid "U" with major 1 and minor 2 gives "U#1#2", and unset parts show as
        // -1.
        return uuid + "#" + major + "#" + minor;
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", uuid);
        jsonObject.put("major", major);
        jsonObject.put("minor", minor);
        jsonObject.put("txpower", txpower);
        jsonObject.put("rssi", rssi);
        jsonObject.put("macaddress", macaddress);

        return jsonObject;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ScanFilter getScanFilter() {
        // A null or empty uuid gives a null filter, since the uuid bytes are always checked.
        if (TextUtils.isEmpty(uuid)) {
            PlacerLogger.e("PLiBeacon: getScanFilter: uuid is null or empty, aborting");
            return null;
        }

        String uuidTrimmed = uuid.trim();
        // 36 is the length of the hyphenated 8-4-4-4-12 UUID text, so any other length is rejected
        // before the byte conversion.
        if (uuidTrimmed.length() != 36) {
            PlacerLogger.e(StringUtils.concat("PLiBeacon: getScanFilter:  uuid length is not 36, uuid - ", uuidTrimmed));
            return null;
        }

        PlacerLogger.d(StringBuilders.of("PLiBeacon: getScanFilter: uuid - ").append(uuid).toString());

        ScanFilter.Builder builder = new ScanFilter.Builder();
        // For any filter, the length of manufacturerData must be greater than or equal to
        // the length of manufacturerDataMask.
        byte[] manufacturerData = new byte[23];
        // data layout:
        // 2 init bytes ignored in mask
        // 16 uuid bytes, always validated
        // 2 major bytes which are validated if major != -1
        // 2 minor bytes which are validated if minor != -1
        // the rest ignored by mask & data
        byte[] mask = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};

        // setup UUID
        System.arraycopy(StringUuidToByteArray(uuid), 0, manufacturerData, 2, 16);

        // A major of -1 leaves bytes 18 and 19 masked out, so any major matches; otherwise those
        // bytes hold the major and the mask turns them on.
        if (this.major > -1) {
            PlacerLogger.d(StringBuilders.of("PLiBeacon: getScanFilter: including Major value - ").append(this.major)
                    .append(",  for uuid - ").append(this.uuid).toString());
            System.arraycopy(integerToByteArray(this.major), 0, manufacturerData, 18, 2);
            System.arraycopy(new byte[]{1, 1}, 0, mask, 18, 2);
        }

        // Minor uses bytes 20 and 21 in the same way, and -1 leaves them unchecked.
        if (this.minor > -1) {
            PlacerLogger.d(StringBuilders.of("PLiBeacon: getScanFilter: including Minor value - ").append(this.minor)
                    .append(", for uuid - ").append(this.uuid).toString());
            System.arraycopy(integerToByteArray(this.minor), 0, manufacturerData, 20, 2);
            System.arraycopy(new byte[]{1, 1}, 0, mask, 20, 2);
        }
        // The data and the mask are both 23 bytes, which satisfies the builder's length rule.
        builder.setManufacturerData(MANUFACTURER_ID, manufacturerData, mask);

        ScanFilter finalScanFilter = builder.build();
        return finalScanFilter;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract plBeacon) {
        // The argument must be a PLiBeacon, or this cast throws.
        PLiBeacon iBeacon = (PLiBeacon) plBeacon;

        // check uuid
        if(!this.uuid.equals(iBeacon.uuid)) {
            return false;
        }

        // check minor
        if(this.minor > -1 && iBeacon.minor > -1 && iBeacon.minor != this.minor) {
            return false;
        }

        // check major
        if(this.major > -1 && iBeacon.major > -1 && iBeacon.major != this.major) {
            return false;
        }

        // all set fields match
        return true;
    }
}
