package com.android.mail.utils;

import android.util.Log;

/**
 * Static-only logging front end. Every message goes out under TOP_LOG_TAG, with the caller's tag
 * moved into the message text.
 */
public class LogUtils {

    public static final String TAG = "LogUtils";
    /**
     * Returned when a message is not logged because HW logging is disabled.
     */
    public static final int LOG_DEFAULT_RET_VAL = 0;
    /*
     * Hardcoded log control.
     * Use "setHwLog" to change
     */
    private static boolean HW_LOG = false;
    private static final String TAG_MESSAGE_CONNECTOR = "->";
    private static final String TOP_LOG_TAG = "HwEmailTag";

    public static final String IMAP_FETCH_FOLDER_TAG = "ImapFolderFetch";

    static {
        // Verbose and debug output stay off until setHwLog(true) is called.
        setHwLog(false);
    }

    private LogUtils() {
        // Thrown so that not even reflection can create an instance.
        throw new UnsupportedOperationException();
    }

    public static void setHwLog(boolean init) {
        HW_LOG = init;
    }

    public static boolean getHwLog() {
        return HW_LOG;
    }

    /**
     * @param tag The compoment's simple class name.
     * @param message The message to be logged.
     * @return The number of bytes written.
     */
    public static int v(final String tag, final String message) {
        // Verbose output is gated by HW_LOG and written at info priority, not verbose.
        if (HW_LOG) {
            return Log.i(TOP_LOG_TAG, constructMessage(tag, message));
        } else {
            return LOG_DEFAULT_RET_VAL;
        }
    }

    /**
     * @param tag The compoment's simple class name.
     * @param message The message to be logged.
     * @return The number of bytes written.
     */
    public static int d(final String tag, final String message) {
        // Debug output is gated the same way as v and also written at info priority.
        if (HW_LOG) {
            return Log.i(TOP_LOG_TAG, constructMessage(tag, message));
        } else {
            return LOG_DEFAULT_RET_VAL;
        }
    }

    /**
     * @param tag The compoment's simple class name.
     * @param message The message to be logged.
     * @return The number of bytes written.
     */
    public static int i(final String tag, final String message) {
        // Info, warning and error messages are always written, whatever HW_LOG says.
        return Log.i(TOP_LOG_TAG, constructMessage(tag, message));
    }

    /**
     * @param tag The compoment's simple class name.
     * @param message The message to be logged.
     * @return The number of bytes written.
     */
    public static int w(final String tag, final String message) {
        return Log.w(TOP_LOG_TAG, constructMessage(tag, message));
    }

    /**
     * @param tag The compoment's simple class name.
     * @param message The message to be logged.
     * @return The number of bytes written.
     */
    public static int e(final String tag, final String message) {
        return Log.e(TOP_LOG_TAG, constructMessage(tag, message));
    }

    /**
     * Logs a formatted string at info priority when HW logging is enabled.
     *
     * @param tag The compoment's simple class name.
     * @param format The string that needs formatting.
     * @param args The arguments to be formatted into the string.
     */
    public static int d(final String tag, final String format, final Object... args) {
        // The format is only applied when logging is on. An invalid format string therefore throws
        // only while HW_LOG is true.
        if (HW_LOG) {
            return Log.i(TOP_LOG_TAG, constructMessage(tag, String.format(format, args)));
        } else {
            return LOG_DEFAULT_RET_VAL;
        }
    }

    /**
     * Logs a formatted string at info priority.
     *
     * @param tag The compoment's simple class name.
     * @param format The string that needs formatting.
     * @param args The arguments to be formatted into the string.
     */
    public static int i(final String tag, final String format, final Object... args) {
        // Formatting always runs here, so a format that does not match its args throws
        // IllegalFormatException.
        return Log.i(TOP_LOG_TAG, constructMessage(tag, String.format(format, args)));
    }

    /**
     * Logs a formatted string at warning priority.
     *
     * @param tag The compoment's simple class name.
     * @param format The string that needs formatting.
     * @param args The arguments to be formatted into the string.
     */
    public static int w(final String tag, final String format, final Object... args) {
        return Log.w(TOP_LOG_TAG, constructMessage(tag, String.format(format, args)));
    }

    /**
     * Logs a formatted string at error priority.
     *
     * @param tag The compoment's simple class name.
     * @param format The string that needs formatting.
     * @param args The arguments to be formatted into the string.
     */
    public static int e(final String tag, final String format, final Object... args) {
        return Log.e(TOP_LOG_TAG, constructMessage(tag, String.format(format, args)));
    }


    /**
     * For example, tag "Foo" and message "bar" give "Foo->bar".
     */
    private static String constructMessage(final String tag, final String message) {
        return tag + TAG_MESSAGE_CONNECTOR + message;
    }

}
