// Stands in for the vendor's network kit HTTP client interceptor. toOkHttp() runs it inside an
// OkHttp client, so the app's interceptors see every request of that client.
package com.huawei.hms.network.httpclient;

import java.io.IOException;

public abstract class Interceptor {
    public abstract Response<ResponseBody> intercept(Chain chain) throws IOException;

    /** The rest of the call: the request so far, and a way to send it on. */
    public abstract static class Chain {
        public abstract Request request();

        public abstract Response<ResponseBody> proceed(Request request) throws IOException;
    }

    public okhttp3.Interceptor toOkHttp() {
        return okChain -> intercept(new Chain() {
            @Override
            public Request request() {
                return new Request(okChain.request());
            }

            @Override
            public Response<ResponseBody> proceed(Request request) throws IOException {
                return new Response<>(okChain.proceed(request.okRequest));
            }
        }).okResponse;
    }
}
