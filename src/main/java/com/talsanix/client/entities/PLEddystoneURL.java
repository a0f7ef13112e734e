/*
 * Holds one Eddystone URL beacon reading as a PLBeaconAbstract, built from raw values, from JSON
 * or from a Parcel. The URL alone is its id, and maskedByWithType matches beacons by comparing
 * ids. The equals overload also requires the same txpower. getScanFilter returns null, so no scan
 * filter is built for this type.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneURL extends PLBeaconAbstract {
    public static final String beaconType = "eddystoneurl";
    public String URL;
    public int txpower;
    public int rssi;

    public PLEddystoneURL(String URL, int txpower, int rssi, String macaddress) {
        this.URL = URL;
        this.txpower = txpower;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    /**
     * URL comes from the nested "beacon" object, while txpower, rssi and macaddress come from the
     * top level. The "beacon" key must be an object, or the next line throws.
     */
    public PLEddystoneURL(JSONObject beaconObj) {
        // get beacon obj
        JSONObject obj = beaconObj.optJSONObject("beacon");
        this.URL = obj.optString("URL");
        this.txpower = beaconObj.optInt("txpower");
        this.rssi = beaconObj.optInt("rssi");
        this.macaddress = beaconObj.optString("macaddress");
    }

    /**
     * The read order URL, txpower, rssi, macaddress must match how the parcel was written.
     */
    public PLEddystoneURL(Parcel in) {
        this.URL = in.readString();
        this.txpower = in.readInt();
        this.rssi = in.readInt();
        this.macaddress = in.readString();
    }

    /**
     * This is an overload, not an override of Object.equals, and it ignores rssi and the MAC
     * address.
     */
    public boolean equals(PLEddystoneURL obj) {
        return this.URL.equals(obj.URL) && this.txpower == obj.txpower;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract obj) {
        // The argument must be a PLEddystoneURL, or the cast throws ClassCastException.
        return this.equals((PLEddystoneURL) obj);
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    @Override
    public String getId() {
        return URL;
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        // The compact form leaves out macaddress and puts "URL" at the top level rather than under
        // "beacon".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("URL", this.URL);
        jsonObject.put("txpower", this.txpower);
        jsonObject.put("rssi", this.rssi);

        return jsonObject;
    }

    @Override
    public ScanFilter getScanFilter() {
        return null;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract plBeacon) {
        // Matching uses the URL only, so txpower differences are ignored here.
        return (this.getId().equals(plBeacon.getId()));
    }
}
