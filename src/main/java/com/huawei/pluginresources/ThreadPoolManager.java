/*
 * Process-wide Executor that forwards every task to another ThreadPoolManager class fetched once
 * in the constructor. Both plain and named serial submissions go straight to that delegate.
 */
package com.huawei.pluginresources;

import java.util.concurrent.Executor;

@SuppressWarnings("JavaDoc")
public final class ThreadPoolManager implements Executor {
    private static volatile ThreadPoolManager sInstance;

    private com.huawei.haf.threadpool.ThreadPoolManager mThreadPoolExecutor;

    private ThreadPoolManager() {
        this.mThreadPoolExecutor = com.huawei.haf.threadpool.ThreadPoolManager.getInstance();
    }

    /**
     * Double-checked locking on the volatile field creates the single instance at most once, even
     * with concurrent first calls.
     */
    public static ThreadPoolManager getInstance() {
        if (sInstance == null) {
            synchronized (ThreadPoolManager.class) {
                if ((sInstance) == null) {
                    sInstance = new ThreadPoolManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void execute(Runnable command) {
        this.mThreadPoolExecutor.execute(command);
    }

    /**
     * serialName and command are passed through unchanged to the delegate's serialExecute.
     */
    public void serialExecute(String serialName, Runnable command) {
        this.mThreadPoolExecutor.serialExecute(serialName, command);
    }
}
