// Stands in for the vendor's route service SDK (GRS): the callback of an asynchronous route lookup.
package com.huawei.hms.framework.network.grs;

public interface IQueryUrlCallBack {
    void onCallBackSuccess(String url);

    void onCallBackFail(int errorCode);
}
