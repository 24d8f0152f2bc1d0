/*
 * Provides one shared executor, created lazily by the holder class on the first call to
 * logPoolStats. The base executor gets 4 and 8 threads, a 10-second keep-alive, an unbounded queue
 * and a pool name.
 */
package com.huawei.hms.network.networkkit.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkThreadPool extends CustomThreadPoolExecutor {
    public static NetworkThreadPool logPoolStats() {
        return NetworkThreadPool.InstanceHolder.instance;
    }

    private NetworkThreadPool() {
        super(4, 8, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), "PetalMail-Network-Pool");
    }

    private static class InstanceHolder {
        private static final NetworkThreadPool instance = new NetworkThreadPool();
    }
}
