/*
 * Sends a POST whose body is a multipart form with one JSON part named json, using a single OkHttp
 * client shared by every caller; the auth and access request classes all go through this method.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import com.huawei.hiai.pdk.utils.HiAILog;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * AuthUtil.
 */
public class AuthUtil {
    private static final String TAG = AuthUtil.class.getSimpleName();

    private static OkHttpClient sOkHttpClient = new OkHttpClient();

    private AuthUtil() {

    }

    /**
     * Synchronized on the class, so posts run one at a time and a slow request holds the others
     * back until execute returns.
     */
    public static synchronized Response post(String url, String json, Map<String, String> headerMap, String type) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json);
        HiAILog.d(TAG, type);

        MultipartBody.Builder multipartBodyBuilder;
        multipartBodyBuilder = new MultipartBody.Builder("hivoice-boundary")
                .setType(MultipartBody.FORM);
        multipartBodyBuilder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"json\""),
                body);

        Request.Builder builder = new Request.Builder().url(url);
        // Headers are added one by one so that an entry OkHttp rejects, such as a null value, is
        // logged and skipped while the rest are still sent.
        for (Map.Entry<String, String> entry: headerMap.entrySet()) {
            try {
                builder.addHeader(entry.getKey(), entry.getValue());

            } catch (IllegalArgumentException | NullPointerException e) {
                HiAILog.e(TAG, "post IllegalArgumentException occurs");
            }
        }
        Request request = builder.post(multipartBodyBuilder.build()).build();
        // execute blocks the calling thread until the response headers arrive; the caller owns the
        // returned Response.
        Response response = sOkHttpClient.newCall(request).execute();
        HiAILog.d(TAG, "POST complete, return value");
        return response;
    }
}
