// Stands in for the vendor's REST client: a finished call's status, headers and converted body, or the
// raw body of a failed call.
package com.huawei.hms.framework.network.restclient;

public class Response<T> {
    private final int code;
    private final Headers headers;
    private final T body;
    private final byte[] errorBody;

    public Response(int code, Headers headers, T body, byte[] errorBody) {
        this.code = code;
        this.headers = headers;
        this.body = body;
        this.errorBody = errorBody;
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

    public byte[] getErrorBody() {
        return errorBody;
    }
}
