/*
 * Holds one Eddystone UID beacon reading as a PLBeaconAbstract, built from raw values, from JSON
 * with a nested "beacon" object, or from a Parcel. Its identity is the namespace followed by the
 * instance id: getId joins them, and maskedByWithType compares those ids. The equals overload also
 * requires the same txpower but ignores rssi and the MAC address. getScanFilter returns null, so
 * this type adds no scan filter.
 */
package com.talsanix.client.entities;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class PLEddystoneUID extends PLBeaconAbstract {
    public static final String beaconType = "eddystoneuid";
    public String namespace;
    public String instanceid;
    public int txpower;
    public int rssi;

    public PLEddystoneUID(String namespace, String instanceid, int txpower, int rssi, String macaddress) {
        this.namespace = namespace;
        this.instanceid = instanceid;
        this.txpower = txpower;
        this.rssi = rssi;
        this.macaddress = macaddress;
    }

    /**
     * Namespace and instance id come from the nested "beacon" object, while txpower, rssi and
     * macaddress come from the top level. Missing keys become "" or 0 through the opt getters. The
     * "beacon" key must hold an object, or the next line throws a NullPointerException.
     */
    public PLEddystoneUID(JSONObject beaconObj) {
        // get beacon obj
        JSONObject obj = beaconObj.optJSONObject("beacon");
        this.namespace = obj.optString("namespace");
        this.instanceid = obj.optString("instanceid");
        this.txpower = beaconObj.optInt("txpower");
        this.rssi = beaconObj.optInt("rssi");
        this.macaddress = beaconObj.optString("macaddress");
    }

    /**
     * Fields are read in the order namespace, instanceid, txpower, rssi, macaddress, so the parcel
     * must be written in that same order.
     */
    public PLEddystoneUID(Parcel in) {
        this.namespace = in.readString();
        this.instanceid = in.readString();
        this.txpower = in.readInt();
        this.rssi = in.readInt();
        this.macaddress = in.readString();
    }

    /**
     * This overloads Object.equals rather than overriding it, so hash-based collections and
     * Object.equals calls never use it.
     */
    public boolean equals(PLEddystoneUID obj) {
        return this.namespace.equals(obj.namespace) && this.instanceid.equals(obj.instanceid) &&
                this.txpower == obj.txpower;
    }

    @Override
    public boolean equalsByType(PLBeaconAbstract obj) {
        // The cast throws ClassCastException unless the argument is also a PLEddystoneUID.
        return this.equals((PLEddystoneUID) obj);
    }

    @Override
    public String getBeaconType() {
        return beaconType;
    }

    @Override
    public String getId() {
        // The parts are joined with no separator, for example "ab" + "cd" gives "abcd".
        return namespace + instanceid;
    }

    @Override
    public JSONObject getJSONObjCompact() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("namespace", namespace);
        jsonObject.put("instanceid", instanceid);
        jsonObject.put("txpower", txpower);
        jsonObject.put("rssi", rssi);
        jsonObject.put("macaddress", macaddress);

        return jsonObject;
    }

    @Override
    public ScanFilter getScanFilter() {
        return null;
    }

    @Override
    public boolean maskedByWithType(PLBeaconAbstract plBeacon) {
        // Only the ids are compared, so unlike equals a different txpower still matches.
        return (this.getId().equals(plBeacon.getId()));
    }
}
