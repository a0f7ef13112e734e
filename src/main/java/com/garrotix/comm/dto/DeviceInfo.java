package com.garrotix.comm.dto;

/**
 * Describes one device or app instance; device_id is a long while user_id is an int.
 */
public class DeviceInfo {

    /**
     * User ID of the user registering the device
     */
    public int user_id;

    /**
     * Unique ID of the device/application instance
     */
    public long device_id;

    /**
     * OS (iOS, Android, etc.)
     */
    public String os;

    /**
     * OS version
     */
    public String os_version;

    /**
     * Device model
     */
    public String model;

    /**
     * App version number
     */
    public String app_version;

    /**
     * User agent
     */
    public String user_agent;

    /**
     * Timezone code
     */
    public String timezone;

    public String locale;

    /**
     * Other device info
     */
    public String other_info;
}
