/*
 * Sends the same post as AccessCallable; all three fields must be set before call(), and the
 * returned Response stays open for the caller to close.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import java.util.concurrent.Callable;

import okhttp3.Response;

class AccessFallbackCallable implements Callable<Response> {
    AccessHeader accessHeader;

    AccessInfo accessInfo;

    String accessUrl;

    @Override
    public Response call() throws Exception {
        return AuthUtil.post(accessUrl + accessInfo.getUrl(),
                accessInfo.getJsonBody(), accessHeader.toMap(), "access");
    }
}
