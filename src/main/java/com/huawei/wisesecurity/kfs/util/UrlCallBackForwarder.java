/*
 * Relays GRS URL query outcomes, both error codes and success URLs, unchanged to the callback in
 * the public field.
 */
package com.huawei.wisesecurity.kfs.util;

import com.huawei.hms.framework.network.grs.IQueryUrlCallBack;

/**
 * Forwards results to the wrapped {@code IQueryUrlCallBack}
 *
 */
public final class UrlCallBackForwarder implements IQueryUrlCallBack {

    /**
     * Must be set before either method runs.
     */
    public IQueryUrlCallBack callBack;

    @Override
    public void onCallBackFail(int errorCode) {
        callBack.onCallBackFail(errorCode);
    }

    @Override
    public void onCallBackSuccess(String url) {
        callBack.onCallBackSuccess(url);
    }
}
