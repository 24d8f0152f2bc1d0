package com.huawei.hms.network.networkkit.api;

/**
 * Callback of the account API (ResultCallback2): a(result) on success, a(code, result) on failure.
 */
public abstract class j implements ResultCallback2<Object> {
    public abstract void a(Object result);

    public abstract void a(int code, Object result);

    @Override
    public void onSuccess(Object result) {
        a(result);
    }

    @Override
    public void onResult(int code, Object result) {
        a(code, result);
    }
}
