// Stands in for the vendor's REST client: an HTTP request (URL, method, headers); after it has run,
// it also carries its RequestExtraInfo.
package com.huawei.hms.framework.network.restclient.hwhttp;

import com.huawei.hms.framework.network.restclient.Headers;

public class Request {
    final String url;
    final String method;
    final okhttp3.Headers headers;
    volatile RequestExtraInfo extraInfo;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers.build();
    }

    public Headers getHeaders() {
        return new Headers(headers);
    }

    public RequestExtraInfo getRequestExtraInfo() {
        return extraInfo;
    }

    public static final class Builder {
        private final okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();
        private String url;
        private String method = "POST";

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
