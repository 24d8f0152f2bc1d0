/*
 * Callback with a result-only success path and a path giving a code with the result.
 */
package com.huawei.hms.network.networkkit.api;

public interface ResultCallback2<R> {
    void onSuccess(R result);

    void onResult(int code, R result);
}
