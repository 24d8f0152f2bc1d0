package com.huawei.panshi.foundation.network.base;

import com.huawei.hms.network.networkkit.api.k0;
import com.huawei.hms.network.networkkit.api.q;

import java.util.Map;

/**
 * Contract for one request: body and header building may throw q; replies and failures both arrive
 * as k0.
 */
public interface RequestHandler {
    /**
     * 返回请求Body
     */
    String buildBody() throws q;

    /**
     * 返回请求头参数
     */
    Map<String, String> buildHeaders() throws q;

    /**
     * 处理请求响应
     */
    void handleResponse(k0 response);

    /**
     * 处理请求异常
     */
    void handleError(k0 response);

    /**
     * 请求url地址
     */
    String getRequestUrl();

    /**
     * 请求path
     */
    String getRequestPath();
}
