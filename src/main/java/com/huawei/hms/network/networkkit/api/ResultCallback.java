/*
 * A result callback whose success and failure both carry a value of type R.
 */
package com.huawei.hms.network.networkkit.api;

public interface ResultCallback<R> {
    void onSuccess(R result);

    void onFailure(R error);
}
