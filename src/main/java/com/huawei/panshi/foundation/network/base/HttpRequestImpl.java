/*
 * Adapts one BaseRequest2 to the RequestHandler calls that RestClientCall makes during a single
 * attempt. RestClientCall asks for the URL through getRequestPath, the method through
 * getRequestUrl, the body through buildBody and the headers through buildHeaders. After the call
 * it passes the response to handleError and handleResponse. Headers combine fixed values, a
 * Content-Type chosen by the request's response type, cookies from MailCookieManager and the
 * request's own parameters. A 200 reply writes its cookies back to the same manager, so later
 * requests can send them.
 */
package com.huawei.panshi.foundation.network.base;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.network.networkkit.api.MailCookieManager;
import com.huawei.hms.network.networkkit.api.PanshiResponse;
import com.huawei.hms.network.networkkit.api.ApiException2;
import com.huawei.hms.network.networkkit.api.StringsUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the headers and body of a {@link BaseRequest2} to the http call and
 * passes the response back to the request.
 */
public class HttpRequestImpl implements RequestHandler {
    private static final String TAG = "PanshiHttpRequest";

    private static final String SESSION_COOKIE_NAME = "Cookie";

    private BaseRequest2 request;

    private Context appContext;

    /**
     * Attempt index from RequestTask's loop; handleResponse passes it on when the request records
     * its timing.
     */
    private int attempt;

    /**
     * Taken from request.isLogEnabled() and passed to getSessionCookie when the request is not
     * cacheable.
     */
    private boolean sessionRequired;

    public HttpRequestImpl(final Context context, final BaseRequest2 request, final int attempt) {
        this.request = request;
        // Holds the application context, which lives as long as the process, rather than the
        // context passed in.
        this.appContext = context.getApplicationContext();
        this.sessionRequired = request.isLogEnabled();
        this.attempt = attempt;
    }

    /**
     * Inject cookie to header
     * 
     * @param aHeader header
     * @throws ApiException2 exception
     */
    private void addCookieHeader(HashMap<String, String> aHeader) throws ApiException2 {
        // Obtain the session cookie string.
        String sessionCookie = MailCookieManager.getInstance().getSessionCookie(sessionRequired);

        // Add the cookie string to the header.
        aHeader.put(SESSION_COOKIE_NAME, sessionCookie);
    }

    @Override
    public String getRequestPath() {
        // Obtain the host url for the request.
        String hostUrl = request.getHostUrlWithParams(appContext);
        return hostUrl;
    }

    @Override
    public String buildBody() throws ApiException2 {
        // Headers are built here for logging. RestClientCall builds them again through
        // buildHeaders for the actual call, so the cookie lookup runs twice per attempt.
        Map<String, String> headers = buildHeaders();
        NetworkLogger.logInfo(TAG, "Request: " + request.getClass() + " RequestOpName: " + request.getRequestName()
            + " http headers: " + headers.toString(), false);

        // Assemble body data.
        String body = null;

        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    String type = entry.getValue();
                    break;
                }
            }
        }

        // URL-encoded requests send the extra header string as the body. Every other type asks the
        // request to serialise its own body.
        if (request.getResponseType().equals(BaseRequest2.ResponseType.URLType)) {
            body = request.getExtraHeader();
        } else {
            try {
                body = request.buildRequestBody();
                NetworkLogger.logInfo(TAG, "Request: " + request.getClass() + " RequestOpName: "
                    + request.getRequestName() + "  pack:" + body, false);
            } catch (IOException e) {
                // A failed build leaves body null, which the empty check below turns into an empty
                // string instead of failing the call.
                NetworkLogger.logError(TAG, "pack failed", true);
            }
        }

        NetworkLogger.logInfo(TAG, "getNetWorkKitBody getRequestOpName: " + StringsUtil.tail(request.getRequestName()),
            true);

        // Use an empty body when none was built.
        if (TextUtils.isEmpty(body)) {
            body = "";
        }
        NetworkLogger.logInfo(TAG, "getNetWorkKitBody content: " + body, false);
        return body;
    }

    @Override
    public Map<String, String> buildHeaders() throws ApiException2 {
        HashMap<String, String> headers = new HashMap<>();

        // User-Agent
        headers.put("User-Agent", "com.huawei");

        // Connection
        headers.put("Connection", "Keep-Alive");

        // Content-Type
        if (BaseRequest2.ResponseType.URLType.equals(request.getResponseType())) {
            // Content-Type follows the response type: URLType gives form encoding, JSONType gives
            // JSON, and any other type falls back to text/html.
            headers.put("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
        } else if (BaseRequest2.ResponseType.JSONType.equals(request.getResponseType())) {
            headers.put("Content-Type", "application/json; charset=UTF-8");
        } else {
            headers.put("Content-Type", "text/html; charset=UTF-8");
        }

        // Assemble the cookie information.
        if (request.isCacheable()) {
            // Cacheable requests let the cookie manager fill the map itself. Others get one Cookie
            // entry from the session cookie lookup in addCookieHeader.
            MailCookieManager.getInstance().addCookieHeader(headers);
        } else {
            addCookieHeader(headers);
        }

        // Assemble the request's own parameters.
        Map<String, String> paramMap = request.buildParams(appContext);
        // Request parameters go in last, so a parameter with the same key replaces a fixed header,
        // e.g. a "Connection" parameter of "close" overrides "Keep-Alive".
        if (paramMap.size() != 0) {
            headers.putAll(paramMap);
        }

        return headers;
    }

    @Override
    public void handleError(final PanshiResponse response) {
        int errorCode = response.getResponseCode();

        // Store the transaction ID returned by the service.
        request.setTransId(response.getHeader("transId"));
        // With an exception set, the request records it and the status code, and returning here
        // skips response parsing and cookie saving.
        if (response.getException() != null) {
            // Set exception information.
            request.handleException(response, response.getException());
            request.setResponseCode(errorCode);
            return;
        }

        // Process the service response content.
        request.handleResponse(response);

        NetworkLogger.logInfo(TAG, "Request:" + request.getClass() + " RequestOpName: " + request.getRequestName()
            + "    unpack:" + response.getContentString(), false);

        // Only a 200 reply stores cookies: retryable requests save the Set-Cookie headers, and
        // others save them under the request's signature flag.
        if (response.getResponseCode() == 200) {
            if (request.isRetryable()) {
                MailCookieManager.getInstance().saveSetCookies(response.getHeaders());
            } else {
                MailCookieManager.getInstance().saveCookie(request.needsSignature(), response.getHeaders());
            }
        }
    }

    @Override
    public void handleResponse(final PanshiResponse response) {
        // RestClientCall calls this after every call, error or not, so timing is recorded for each
        // attempt.
        request.recordRequestTime(attempt, response);
    }

    @Override
    public String getRequestUrl() {
        // Returns the HTTP method despite the name. Since it is POST, RestClientCall's GET
        // branches are not taken for this handler.
        return "POST";
    }
}
