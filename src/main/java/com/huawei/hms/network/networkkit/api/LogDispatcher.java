/*
 * Drops log calls below a minimum level, formats each accepted message with LogEntry and sends it
 * to every registered Logger3. FileLogger is registered in the constructor. setup initialises each
 * listener registered at that moment with the context and tag, so a listener is only initialised
 * here if it is added before setup, as LogManager does with ConsoleLogger.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dispatches log records to the registered listeners.
 */
public class LogDispatcher {

    private static final Logger3 defaultListener = FileLogger.getInstance();

    /**
     * A concurrent queue, so the loop in log can iterate while listeners are being added.
     */
    private final Queue<Logger3> listeners = new LinkedBlockingQueue<Logger3>();

    private final int appId;

    private int level = 4;

    private String tag = "";

    /**
     * Parameters Passed in the Constructor.
     *
     * @param appId product ID.
     */
    public LogDispatcher(int appId) {
        listeners.add(defaultListener);
        this.appId = appId;
    }

    public void setup(Context context, int level, String tag) {
        this.level = level;
        this.tag = tag;
        for (Logger3 logger : listeners) {
            logger.init(context, this.tag);
        }
    }

    public void addListener(Logger3 listener) {
        if (listener == null) {
            return;
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isLoggable(int level) {
        // With the default minimum of 4, levels 4 to 6 pass and level 3 is dropped.
        return level >= this.level;
    }

    public void log(int level, String tag, String message) {
        if (!isLoggable(level)) {
            return;
        }
        LogEntry record = createRecord(level, tag, message);
        // Each listener receives both the formatted line and the raw level, tag and message.
        String logStr = record.getHeader() + record.getMessage();
        for (Logger3 listener : listeners) {
            listener.println(logStr, level, tag, message);
        }
    }

    private LogEntry createRecord(int level, String tag, String message) {
        LogEntry record = new LogEntry(appId, this.tag, level, tag);
        record.append(message);
        return record;
    }
}
