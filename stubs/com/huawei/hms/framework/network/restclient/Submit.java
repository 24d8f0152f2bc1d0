// Stands in for the vendor's REST client: one call of a REST interface method. execute() sends it
// and converts the body with the client's converter factories, else as a UTF-8 String.
package com.huawei.hms.framework.network.restclient;

import com.huawei.hms.framework.network.restclient.hwhttp.ClientConfiguration;
import com.huawei.hms.framework.network.restclient.hwhttp.HttpClient;
import com.huawei.hms.framework.network.restclient.hwhttp.Request;
import com.huawei.hms.framework.network.restclient.hwhttp.RequestBody;
import com.huawei.hms.framework.network.restclient.hwhttp.ResponseBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the vendor's Submit, this stub has no asynchronous enqueue or cancel, so calls run only
 * through the blocking execute.
 */
public class Submit<T> {
    private final HttpClient httpClient;
    private final Request request;
    private final RequestBody body;
    private final ClientConfiguration config;
    private final Converter<ResponseBody, ?> converter;

    Submit(HttpClient httpClient, Request request, RequestBody body, ClientConfiguration config,
            Converter<ResponseBody, ?> converter) {
        this.httpClient = httpClient;
        this.request = request;
        this.body = body;
        this.config = config;
        this.converter = converter;
    }

    public Request request() throws IOException {
        return request;
    }

    @SuppressWarnings("unchecked")
    public Response<T> execute() throws IOException {
        try (okhttp3.Response response = httpClient.execute(request, body, config)) {
            okhttp3.ResponseBody okBody = response.body();
            byte[] bytes = okBody == null ? new byte[0] : okBody.bytes();
            if (!response.isSuccessful()) {
                return new Response<>(response.code(), new Headers(response.headers()), null, bytes);
            }
            Object converted;
            if (converter != null) {
                okhttp3.MediaType type = okBody == null ? null : okBody.contentType();
                converted = converter.convert(new ResponseBody(type == null ? null : type.toString(), bytes));
            } else {
                converted = new String(bytes, StandardCharsets.UTF_8);
            }
            return new Response<>(response.code(), new Headers(response.headers()), (T) converted, null);
        }
    }
}
