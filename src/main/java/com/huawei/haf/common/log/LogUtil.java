/*
 * Static logging facade that sends every call to one shared Logger. The four level methods add the
 * sIsSafe flag as the needLog argument. The throwable formatting and build-type queries are passed
 * through unchanged.
 */
package com.huawei.haf.common.log;

public final class LogUtil {
    private static final LogImpl DEFAULT_LOGGER = new LogImpl();

    /**
     * Package-visible and non-final, so other classes in this package can read or replace it. It
     * starts as the default LogImpl.
     */
    static Logger sLogger = DEFAULT_LOGGER;
    /**
     * Private and never reassigned here, so every d, i, w and e call passes true.
     */
    private static boolean sIsSafe = true;

    private LogUtil() {
    }

    public static void d(String format, Object... objects) {
        sLogger.d(format, sIsSafe, objects);
    }

    public static void i(String format, Object... objects) {
        sLogger.i(format, sIsSafe, objects);
    }

    public static void w(String format, Object... objects) {
        sLogger.w(format, sIsSafe, objects);
    }

    public static void e(String format, Object... objects) {
        sLogger.e(format, sIsSafe, objects);
    }

    public static String toString(Throwable throwable) {
        return sLogger.toString(throwable);
    }

    public static boolean isReleaseVersion() {
        return sLogger.isReleaseVersion();
    }

    public static boolean isDebugVersion() {
        return sLogger.isDebugVersion();
    }
}
