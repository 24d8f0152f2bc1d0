/*
 * Maps an android.util.Log priority number to the one-letter level used in the lines of the log
 * file.
 */
package com.huawei.hms.network.networkkit.api;

/**
 * Short names of the android.util.Log priorities.
 */
public final class LogLevelNames {
    private LogLevelNames() {
    }

    public static String levelName(int level) {
        switch (level) {
            case 2:
                return "V";
            case 3:
                return "D";
            case 4:
                return "I";
            case 5:
                return "W";
            case 6:
                return "E";
            default:
                // Any other priority, such as 7 for ASSERT, is written as its number.
                return String.valueOf(level);
        }
    }
}
