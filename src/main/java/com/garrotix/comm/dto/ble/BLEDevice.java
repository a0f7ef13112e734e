/*
 * Describes a Bluetooth device keyed by its address. Equality and hashing use only the address, so
 * two objects with the same address but a different name or type count as one in sets and maps. An
 * optional platform BluetoothDevice handle and an info string can be attached after construction,
 * and getBrand derives a label from the name.
 */
package com.garrotix.comm.dto.ble;

import android.bluetooth.BluetoothDevice;

public class BLEDevice
{
    public static final String TYPE_INSULIN_PEN_BASAL = "BASAL";
    public static final String TYPE_INSULIN_PEN_BOLUS = "BOLUS";
    /**
     * These int codes are what mType holds, while the two pen strings above are separate labels
     * that no field here stores.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_GM = 1;
    public static final int TYPE_CGM = 2;
    public static final int TYPE_INSULIN_PEN = 3;
    public static final int TYPE_BPM = 4;

    BluetoothDevice bleDevice;
    String mAddress;
    String mName;
    String info;
    /**
     * -1 is distinct from TYPE_UNKNOWN (0) and remains when the address-only constructor is used.
     */
    int mType = -1;
    int mUserId = 0;

    public BLEDevice(int userId, String name, String address, int type)
    {
        mUserId = userId;
        mName = name;
        mAddress = address;
        mType = type;
    }

    /**
     * The name stays null here, so getBrand must not be called on such an object.
     */
    public BLEDevice(String address)
    {
        mAddress = address;
    }

    /**
     * Compare only with another BLEDevice whose address is set, because any other type makes the
     * cast throw.
     */
    @Override
    public boolean equals(Object o)
    {
        return mAddress.equals(((BLEDevice) o).getAddress());
    }

    public String getAddress()
    {
        return mAddress;
    }

    /**
     * Checks run in order and the first match wins, with lowercasing in the default locale. "true
     * metrix" gives NiproBGM, and any name starting with "blu" gives BluCon before later checks. A
     * name like "abcd123e45" fits the four-letters, three-digits, one-letter, digits pattern and
     * gives OneDrop.
     */
    public String getBrand()
    {
        String lower = mName.toLowerCase();
        if(lower.startsWith("onetouch"))
            return "OneTouch";
        else if(lower.startsWith("caresens"))
            return "CareSens";
        else if(lower.startsWith("accu-chek") || lower.startsWith("meter+"))
            return "Accu-Chek";
        else if(lower.startsWith("contour"))
            return "Contour";
        else if(lower.startsWith("blu"))
            return "BluCon";
        else if(lower.startsWith("veldaria"))
            return "VeldaRia";
        else if(lower.startsWith("polytel"))
            return "Polytel";
        else if(lower.startsWith("nipro") || lower.startsWith("true"))
            return "NiproBGM";
        else if(lower.matches("[a-z]{4}[0-9]{3}[a-z]{1}[0-9]*") || lower.contains("drop"))
            return "OneDrop";
        else if(lower.startsWith("relion"))
            return "ReliOn";
        else if(lower.startsWith("4sure"))
            return "Nipro 4SURE";
        else if(lower.startsWith("glucocheck"))
            return "GlucoCheck Gold";

        return "Unknown";
    }

    public BluetoothDevice getDevice()
    {
        return bleDevice;
    }

    public String getInfo()
    {
        // Returns an empty string instead of null when no info was set.
        return info == null ? "" : info;
    }

    public String getName()
    {
        return mName;
    }

    public int getType()
    {
        return mType;
    }

    public int getUserId()
    {
        return mUserId;
    }

    @Override
    public int hashCode()
    {
        return mAddress.hashCode();
    }

    public void setDevice(BluetoothDevice bluetoothDevice)
    {
        bleDevice = bluetoothDevice;
    }

    public void setInfo(String in)
    {
        info = in;
    }

    public void setUserId(int userId)
    {
        mUserId = userId;
    }
}
