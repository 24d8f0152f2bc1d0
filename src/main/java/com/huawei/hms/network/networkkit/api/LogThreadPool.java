package com.huawei.hms.network.networkkit.api;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for log output, so lines keep their order.
 */
public final class LogThreadPool {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PetalMail-Log");
        thread.setDaemon(true);
        return thread;
    });

    private LogThreadPool() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
