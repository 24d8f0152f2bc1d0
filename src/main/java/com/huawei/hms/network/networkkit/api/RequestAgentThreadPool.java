/*
 * Provides one shared executor, created lazily by the holder class on the first call to
 * logPoolStats. The base executor gets 12 and 30 threads, a 10-second keep-alive, an unbounded
 * queue and a pool name.
 */
package com.huawei.hms.network.networkkit.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RequestAgentThreadPool extends CustomThreadPoolExecutor {

    public static RequestAgentThreadPool logPoolStats() {
        return RequestAgentThreadPool.InstanceHolder.instance;
    }

    private RequestAgentThreadPool() {
        super(12, 30, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), "PetalMail-SDK-RequestAgent-Pool");
    }

    private static class InstanceHolder {
        private static final RequestAgentThreadPool instance = new RequestAgentThreadPool();
    }
}
