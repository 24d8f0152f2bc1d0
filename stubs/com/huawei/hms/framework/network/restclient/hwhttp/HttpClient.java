// Stands in for the vendor's REST client HTTP engine; the work is done by OkHttp. Interceptors of
// the network kit run inside the OkHttp client.
package com.huawei.hms.framework.network.restclient.hwhttp;

import com.huawei.hms.framework.network.restclient.hianalytics.RequestFinishedInfo;
import com.huawei.hms.network.httpclient.Interceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class HttpClient {
    private final OkHttpClient okHttpClient;

    private HttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /**
     * Sends the request (with the body for POST/PUT) and returns OkHttp's response, whose body the
     * caller must read or close. The server address reached is kept on the request's extra info.
     */
    public okhttp3.Response execute(Request request, RequestBody body, ClientConfiguration config) throws IOException {
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        if (config != null) {
            builder.connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS);
        }
        AtomicReference<String> ip = new AtomicReference<>();
        builder.addNetworkInterceptor(chain -> {
            if (chain.connection() != null) {
                ip.set(chain.connection().route().socketAddress().getAddress().getHostAddress());
            }
            return chain.proceed(chain.request());
        });
        okhttp3.RequestBody okBody = null;
        if ("POST".equals(request.method) || "PUT".equals(request.method) || "PATCH".equals(request.method)) {
            byte[] content = body == null ? new byte[0] : body.content;
            MediaType type = body == null || body.contentType == null ? null : MediaType.parse(body.contentType);
            okBody = okhttp3.RequestBody.create(type, content);
        }
        okhttp3.Request okRequest = new okhttp3.Request.Builder()
                .url(request.url)
                .headers(request.headers)
                .method(request.method, okBody)
                .build();
        okhttp3.Response response = builder.build().newCall(okRequest).execute();
        request.extraInfo = new RequestExtraInfo(new RequestFinishedInfo(okRequest.url().host(), ip.get()));
        return response;
    }

    public static final class Builder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public Builder connectTimeout(int millis) {
            builder.connectTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder readTimeout(int millis) {
            builder.readTimeout(millis, TimeUnit.MILLISECONDS);
            return this;
        }

        /** Whether calls feed the SDK's analytics; there is no analytics service here. */
        public Builder isReportable(boolean reportable) {
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            builder.addInterceptor(interceptor.toOkHttp());
            return this;
        }

        public HttpClient build() {
            return new HttpClient(builder.build());
        }
    }
}
