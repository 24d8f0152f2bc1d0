/*
 * Wraps another Logger3 so that init and println are handed as separate tasks to the executor from
 * LogThreadPool, and the caller returns at once. The order the tasks run in and the thread they
 * use depend on that executor. init returns this wrapper, not the delegate.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

import java.util.concurrent.Executor;

public class AsyncLogger extends Logger3 {
    private final Executor executor;

    private final Logger3 delegate;

    public AsyncLogger(Logger3 delegate) {
        this.executor = LogThreadPool.getExecutor();
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        // Appends the delegate's class name and hex hash code, so the wrapper and what it wraps
        // show up together.
        return delegate != null
                ? (super.toString() + ","
                + delegate.getClass().getName() + "@"
                + Integer.toHexString(delegate.hashCode()))
                : super.toString();
    }

    @Override
    public Logger3 init(Context context, String tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                delegate.init(context, tag);
            }
        });
        return this;
    }

    @Override
    public void println(String log, int level, String message, String throwable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                delegate.println(log, level, message, throwable);
            }
        });
    }
}
