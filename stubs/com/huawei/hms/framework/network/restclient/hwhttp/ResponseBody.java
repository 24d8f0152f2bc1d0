// Stands in for the vendor's REST client: an HTTP response body (content type and bytes).
package com.huawei.hms.framework.network.restclient.hwhttp;

public class ResponseBody {
    private final String contentType;
    private final byte[] content;

    public ResponseBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBytes() {
        return content;
    }
}
