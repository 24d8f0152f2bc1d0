package com.huawei.panshi.foundation.usecase;

import android.os.Bundle;

/**
 * Interacts with the Threading Layer.
 */
public interface UseCaseScheduler {

    /**
     * Runs the runnable in a different thread.
     */
    void execute(Runnable runnable);

    /**
     * Notifies the callback in the UI thread.
     */
    void notifySuccess(Bundle response, UseCase.UseCaseCallback callback);

    /**
     * Notifies the callback in the UI thread.
     */
    void notifyError(Bundle errBundle, UseCase.UseCaseCallback callback);
}
