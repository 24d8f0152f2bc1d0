/*
 * Performs a blocking HTTP GET. The request runs as a FutureTask on the shared ScheduleThreadPool
 * while the calling thread waits for it in getResult. The body is read as UTF-8 and its lines are
 * joined without separators. A non-HTTP URL or a non-200 status gives an empty string, an I/O
 * error gives whatever was read before it, and a failed or interrupted wait gives null.
 */
package com.huawei.email.utils;

import com.android.baseutils.LogUtils;
import com.google.common.base.Charsets;
import com.huawei.mail.utils.ScheduleThreadPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public class HttpConnectionUtil {

    /**
     * Single shared instance returned by getHttp; it holds no per-request state.
     */
    private static HttpConnectionUtil http = new HttpConnectionUtil();

    /**
     * Get HttpConnectionUtil instance.
     *
     * @return HttpConnectionUtil instance
     */
    public static HttpConnectionUtil getHttp() {
        return http;
    }

    /**
     * Get request.
     *
     * @param url request url
     * @param headers request headers
     * @return response content
     */
    public String getRequset(final String url, final Map<String, String> headers) {
        final StringBuilder response = new StringBuilder();
        FutureTask<String> taskMessage = new FutureTask<>(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            InputStream isGoogle = null;
            String line = null;
            try {
                URL uri = new URL(url);
                URLConnection tempConnection = uri.openConnection();
                // The first connection object is used only for the type check. A URL whose
                // connection is not an HttpURLConnection returns an empty result without sending a
                // request.
                if (tempConnection instanceof HttpURLConnection) {
                    connection = (HttpURLConnection) uri.openConnection();
                } else {
                    LogUtils.warn("HttpConnectionUtil", "is not HttpURLConnection");
                    return response.toString();
                }
                connection.setRequestMethod("GET");
                // Connect and read each time out after 8 seconds, which bounds each blocking
                // network step; the caller's wait in getResult has no separate limit.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.addRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return response.toString();
                }
                isGoogle = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(isGoogle, Charsets.UTF_8));
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                LogUtils.warn("HttpConnectionUtil", "io exception");
            } catch (Exception e) {
                LogUtils.warn("HttpConnectionUtil", "connection exception");
            } finally {
                // Runs whether reading succeeded or not, so the stream, the reader and the
                // connection are released on every path.
                IOUtils.closeQuietly(isGoogle);
                IOUtils.closeQuietly(reader);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response.toString();
        });

        ScheduleThreadPool.getInstance().execute(taskMessage);
        // The calling thread blocks here until the pooled task completes.
        return getResult(taskMessage);
    }

    private String getResult(FutureTask<String> call) {
        try {
            // Exceptions inside the request are caught by the task itself, so null comes back
            // mainly when this wait is interrupted.
            return call.get();
        } catch (InterruptedException | ExecutionException e) {
            LogUtils.warn("HttpConnectionUtil", "interrupted or execution exception");
        } catch (Exception e) {
            LogUtils.warn("HttpConnectionUtil", "taskMessage exception");
        }
        return null;
    }
}
