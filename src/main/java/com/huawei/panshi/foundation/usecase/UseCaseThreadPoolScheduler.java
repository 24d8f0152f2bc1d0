/*
 * Implements the scheduler by running use case work on the shared use-case pool and posting
 * results to the main looper, so callbacks run on the main thread. One instance is created on the
 * first getInstance call and then reused.
 */
package com.huawei.panshi.foundation.usecase;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.network.networkkit.api.NetworkLogger;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implementation of {@link UseCaseScheduler} that uses a thread pool to run
 * UseCase and then posts the results.
 */
public final class UseCaseThreadPoolScheduler implements UseCaseScheduler {

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private static UseCaseThreadPoolScheduler instance;
    private ThreadPoolExecutor threadPool;
    private String tag = "for findbugs should be delete";

    public static UseCaseThreadPoolScheduler getInstance() {
        // The class lock makes concurrent first calls create a single instance. Every call takes
        // the lock, also after the instance exists.
        synchronized (UseCaseThreadPoolScheduler.class) {
            if (null == instance) {
                instance = new UseCaseThreadPoolScheduler();
            }
        }
        return instance;
    }

    private UseCaseThreadPoolScheduler() {
        threadPool = UseCaseThreadPool.getInstance();
    }

    @Override
    public void notifySuccess(final Bundle response, final UseCase.UseCaseCallback callback) {
        // Posting queues the call on the main thread. A null callback is skipped there, after the
        // log line.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkLogger.logInfo(UseCaseThreadPoolScheduler.class.getSimpleName(), "notifyResponse " + tag, true);
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    @Override
    public void notifyError(final Bundle errBundle, final UseCase.UseCaseCallback callback) {
        // Mirrors notifySuccess for errors: the Bundle is posted unchanged and is dropped when the
        // callback is null.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkLogger.logInfo(UseCaseThreadPoolScheduler.class.getSimpleName(), "onError " + tag, true);
                if (callback != null) {
                    callback.onError(errBundle);
                }
            }
        });
    }

    @Override
    public void execute(Runnable runnable) {
        // Hands the runnable to the shared pool, and the calling thread does not wait for it.
        threadPool.execute(runnable);
    }
}
