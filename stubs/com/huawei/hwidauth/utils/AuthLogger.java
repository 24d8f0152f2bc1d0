// Stands in for the vendor's ID sign-in SDK logger, on android.util.Log; the flag marks lines
// that are safe to print in release builds (the others go to debug).
package com.huawei.hwidauth.utils;

import android.util.Log;

public final class AuthLogger {
    private AuthLogger() {
    }

    public static void i(String tag, String msg, boolean isPrintable) {
        if (isPrintable) {
            Log.i(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg, boolean isPrintable) {
        if (isPrintable) {
            Log.e(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg, boolean isPrintable) {
        i(tag, msg, isPrintable);
    }

    public static void error(String tag, String msg, boolean isPrintable) {
        e(tag, msg, isPrintable);
    }
}
