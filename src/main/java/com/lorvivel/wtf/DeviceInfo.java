package com.lorvivel.wtf;

/**
 * The device an anonymous user authenticates from, as the SDK describes it to its server.
 */
public final class DeviceInfo {

    public String deviceId;
    public String hardwareId;
    public String nodeType;
    public String nodeCategory;
    public String vendor;
    public String model;
    public String ipAddress;
    public int apiVersion;
    public int platformId;
}
