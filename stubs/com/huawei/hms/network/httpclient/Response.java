// Stands in for the vendor's network kit HTTP client: a response, over an OkHttp response.
package com.huawei.hms.network.httpclient;

import java.util.List;
import java.util.Map;

public class Response<T> {
    final okhttp3.Response okResponse;

    Response(okhttp3.Response okResponse) {
        this.okResponse = okResponse;
    }

    public int getCode() {
        return okResponse.code();
    }

    public boolean isSuccessful() {
        return okResponse.isSuccessful();
    }

    public Map<String, List<String>> getHeaders() {
        return okResponse.headers().toMultimap();
    }
}
