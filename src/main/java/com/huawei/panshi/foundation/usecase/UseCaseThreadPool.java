/*
 * Provides one shared executor for use cases. The holder class makes the JVM create it once, on
 * the first getInstance call.
 */
package com.huawei.panshi.foundation.usecase;

import com.huawei.hms.network.networkkit.api.CustomThreadPoolExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UseCaseThreadPool extends CustomThreadPoolExecutor {

    public static UseCaseThreadPool getInstance() {
        return UseCaseThreadPool.SingletonHolder.INSTANCE;
    }

    private UseCaseThreadPool() {

        // The work queue holds at most 128 waiting tasks.
        super(5,
                10,
                10,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(128),
                "PetalMail-UseCase-Pool");
    }

    private static class SingletonHolder {
        private static final UseCaseThreadPool INSTANCE = new UseCaseThreadPool();
    }
}
