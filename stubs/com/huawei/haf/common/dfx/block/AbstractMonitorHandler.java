// Stands in for the vendor's app framework (HAF) thread-block monitor: the handler that a
// ThreadMonitorTask reports to while one message of the monitored thread runs.
package com.huawei.haf.common.dfx.block;

import com.huawei.haf.common.dfx.DfxUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class AbstractMonitorHandler {
    protected final String mTag;
    private final String mDumpDir;
    private final String mDumpPostfix;
    private volatile long mBeginTime;
    private volatile String mMessageInfo;

    /** A null tag uses "HAF_ThreadMonitor"; a null dump directory keeps stacks in the log only. */
    protected AbstractMonitorHandler(String tag, String dumpDir, String dumpPostfix) {
        mTag = tag == null ? "HAF_ThreadMonitor" : tag;
        mDumpDir = dumpDir;
        mDumpPostfix = dumpPostfix == null ? "_block.txt" : dumpPostfix;
    }

    /** Called at each check interval while the message runs; false stops the checks. */
    public abstract boolean check(Thread monitorThread, long checkTime, long monitorCheckTime);

    /** Called when the message has finished. */
    public abstract void end(Thread monitorThread, Throwable throwable, long endTime, long monitorCheckTime);

    void begin(long beginTime, String messageInfo) {
        mBeginTime = beginTime;
        mMessageInfo = messageInfo;
    }

    protected long getBeginTime() {
        return mBeginTime;
    }

    protected String getMessageInfo() {
        return mMessageInfo;
    }

    protected String getStackTrace(Thread thread, int monitorCount, int maxDepth) {
        StringBuilder sb = new StringBuilder("Block check ").append(monitorCount).append(", ")
                .append(thread.getName()).append(" stack:");
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length && i < maxDepth; i++) {
            sb.append("\n\tat ").append(stack[i]);
        }
        return sb.toString();
    }

    protected void saveDumpStackTraceInfo(Thread thread) {
        if (mDumpDir == null) {
            return;
        }
        File file = new File(mDumpDir, DfxUtils.getProcessPrefixFileName(mDumpPostfix));
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(DfxUtils.dateToString(System.currentTimeMillis()) + " " + mMessageInfo + "\n");
            writer.write(DfxUtils.dumpStackTraceInfo(thread, null));
        } catch (IOException e) {
            android.util.Log.w(mTag, "save stack failed: " + e.getMessage());
        }
    }
}
