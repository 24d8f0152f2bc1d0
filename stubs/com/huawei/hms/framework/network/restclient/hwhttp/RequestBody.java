// Stands in for the vendor's REST client: an HTTP request body (content type and bytes).
package com.huawei.hms.framework.network.restclient.hwhttp;

public class RequestBody {
    final String contentType;
    final byte[] content;

    public RequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }
}
