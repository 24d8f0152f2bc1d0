package com.huawei.hms.network.networkkit.api;

import android.content.Context;

/**
 * Log output management.
 */
public class LogManager {
    private LogDispatcher logger;

    /**
     * Default constructor.
     */
    public LogManager() {
        // Uses product ID 8 when none is given.
        this(8);
    }

    /**
     * Bind parameter constructor.
     *
     * @param appId product ID.
     */
    public LogManager(int appId) {
        logger = new LogDispatcher(appId);
    }

    /**
     * Log output initialization.
     *
     * @param context  context.
     * @param level    level.
     * @param tag      tag.
     */
    public void setup(Context context, int level, String tag) {
        // Added before setup so this listener is also initialised by it. Duplicates are ignored,
        // so calling setup again does not print twice.
        logger.addListener(ConsoleLogger.getInstance());
        logger.setup(context, level, tag);
    }

    /**
     * Printing Error Logs.
     *
     * @param tag     tag.
     * @param message message
     */
    public void error(String tag, String message) {
        // The level numbers 6, 4, 3 and 5 follow android.util.Log priorities: ERROR, INFO, DEBUG
        // and WARN.
        logger.log(6, tag, message);
    }

    /**
     * Printing information log.
     *
     * @param tag     tag.
     * @param message message
     */
    public void info(String tag, String message) {
        logger.log(4, tag, message);
    }

    /**
     * Printing Debug Logs.
     *
     * @param tag     tag.
     * @param message message.
     */
    public void debug(String tag, String message) {
        logger.log(3, tag, message);
    }

    /**
     * Printing Warn Logs.
     *
     * @param tag     tag.
     * @param message message.
     */
    public void warn(String tag, String message) {
        logger.log(5, tag, message);
    }
}
