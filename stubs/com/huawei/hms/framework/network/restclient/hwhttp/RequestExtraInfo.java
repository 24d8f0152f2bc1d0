// Stands in for the vendor's REST client: facts recorded while a request ran.
package com.huawei.hms.framework.network.restclient.hwhttp;

import com.huawei.hms.framework.network.restclient.hianalytics.RequestFinishedInfo;

public class RequestExtraInfo {
    private final RequestFinishedInfo requestFinishedInfo;

    RequestExtraInfo(RequestFinishedInfo requestFinishedInfo) {
        this.requestFinishedInfo = requestFinishedInfo;
    }

    public RequestFinishedInfo getRequestFinishedInfo() {
        return requestFinishedInfo;
    }
}
