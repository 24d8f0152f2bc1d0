// Stands in for the vendor's network kit HTTP client: the callback of an asynchronous call.
package com.huawei.hms.network.httpclient;

public abstract class Callback<T> {
    public abstract void onResponse(Submit<T> submit, Response<T> response);

    public abstract void onFailure(Submit<T> submit, Throwable throwable);
}
