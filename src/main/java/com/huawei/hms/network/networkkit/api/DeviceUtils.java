package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
    /**
     * True on a device that runs the vendor's system (its EMUI version property is set).
     */
    public static boolean isHwSystem() {
        return RomUtil.isHuawei();
    }

    /**
     * True while the device is still in its first set-up (not yet provisioned).
     */
    public static boolean isOobe() {
        Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            return false;
        }
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1) == 0;
    }
}
