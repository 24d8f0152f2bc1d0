/*
 * Wraps Android logging with a fixed tag prefix, and lets debug messages through only when both
 * system checks in the static block pass at class load.
 */
package com.huawei.hiai.pdk.utils;

import android.util.Log;

public class HiAILog {
    private static boolean sIsDLogCanPrint = false;

    private HiAILog() {
    }

    public static int d(String tag, String msg) {
        // Returns -1 without logging when debug output is off; otherwise returns the
        // android.util.Log result.
        return sIsDLogCanPrint ? Log.d("HwHiAIEngine_" + tag, msg) : -1;
    }

    public static int i(String tag, String msg) {
        return Log.i("HwHiAIEngine_" + tag, msg);
    }

    public static int w(String tag, String msg) {
        return Log.w("HwHiAIEngine_" + tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e("HwHiAIEngine_" + tag, msg);
    }

    static {
        if (SystemPropertiesUtil.isDebugOn() && SystemPropertiesUtil.isBetaType()) {
            sIsDLogCanPrint = true;
        }

    }

    public static class TimeCostCheck {
        public TimeCostCheck() {
        }
    }
}
