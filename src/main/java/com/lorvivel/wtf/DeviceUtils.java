package com.lorvivel.wtf;

import android.content.Context;
import android.os.Build;

import com.garrotix.R;
import com.lorvivel.android.utils.AppInfoUtil;

/**
 * What the SDK tells about the device it runs on.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** The device as the sign-in requests describe it (as the anonymous authentication does). */
    public static DeviceInfo getDeviceData(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceId = AppInfoUtil.getDeviceId(context);
        deviceInfo.hardwareId = deviceInfo.deviceId;
        deviceInfo.nodeType = context.getString(R.string.lorvivel_sdk_node_type_android);
        deviceInfo.nodeCategory = "device";
        deviceInfo.vendor = context.getString(R.string.lorvivel_sdk_vendor_phone);
        deviceInfo.apiVersion = 5;
        deviceInfo.platformId = 2;
        deviceInfo.model = Build.MODEL;
        return deviceInfo;
    }

    /** Whether the screen is a tablet's: 600 dp or more on its shorter side. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
