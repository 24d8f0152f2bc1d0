/*
 * A singleton Logger3 that writes directly to Android's Log.println and uses the processUid
 * argument as the log tag, or "null" when it is missing. Levels 3 to 6 are Log.DEBUG, INFO, WARN
 * and ERROR. Any other level, and any null content, is dropped. init does nothing and returns the
 * same instance.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.util.Log;

public final class ConsoleLogger extends Logger3 {

    private static final Logger3 instance = new ConsoleLogger();

    private ConsoleLogger() {
    }

    public static Logger3 getInstance() {
        return instance;
    }

    @Override
    public void println(String content, int level, String processUid, String sdkInfo) {
        if (content == null) {
            return;
        }

        if (processUid == null) {
            processUid = "null";
        }

        switch (level) {
            case 3:
                Log.println(3, processUid, content);
                break;
            case 4:
                Log.println(4, processUid, content);
                break;
            case 5:
                Log.println(5, processUid, content);
                break;
            case 6:
                Log.println(6, processUid, content);
                break;
            default:
                break;
        }
    }

    @Override
    public Logger3 init(Context context, String sdkInfo) {
        return this;
    }
}
