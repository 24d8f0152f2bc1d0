package com.android.mail.utils;

/**
 * Holds the tag used for log output.
 */
public class LogTag {
    private static String sLogTag = "UnifiedEmail";

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private LogTag() {
        throw new UnsupportedOperationException();
    }

    public static String getLogTag() {
        return sLogTag;
    }

}
