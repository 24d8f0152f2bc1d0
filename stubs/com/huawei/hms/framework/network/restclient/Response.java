// Stands in for the vendor's REST client: a finished call's status, headers and converted body.
package com.huawei.hms.framework.network.restclient;

public class Response<T> {
    private final int code;
    private final Headers headers;
    private final T body;

    public Response(int code, Headers headers, T body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public Headers getHeaders() {
        return headers;
    }

    public T getBody() {
        return body;
    }
}
