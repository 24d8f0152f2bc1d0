// Stands in for the vendor's app-store device kit logger, on android.util.Log.
package com.huawei.appgallery.devicekit;

import android.util.Log;

public final class DeviceKitLog {
    public static final DeviceKitLog LOG = new DeviceKitLog();

    private DeviceKitLog() {
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
