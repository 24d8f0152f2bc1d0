/*
 * Holds one process-wide scheduled executor, created eagerly with a fixed core size of twice the
 * processor count plus one. Non-null tasks are passed straight to it for immediate execution.
 */
package com.huawei.mail.utils;

import com.android.baseutils.LogUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * schedule thread pool
 */
public class ScheduleThreadPool {
    private static final String TAG = "ScheduleThreadPool";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Example: on 4 processors, this gives 9 core threads.
     */
    private static final int THREAD_POOL_MAX_LENGTH = CPU_COUNT * 2 + 1;

    private static final Object LOCK = new Object();

    private static volatile ScheduleThreadPool sInstance = new ScheduleThreadPool();

    private final ScheduledExecutorService mThreadPool;

    /**
     * Constructor provided for this class
     */
    private ScheduleThreadPool() {
        mThreadPool = Executors.newScheduledThreadPool(THREAD_POOL_MAX_LENGTH);
    }

    /**
     * get instance
     *
     * @return ScheduleThreadPool
     */
    public static ScheduleThreadPool getInstance() {
        // Under the lock, a null instance is replaced, so every caller receives the same object.
        synchronized (LOCK) {
            if (null == sInstance) {
                sInstance = new ScheduleThreadPool();
            }
            return sInstance;
        }
    }

    /**
     * execute the task
     *
     * @param task task
     */
    public void execute(Runnable task) {
        // A null task is dropped without any log entry.
        if (task != null) {
            if (null != sInstance) {
                // Logs the executor's string form, which for the standard thread pool executor
                // includes its pool size, active threads and queued task count.
                LogUtils.info(TAG, "ThreadInfo = " + sInstance.getThreadPool());
            }
            if (null != mThreadPool) {
                mThreadPool.execute(task);
            }
        }
    }

    /**
     * get thread pool
     *
     * @return ScheduledExecutorService
     */
    public ScheduledExecutorService getThreadPool() {
        return mThreadPool;
    }
}
