/*
 * Callable that posts accessInfo's JSON body to accessUrl plus accessInfo's path with the header
 * map; the caller gets the open Response and must close it.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import java.util.concurrent.Callable;

import okhttp3.Response;

class AccessCallable implements Callable<Response> {
    AccessHeader accessHeader;

    AccessInfo accessInfo;

    String accessUrl;

    @Override
    public Response call() throws Exception {
        return AuthUtil.post(accessUrl + accessInfo.getUrl(),
                accessInfo.getJsonBody(), accessHeader.toMap(), "access");
    }
}
