// Stands in for the vendor's app framework (HAF) default logger: the first argument is the tag,
// the rest are joined into the message, on android.util.Log.
package com.huawei.haf.common.log;

import android.util.Log;

class LogImpl implements Logger {
    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        if (objects != null) {
            for (Object object : objects) {
                sb.append(object);
            }
        }
        return sb.toString();
    }

    @Override
    public void d(String tag, boolean needLog, Object... objects) {
        if (needLog) {
            Log.d(tag, join(objects));
        }
    }

    @Override
    public void i(String tag, boolean needLog, Object... objects) {
        if (needLog) {
            Log.i(tag, join(objects));
        }
    }

    @Override
    public void w(String tag, boolean needLog, Object... objects) {
        if (needLog) {
            Log.w(tag, join(objects));
        }
    }

    @Override
    public void e(String tag, boolean needLog, Object... objects) {
        if (needLog) {
            Log.e(tag, join(objects));
        }
    }

    @Override
    public String toString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    @Override
    public boolean isReleaseVersion() {
        return !isDebugVersion();
    }

    @Override
    public boolean isDebugVersion() {
        return Log.isLoggable("HAF", Log.DEBUG);
    }
}
