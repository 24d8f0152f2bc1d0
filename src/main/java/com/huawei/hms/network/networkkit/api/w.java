package com.huawei.hms.network.networkkit.api;

/**
 * Short log calls: a error, b info, d warn. Lines with outSwitch false are dropped.
 */
public class w extends NetworkLogger {
    public static void a(String tag, String msg, boolean outSwitch) {
        logError(tag, msg, outSwitch);
    }

    public static void b(String tag, String msg, boolean outSwitch) {
        logInfo(tag, msg, outSwitch);
    }

    public static void d(String tag, String msg, boolean outSwitch) {
        logWarn(tag, msg, outSwitch);
    }
}
