package com.huawei.haf.common.log;

/**
 * Logs through the shared logger of {@link LogUtil}, always passing true for the flag.
 */
public final class ReleaseLogUtil {
    private ReleaseLogUtil() {
    }

    public static void i(String format, Object... objects) {
        // Reads sLogger directly, bypassing LogUtil's sIsSafe flag.
        LogUtil.sLogger.i(format, true, objects);
    }

    public static void w(String format, Object... objects) {
        LogUtil.sLogger.w(format, true, objects);
    }
}
