package com.huawei.hms.network.networkkit.api;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Named thread pool for the use cases (CustomThreadPoolExecutor).
 */
public class q0 extends CustomThreadPoolExecutor {
    public q0(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
              BlockingQueue<Runnable> workQueue, String poolName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, poolName);
    }
}
