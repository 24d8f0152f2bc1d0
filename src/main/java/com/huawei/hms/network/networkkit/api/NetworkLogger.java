/*
 * A static front for one LogManager: each log method writes only when its outSwitch argument is
 * true, so passing false keeps a message out of the log. initLogger sets up the LogManager once
 * with a tag built from the app tag and the version name, then routes HMSLog output into the same
 * LogManager.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

import com.huawei.hms.support.log.HMSExtLogger;
import com.huawei.hms.support.log.HMSLog;

public class NetworkLogger {
    private static final LogManager logger = new LogManager();

    /**
     * Guarded by the synchronized initLogger, so setup and the HMSLog hook run only on the first
     * call; later calls with another tag change nothing.
     */
    private static boolean initialized;

    public static void logInfo(String tag, String msg, boolean outSwitch) {
        if (outSwitch) {
            logger.info(tag, msg);
        }
    }

    public static void logDebug(String tag, String msg, boolean outSwitch) {
        if (outSwitch) {
            logger.debug(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg, boolean outSwitch) {
        if (outSwitch) {
            logger.warn(tag, msg);
        }
    }

    public static synchronized void initLogger(Context context, String appTag) {
        if (!initialized) {
            initialized = true;
            logger.setup(context, 4, NetworkLogger.buildLogTag(appTag, PackageUtil.getVersionName(context)));
            HMSLogInit();
        }
    }

    private static void HMSLogInit() {
        // Maps HMSLog's e, d, w and i callbacks onto error, debug, warn and info of the same
        // LogManager, without any outSwitch check.
        HMSLog.setExtLogger(new HMSExtLogger() {
            @Override
            public void e(String msg1, String msg2) {
                NetworkLogger.logger.error(msg1, msg2);
            }

            @Override
            public void d(String msg1, String msg2) {
                NetworkLogger.logger.debug(msg1, msg2);
            }

            @Override
            public void w(String msg1, String msg2) {
                NetworkLogger.logger.warn(msg1, msg2);
            }

            @Override
            public void i(String msg1, String msg2) {
                NetworkLogger.logger.info(msg1, msg2);
            }
        }, true);
    }

    public static String buildLogTag(String appTag, String moduleName) {
        // For example, "mail" and "1.0" give "mail_log[1.0]".
        return appTag + "_log[" + moduleName + "]";
    }

    public static void logError(String tag, String msg, boolean outSwitch) {
        if (outSwitch) {
            logger.error(tag, msg);
        }
    }

    public static void i(String tag, String msg, boolean outSwitch) {
        logInfo(tag, msg, outSwitch);
    }

    public static void e(String tag, String msg, boolean outSwitch) {
        logError(tag, msg, outSwitch);
    }
}
