// Stands in for the vendor's app framework (HAF) thread-block monitor: while one message of the
// monitored thread runs, asks the handler to check it at a fixed interval.
package com.huawei.haf.common.dfx.block;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadMonitorTask {
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "HAF_ThreadMonitor");
        thread.setDaemon(true);
        return thread;
    });

    private final Thread mThread;
    private final AbstractMonitorHandler mHandler;
    private final long mCheckTime;
    private ScheduledFuture<?> mCheck;

    public ThreadMonitorTask(Thread thread, AbstractMonitorHandler handler, long checkTimeMillis) {
        mThread = thread;
        mHandler = handler;
        mCheckTime = checkTimeMillis;
    }

    public synchronized void startMonitor(String info) {
        mHandler.begin(System.currentTimeMillis(), info);
        if (mCheckTime > 0) {
            mCheck = SCHEDULER.scheduleAtFixedRate(() -> {
                if (!mHandler.check(mThread, System.currentTimeMillis(), mCheckTime)) {
                    cancel();
                }
            }, mCheckTime, mCheckTime, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stopMonitor() {
        cancel();
        mHandler.end(mThread, null, System.currentTimeMillis(), mCheckTime);
    }

    private synchronized void cancel() {
        if (mCheck != null) {
            mCheck.cancel(false);
            mCheck = null;
        }
    }
}
