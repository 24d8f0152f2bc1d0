/*
 * A ThreadPoolExecutor that names its worker threads with a prefix and logs pool counters when a
 * task starts, at most once per five-second window. beforeExecute compares the clock with
 * lastBeforeExecuteTime. When at least 5000 ms have passed, it runs recordStats and logPoolStats
 * and then resets the timestamp. The constructor seeds the timestamp, so the first log comes no
 * sooner than five seconds after construction.
 */
package com.huawei.hms.network.networkkit.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomThreadPoolExecutor extends ThreadPoolExecutor {
    private String poolName;
    private long lastBeforeExecuteTime;

    public CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                    long keepAliveTime, TimeUnit unit,
                                    BlockingQueue<Runnable> workQueue, String poolName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.poolName = poolName;
        // This replaces the default factory, so threads are named poolName plus a counter, for
        // example "PetalMail-Core-Pool1".
        setThreadFactory(new NamedThreadFactory(poolName));
        lastBeforeExecuteTime = System.currentTimeMillis();
    }

    private void logPoolStats() {
        NetworkLogger.logInfo("CustomThreadPoolExecutor", "poolName:" + poolName
                + " activeCount:" + getActiveCount()
                + " completedTaskCount:" + getCompletedTaskCount()
                + " taskCount:" + getTaskCount()
                + " corePoolSize:" + getCorePoolSize()
                + " largestPoolSize:" + getLargestPoolSize()
                + " maximumPoolSize:" + getMaximumPoolSize()
                + " queueSize:" + getQueue().size()
                + " " , false);
    }

    private void recordStats() {
        new PoolStatsBuilder().activeCount(getActiveCount())
                .completedTaskCount(getCompletedTaskCount())
                .taskCount(getTaskCount())
                .corePoolSize(getCorePoolSize())
                .largestPoolSize(getLargestPoolSize())
                .maximumPoolSize(getMaximumPoolSize())
                .queueSize(getQueue().size());
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        long current = System.currentTimeMillis();
        // For example, with the last mark at 1000 ms, a task at 5999 ms logs nothing, and one at
        // 6000 ms logs and resets the mark.
        if (current - lastBeforeExecuteTime >= 5000) {
            recordStats();
            logPoolStats();
            // The clock is read again after logging, so the next window starts after the logging
            // work finishes.
            lastBeforeExecuteTime = System.currentTimeMillis();
        }
    }

    static class NamedThreadFactory implements ThreadFactory {
        private String namePrefix;
        /**
         * The counter starts at 1, so the first thread gets suffix 1; getAndIncrement keeps
         * suffixes distinct when threads are created concurrently.
         */
        final AtomicInteger threadCounter = new AtomicInteger(1);

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, namePrefix + threadCounter.getAndIncrement());
        }
    }
}
