/*
 * Logging contract behind LogUtil: four level methods take a format, a needLog flag and arguments,
 * plus throwable formatting and build-type checks.
 */
package com.huawei.haf.common.log;

public interface Logger {
    void d(String format, boolean needLog, Object... objects);

    void i(String format, boolean needLog, Object... objects);

    void w(String format, boolean needLog, Object... objects);

    void e(String format, boolean needLog, Object... objects);

    String toString(Throwable tr);

    boolean isReleaseVersion();

    boolean isDebugVersion();
}
