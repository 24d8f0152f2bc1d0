/*
 * Runs a use case off the caller's thread and sends its result back through the scheduler. execute
 * stores the request values and a wrapped callback on the use case, then gives the scheduler a
 * runnable that calls runUseCase. When the use case reports, the wrapper passes the Bundle to the
 * scheduler's notify methods, and those decide which thread the caller's callback runs on.
 */
package com.huawei.panshi.foundation.usecase;

import android.os.Bundle;

import com.huawei.hms.network.networkkit.api.NetworkLogger;

import java.util.UUID;

/**
 * 用例的处理类
 */
public final class UseCaseHandler {

    private final UseCaseScheduler scheduler;

    public UseCaseHandler(UseCaseScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Values and callback have to be set before scheduling, because the runnable reads them from
     * the use case when it runs.
     */
    public <T extends UseCase.RequestValues> void execute(UseCase<T> useCase, T values, UseCase.UseCaseCallback callback) {
        useCase.setRequestValues(values);
        useCase.setCallback(new CallbackWrapper(callback, this));
        scheduler.execute(new UseCaseRunnable(useCase));
    }

    public void deliverSuccess(Bundle response, UseCase.UseCaseCallback callback) {
        scheduler.notifySuccess(response, callback);
    }

    private void deliverError(Bundle errorResponse, UseCase.UseCaseCallback callback) {
        scheduler.notifyError(errorResponse, callback);
    }

    /**
     * Placed between the use case and the caller's callback so that both success and error go
     * through the scheduler instead of straight to the caller.
     */
    private static final class CallbackWrapper implements UseCase.UseCaseCallback {
        private final UseCase.UseCaseCallback callback;
        private final UseCaseHandler handler;

        public CallbackWrapper(UseCase.UseCaseCallback callback, UseCaseHandler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void onSuccess(Bundle response) {
            handler.deliverSuccess(response, callback);
        }

        @Override
        public void onError(Bundle errBundle) {
            handler.deliverError(errBundle, callback);
        }
    }


    static final class UseCaseRunnable implements Runnable {
        UseCase useCase;

        /**
         * A random id is created for each runnable, so the begin and end log lines of one run
         * share it.
         */
        private String transId = UUID.randomUUID().toString();

        UseCaseRunnable(UseCase useCase) {
            this.useCase = useCase;
        }

        @Override
        public void run() {
            NetworkLogger.logInfo(UseCaseHandler.class.getSimpleName(),
                    useCase.getClass().getSimpleName() + " begin | TransID:" + transId, true);
            // The end line is logged once executeUseCase returns. Use cases that only add a
            // request task return before the response arrives. An exception here skips the end
            // line.
            useCase.runUseCase();
            NetworkLogger.logInfo(UseCaseHandler.class.getSimpleName(),
                    useCase.getClass().getSimpleName() + " end | TransID:" + transId, true);
        }
    }
}
