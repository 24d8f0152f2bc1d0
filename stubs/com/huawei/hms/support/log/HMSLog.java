// Stands in for the vendor's mobile services SDK log: holds the app-supplied sink.
package com.huawei.hms.support.log;

public final class HMSLog {
    private static HMSExtLogger extLogger;

    private HMSLog() {
    }

    public static void setExtLogger(HMSExtLogger logger, boolean isExtLogOnly) {
        extLogger = logger;
    }
}
