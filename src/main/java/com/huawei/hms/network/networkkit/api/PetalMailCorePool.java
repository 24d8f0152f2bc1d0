/*
 * Process-wide singleton pool with 4 core threads, 8 maximum threads, a 10-second keep-alive and
 * threads named with PetalMail-Core-Pool.
 */
package com.huawei.hms.network.networkkit.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// 专用线程池
public class PetalMailCorePool extends CustomThreadPoolExecutor {
    /**
     * The holder class delays construction until the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final PetalMailCorePool instance = new PetalMailCorePool();
    }
    public static PetalMailCorePool getInstance() {
        return InstanceHolder.instance;
    }
    private PetalMailCorePool() {
        // With an unbounded LinkedBlockingQueue, extra tasks wait in the queue rather than
        // starting threads beyond the core size.
        super(4, 8, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), "PetalMail-Core-Pool");
    }
}
