package com.huawei.panshi.foundation.network.base;

import com.huawei.hms.network.networkkit.api.ApiException2;
import com.huawei.hms.network.networkkit.api.PanshiResponse;

import java.util.Map;

/**
 * Contract for one request: body and header building may throw ApiException2; replies and failures both arrive
 * as PanshiResponse.
 */
public interface RequestHandler {
    /**
     * 返回请求Body
     */
    String buildBody() throws ApiException2;

    /**
     * 返回请求头参数
     */
    Map<String, String> buildHeaders() throws ApiException2;

    /**
     * 处理请求响应
     */
    void handleResponse(PanshiResponse response);

    /**
     * 处理请求异常
     */
    void handleError(PanshiResponse response);

    /**
     * 请求url地址
     */
    String getRequestUrl();

    /**
     * 请求path
     */
    String getRequestPath();
}
