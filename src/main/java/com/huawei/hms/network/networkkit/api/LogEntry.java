/*
 * Collects one log record: the constructor fixes level, module and tag and snapshots the caller's
 * process, thread, file and line, append then grows the message text, and getHeader, getMessage
 * and toString render the parts as "[level/module/tag pid:tid file:line] message".
 */
package com.huawei.hms.network.networkkit.api;

/**
 * LogEntry.java
 * LogEntry for log.
 *
 */
public class LogEntry {
    private String module = null;
    private String tag = "HMS";
    private int level = 0;

    private int processId;
    private long threadId = 0;
    private String fileName;
    private int lineNumber;

    private int stackDepth = 0;

    private final StringBuilder message = new StringBuilder();

    /**
     * callerStackDepth indexes the array from Thread.getStackTrace taken inside captureCaller, so
     * it has to skip the logging frames themselves to reach the real caller.
     */
    LogEntry(int callerStackDepth, String module, int level, String inputTag) {
        this.stackDepth = callerStackDepth;
        this.module = module;
        this.level = level;
        // A null tag keeps the default "HMS".
        if (inputTag != null) {
            this.tag = inputTag;
        }

        captureCaller();
    }

    private LogEntry captureCaller() {
        System.currentTimeMillis();
        Thread currentThread = Thread.currentThread();

        threadId = currentThread.getId();
        processId = android.os.Process.myPid();

        StackTraceElement[] st = currentThread.getStackTrace();
        // When the stack is shorter than the requested depth, fileName stays null and lineNumber
        // 0, so the header shows "null:0".
        if (st.length > stackDepth) {
            StackTraceElement frame = st[stackDepth];
            fileName = frame.getFileName();
            lineNumber = frame.getLineNumber();
        }

        return this;
    }

    public <T> LogEntry append(T thing) {
        message.append(thing);
        return this;
    }

    public String getHeader() {
        StringBuilder builder = new StringBuilder();
        appendHeader(builder);
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendHeader(builder);
        appendMessage(builder);
        return builder.toString();
    }

    public String getMessage() {
        StringBuilder builder = new StringBuilder();
        appendMessage(builder);
        return builder.toString();
    }

    private StringBuilder appendHeader(StringBuilder builder) {
        // The numeric level goes through LogLevelNames; a null module prints as "null".
        builder.append('[').append(LogLevelNames.levelName(level)).append('/');
        builder.append(module).append('/');
        builder.append(tag).append(' ');
        builder.append(processId).append(':').append(threadId).append(' ');
        builder.append(fileName).append(':').append(lineNumber).append(']');

        return builder;
    }

    private StringBuilder appendMessage(StringBuilder builder) {
        // The leading space separates header from message, so getMessage output always starts with
        // a space.
        builder.append(' ').append(message.toString());
        return builder;
    }
}
