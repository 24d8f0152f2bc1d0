// Stands in for the vendor's security SDK (UCS common) log helper: MessageFormat patterns to android.util.Log.
package com.huawei.wisesecurity.ucs.common.log;

import android.util.Log;

import java.text.MessageFormat;

public final class LogUcs {
    private LogUcs() {
    }

    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0 || msg == null) {
            return msg;
        }
        try {
            return MessageFormat.format(msg, args);
        } catch (IllegalArgumentException e) {
            return msg;
        }
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }
}
