// Stands in for the vendor's ID sign-in SDK: the callback of its HTTP requests.
package com.huawei.hwidauth.callback;

public interface RequestCallback {
    void onSuccess(String result);

    void onFailure(int errCode, String errMsg);
}
