// Stands in for the vendor's network kit HTTP client: a request, over an OkHttp request.
package com.huawei.hms.network.httpclient;

public class Request {
    final okhttp3.Request okRequest;

    Request(okhttp3.Request okRequest) {
        this.okRequest = okRequest;
    }

    public String getUrl() {
        return okRequest.url().toString();
    }

    public Builder newBuilder() {
        return new Builder(okRequest.newBuilder());
    }

    @Override
    public String toString() {
        return okRequest.toString();
    }

    public static final class Builder {
        private final okhttp3.Request.Builder builder;

        Builder(okhttp3.Request.Builder builder) {
            this.builder = builder;
        }

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder addHeader(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public Builder removeHeader(String name) {
            builder.removeHeader(name);
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
