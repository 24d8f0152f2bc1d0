// Stands in for the vendor's network framework common library logger: String.format patterns to android.util.Log.
package com.huawei.hms.framework.common;

import android.util.Log;

import java.util.IllegalFormatException;

public final class Logger {
    private Logger() {
    }

    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0 || msg == null) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
