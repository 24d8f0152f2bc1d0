/*
 * Runs one BaseRequest2 off the main thread and then delivers its result to a RequestCallback.
 * doInBackground checks context and network and makes one call through RestClientCall with an
 * HttpRequestImpl. It then inspects the request's codes and clears cookies on session or token
 * failures. onPostExecute builds a Bundle from the request and hands it to the callback.
 * RequestTaskBuilder fixes the request, context and callback at construction. The sessionInvalid
 * flag set during the call keeps the token path from handling the same failure twice.
 */
package com.huawei.panshi.foundation.network.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.huawei.hms.network.networkkit.api.PanshiResponse;
import com.huawei.hms.network.networkkit.api.MailCookieManager;
import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;

/**
 * Runs a {@link BaseRequest2} in the background and passes the result to its
 * {@link RequestCallback}.
 */
public class RequestTask extends AsyncTask<BaseRequest2, Void, PanshiResponse> {
    private static final String TAG = "RequestTask";

    private BaseRequest2 request;

    private RequestCallback callback;

    private Context context;

    private boolean callbackDeferred = false;

    private boolean sessionInvalid = false;

    // Session invalid
    private StatusListener sessionListener = new StatusListener() {

        // Clears cookies, marks the session invalid for handleRequestStatus and runs the
        // onSessionInvalid hook. A 3009 status in doRequest or a token-invalid request leads here.
        @Override
        public void onStart() {
            NetworkLogger.logInfo(TAG, "onSessionInvalid", true);
            clearCookies();
            sessionInvalid = true;

            onSessionInvalid();
        }

        // Clears cookies and logs the token-invalid status. handleRequestStatus reaches it when
        // the request reports an invalid session.
        @Override
        public void onProgress(int progress) {
            NetworkLogger.logInfo(TAG, "onTokenInvalid", true);
            clearCookies();
            saveTokenInvalidStatus();
        }

        private void clearCookies() {
            MailCookieManager.getInstance().clearCookie();
        }

        private void saveTokenInvalidStatus() {
            NetworkLogger.logInfo(TAG, "saveTokenInvalidStatus", true);
        }
    };

    private void init() {
        NetworkLogger.logInfo(TAG, "initCag", true);
    }

    /**
     * 打印网站id
     *
     * @param request <<BaseRequest>> 对象
     */
    private void logRequestSiteId(BaseRequest2 request) {
        NetworkLogger.logInfo(TAG, "setRequestSiteId", true);

        NetworkLogger.logInfo(TAG, "request siteId:" + request.getMaxRetries(), false);
    }

    private RequestTask() {

    }

    private void onSessionInvalid() {
    }


    /**
     * 处理请求状态
     *
     * @param request <<BaseRequest>> 对象
     */
    private void handleRequestStatus(BaseRequest2 request) {
        // A zero ret code means success: initContext runs and the check ends, so the remaining
        // checks run only for failures.
        if (request.getRetCode() == 0) {
            this.request.initContext(context);
            return;
        }

        if (request.isSessionInvalid()) {
            sessionListener.onProgress(3000);
            return;
        }

        if (request.isTokenInvalid()) {

            // If doRequest already saw a 3009 status, sessionListener.onStart has run and set
            // sessionInvalid, so it is not run a second time here.
            if (sessionInvalid) {
                NetworkLogger.logInfo(TAG, "break SessionInvalid", true);
                return;
            }

            NetworkLogger.logInfo(TAG, "onRequestFinished SessionInvalid", true);
            sessionListener.onStart();
        }
    }

    /**
     * 通知回调结果
     */
    private void notifyCallback() {
        // 请求结果回调
        NetworkLogger.logInfo(TAG, "onCallback", true);
        BaseRequest2 currentRequest = request;
        if (null != currentRequest) {
            Bundle bundle = currentRequest.buildBundle();
            // Only a 200 response merges the request's own bundle into the result. Failures, such
            // as the 1001 code set for no network, carry only buildBundle's data.
            if (currentRequest.getResponseCode() == 200) {
                bundle.putAll(currentRequest.getRequestBundle());
            }
            if (null != callback) {
                callback.disposeRequestMessage(bundle);
            }
        }
    }

    @Override
    protected PanshiResponse doInBackground(BaseRequest2... paramsVoid) {
        PanshiResponse result = null;
        NetworkLogger.logInfo(TAG, "doInBackground...", true);

        // The no-argument constructor, which the builder uses when the context is null, leaves
        // both fields null. Such a task returns at once, and onPostExecute finds no request to
        // report.
        if (context == null || request == null) {
            return result;
        }

        // Without a network the request is marked with 1001 and no call is made. The callback
        // still runs and sees a non-200 code.
        if (!BaseUtil.isNetworkAvailable(context)) {
            request.setResponseCode(1001);
            return result;
        }
        doRequest(request);
        handleRequestStatus(request);
        // callbackDeferred starts false, so by default the callback runs from onPostExecute
        // instead of on this background thread.
        if (callbackDeferred) {
            notifyCallback();
        }
        return result;
    }

    private BaseRequest2 doRequest(final BaseRequest2 requestParam) {
        //1、请求为空时使用当前请求
        BaseRequest2 currentRequest = requestParam;
        if (null == currentRequest) {
            currentRequest = request;
        }

        //2、打印siteID
        logRequestSiteId(currentRequest);

        //3、设置发送时间
        currentRequest.onRequestSent(BaseUtil.getCurrentTimestamp());

        // The retry count is passed as the timeout in seconds. RestClientCall.create turns 1 to 99
        // into milliseconds and anything else into 5000 ms.
        int connectionTimeout = currentRequest.getRetryTimes();
        // The loop makes one attempt, and its index 0 goes to HttpRequestImpl for timing.
        for (int attempt = 0; attempt < 1; attempt++) {
            NetworkLogger.logInfo(TAG, "doRequest:" + attempt, false);
            //4、初始化请求
            init();
            PanshiResponse response = RestClientCall.
                    create(new HttpRequestImpl(context, currentRequest, attempt), connectionTimeout).execute();
            // A 200 or 3009 status returns early; any other status reaches onRequestFailed below.
            if (response.getStatusCode() == 200) {
                return currentRequest;
            }
            if (response.getStatusCode() == 3009) {
                // invoke session invalid
                sessionListener.onStart();
                return currentRequest;
            }
        }

        currentRequest.onRequestFailed(BaseUtil.getCurrentTimestamp());
        return currentRequest;
    }

    @Override
    protected void onPostExecute(PanshiResponse result) {
        // AsyncTask runs onPostExecute on the main thread, so with the default flag the callback
        // runs there.
        if (!callbackDeferred) {
            notifyCallback();
        }
    }

    @Override
    protected void onPreExecute() {
    }

    private RequestTask(final Context context, final BaseRequest2 request, final RequestCallback callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    public static final class RequestTaskBuilder {
        private Context context;

        private BaseRequest2 request;

        private RequestCallback callback;

        public RequestTaskBuilder(final Context context, final BaseRequest2 request, final RequestCallback callback) {
            // With any argument null the fields stay null, and build returns a task that does
            // nothing when run.
            if (context == null || request == null || callback == null) {
                NetworkLogger.logInfo(TAG, "context is null or request is null or callback is null", true);
                return;
            }
            this.context = context.getApplicationContext();
            this.request = request;
            this.callback = callback;
        }

        public RequestTask build() {
            if (context == null) {
                return new RequestTask();
            }
            return new RequestTask(context, request, callback);
        }
    }
}
