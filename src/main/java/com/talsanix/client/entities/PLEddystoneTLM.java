/*
 * Represents an Eddystone telemetry frame: advertisement count, battery voltage, temperature,
 * elapsed time, frame version, signal strength and MAC address. It can be built from raw values,
 * from a Parcel, or from the inner beacon object of the JSON that fromJson dispatches here;
 * getJSONObjCompact writes the same keys that the JSON constructor reads. Identity and masking go
 * by MAC address, and no scan filter is offered.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;

import com.talsanix.utils.JsonOptionals;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneTLM extends PLBeaconAbstract {
    public static final String beaconType = TYPE_NAME_EDDYSTONE_TLM;
    public long advertisement_count;
    public int battery_voltage;
    public float temperature;
    public long elapsed_time;
    public int tlm_version;
    public int rssi;

    public PLEddystoneTLM(long advertisement_count, int battery_voltage, float temperature, long elapsed_time,
                          int tlm_version, int rssi, String macaddress){
        this.advertisement_count = advertisement_count;
        this.battery_voltage = battery_voltage;
        this.temperature = temperature;
        this.elapsed_time = elapsed_time;
        this.tlm_version = tlm_version;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    /**
     * Fields are read in this fixed order and type, so the Parcel must have been written in
     * exactly the same sequence; readString may give a null MAC.
     */
    public PLEddystoneTLM(Parcel in) {
        this.advertisement_count = in.readLong();
        this.battery_voltage = in.readInt();
        this.temperature = in.readFloat();
        this.elapsed_time = in.readLong();
        this.tlm_version = in.readInt();
        this.rssi = in.readInt();
        this.macaddress = in.readString();
    }

    public PLEddystoneTLM(JSONObject jsonObject){
        // A missing inner beacon object makes this null and the next line throws
        // NullPointerException; missing keys become 0, or an empty string for the MAC.
        JSONObject beaconDet = jsonObject.optJSONObject(FIELD_NAME_BEACON_INNER_JSON);
        this.advertisement_count = beaconDet.optLong("advertisement_count");
        this.battery_voltage = beaconDet.optInt("battery_voltage");
        this.temperature = JsonOptionals.optFloat(beaconDet, "temperature", 0.f);
        this.elapsed_time = beaconDet.optLong("elapsed_time");
        this.tlm_version = beaconDet.optInt("tlm_version");
        this.rssi = beaconDet.optInt("rssi");
        this.macaddress = beaconDet.optString(FIELD_NAME_MAC_ADDRESS);
    }

    /**
     * Overloads rather than overrides Object.equals, and ignores rssi and MAC, so two frames from
     * different devices with the same telemetry compare equal; temperature is compared exactly.
     */
    public boolean equals(PLEddystoneTLM other) {
        return ((this.advertisement_count == other.advertisement_count) &&
                (this.battery_voltage == other.battery_voltage) &&
                (this.temperature == other.temperature) &&
                (this.elapsed_time == other.elapsed_time) &&
                (this.tlm_version == other.tlm_version));
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract other){
        return this.equals((PLEddystoneTLM)other);
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract other){
        // Compares MAC addresses, so a beacon built with a null MAC throws NullPointerException
        // here.
        return this.getId().equals(other.getId());
    }

    @Override
    public String getId() {
        return this.getMacaddress();
    }

    @Override
    public String getBeaconType(){
        return PLEddystoneTLM.beaconType;
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("advertisement_count", this.advertisement_count);
        jsonObj.put("battery_voltage", this.battery_voltage);
        jsonObj.put("temperature", this.temperature);
        jsonObj.put("elapsed_time", this.elapsed_time);
        jsonObj.put("tlm_version", this.tlm_version);
        jsonObj.put("rssi", this.rssi);
        jsonObj.put(FIELD_NAME_MAC_ADDRESS, this.macaddress);
        return jsonObj;
    }

    @Override
    public ScanFilter getScanFilter(){
        // Telemetry beacons supply no filter, so callers must handle null.
        return null;
    }
}
