/*
 * Executes one HTTP call for a RequestHandler through the PanshiRestClientManager service and
 * follows redirects. execute resets the redirect count and calls executeUrl, which checks the URL
 * and calls executeWithRedirects. That method gets the body and headers from the handler, sends
 * the call through performCall and records the outcome on a PanshiResponse. On a redirect status
 * it recurses into executeUrl with the new location. Failures become exceptions on the response,
 * and the handler learns of each result through handleError and handleResponse. redirectCount is
 * shared across the recursion, so execute calls on one instance must not overlap.
 */
package com.huawei.panshi.foundation.network.base;

import android.text.TextUtils;

import com.huawei.hms.framework.network.restclient.Response;
import com.huawei.hms.framework.network.restclient.Submit;
import com.huawei.hms.framework.network.restclient.hianalytics.RequestFinishedInfo;
import com.huawei.hms.framework.network.restclient.hwhttp.ClientConfiguration;
import com.huawei.hms.framework.network.restclient.hwhttp.Request;
import com.huawei.hms.framework.network.restclient.hwhttp.RequestExtraInfo;
import com.huawei.hms.network.networkkit.api.PanshiRestClientManager;
import com.huawei.hms.network.networkkit.api.PanshiResponse;
import com.huawei.hms.network.networkkit.api.PanshiHttpApi;
import com.huawei.hms.network.networkkit.api.ApiException2;
import com.huawei.hms.network.networkkit.api.NetworkLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Network request handler
 */
public class RestClientCall {
    private RequestHandler requestProvider;

    private int timeoutMillis = 5000;

    private static final int MAX_REDIRECTS = 5;

    /**
     * Counts redirects followed since the last execute; the nested executeUrl calls share it.
     */
    private int redirectCount = 0;

    private RestClientCall(final RequestHandler requestProvider, final int timeoutMillis) {
        this.requestProvider = requestProvider;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Create RestClientCall
     *
     * @param requestProvider Request Handler
     * @param timeoutSeconds timeout in second
     * @return RestClientCall
     */
    public static RestClientCall create(final RequestHandler requestProvider, final int timeoutSeconds) {
        int timeoutMillis;
        // Timeouts of 1 to 99 seconds are scaled, e.g. 30 becomes 30000 ms. Zero, negatives and
        // 100 or more fall back to 5000 ms.
        if (timeoutSeconds > 0 && timeoutSeconds < 100) {
            timeoutMillis = timeoutSeconds * 1000;
        } else {
            timeoutMillis = 5000;
        }
        return new RestClientCall(requestProvider, timeoutMillis);
    }

    /**
     * Execute the request
     * 
     * @return api response {@link PanshiResponse}
     */
    public PanshiResponse execute() {
            // Reset first so that a reused instance starts with the full redirect allowance.
            redirectCount = 0;
            return executeUrl(requestProvider.getRequestPath());
    }

    /**
     * Execute the url request
     * 
     * @param requestUrl - request url
     * @return API response {@link PanshiResponse}
     */
    private PanshiResponse executeUrl(final String requestUrl) {
        // Starts as code 1000 with an empty body, which is what the caller gets if URL parsing
        // fails before any call.
        PanshiResponse response = new PanshiResponse(1000, "");
        ArrayList<ErrorRecord> aResultDetailRecordList = new ArrayList<ErrorRecord>();

        try{
            String urlString;
            // A null or empty URL becomes "", which new URL rejects with MalformedURLException. A
            // redirect without a Location header therefore ends in that catch.
            if (!TextUtils.isEmpty(requestUrl)) {
                urlString = requestUrl;
            } else {
                urlString = "";
            }

            // Obtain the host name of the URL.
            String aHost = new URL(urlString).getHost();

            NetworkLogger.logInfo("PanshiRestClientCall", "restclient server url host:" + aHost, true);
            NetworkLogger.logInfo("PanshiRestClientCall", "request url: " + requestUrl, false);

            // Send the request.
            response = executeWithRedirects(aHost, requestUrl);

        } catch (final MalformedURLException e) {
            NetworkLogger.logError("PanshiRestClientCall", "MalformedURLException", true);
            response.setException(e);
            aResultDetailRecordList
                    .add(new ErrorRecord(e.getClass().getName()));
        } catch (final ApiException2 e) {
            NetworkLogger.logError("PanshiRestClientCall", "SessionExpireException", true);
            response.setException(e);
            aResultDetailRecordList
                    .add(new ErrorRecord(ApiException2.class.getName()));
            }
        // Any exception, whether caught here or stored inside executeWithRedirects, attaches the
        // error records and is reported through handleError.
        if (response.getException() != null) {
            response.setResultInfos(aResultDetailRecordList);
            requestProvider.handleError(response);
        }
        return response;
    }



    /**
     * Make a call and follow any redirects.
     *
     * @param host host
     * @param requestUrl - request url
     * @return API {@link PanshiResponse}
     */
    private PanshiResponse executeWithRedirects(String host, String requestUrl)
        throws MalformedURLException, ApiException2 {
        PanshiResponse response = new PanshiResponse(1000, "");
        // Parsed here to read the query string when a redirect is followed.
        URL requestUrlUrl = new URL(requestUrl);
        ArrayList<TokenHolder> hostIpInfos = new ArrayList<TokenHolder>();
        TokenHolder hostIpInfo = new TokenHolder("", "");
        // Stays 1000 if performCall throws. 1000 is not a redirect code, so the finally block
        // treats it as an ordinary result.
        int responseCode = 1000;
        // buildBody is evaluated before performCall starts, so the body exists before headers are
        // added. An ApiException2 from either is rethrown below.
        try {
            // Send the request and manage response and exceptions here
            performCall(host, requestUrl, requestProvider.buildBody(), response, hostIpInfo);

            // Obtain the response code.
            responseCode = response.getResponseCode();
            NetworkLogger.logInfo("PanshiRestClientCall", "Call response code:" + responseCode, true);
            // Check if the response code is redirection.
            if (isRedirectCode(responseCode) && redirectCount >= MAX_REDIRECTS) {
                // After five followed redirects, a further redirect is not followed and becomes an
                // IOException on the response.
                response.setException(new IOException("Too many redirects"));
            } else if (isRedirectCode(responseCode)) {
                // The count rises before recursing, so the nested call sees it. With MAX_REDIRECTS
                // at 5, redirects are followed while the count is 0 to 4.
                redirectCount++;
                // If yes, obtain the redirection url.
                String location = response.getHeader("Location");
                // Send a redirection request.
                String remoteUrl = requestUrlUrl.getQuery();
                if (location != null && remoteUrl != null && !location.contains(remoteUrl)) {
                    location = location + "?" + remoteUrl;
                }
                // The nested executeUrl completes before this method's finally block runs. That
                // block skips handleError because the code is a redirect, but it still calls
                // handleResponse.
                return executeUrl(location);
            }

        } catch (final MalformedURLException e) {
            NetworkLogger.logInfo("PanshiRestClientCall", "call in MalformedURLException" + e.getClass().getSimpleName(),
                true);
            // MalformedURLException and ApiException2 are rethrown for executeUrl to record. Other
            // exceptions are stored on this response instead.
            throw e;
        } catch (final ApiException2 e) {
            NetworkLogger.logInfo("PanshiRestClientCall",
                "call in SessionExpireException" + e.getClass().getSimpleName(), true);
            throw e;
        } catch (final Exception e) {
            NetworkLogger.logInfo("PanshiRestClientCall", "call in exception" + e.getClass().getSimpleName(), true);
            // For other failures the holder keeps the address DnsUtil.resolveFirstAddress returns
            // for the URL and the exception class. The finally block then places it in the host IP
            // list.
            hostIpInfo.setValue(DnsUtil.resolveFirstAddress(requestUrl));
            hostIpInfo.reset(e.getClass().getName());
            hostIpInfos.add(hostIpInfo);
            response.setException(e);
        } finally {
            NetworkLogger.logInfo("PanshiRestClientCall", "finally ", true);
            // Timing marks and the result detail are set for every outcome, including the redirect
            // return above.
            response.markEnd();
            response.markFirstByte();

            // result detail
            response.setResultDetail(hostIpInfo.getValue());

            // found exception
            if (response.getException() != null) {
                response.setHostIpInfos(hostIpInfos);
            } else {
                // check status code
                if (!isRedirectCode(responseCode)) {
                    // With no exception and a non-redirect code, the handler parses the response
                    // here. Exceptions stored on the response are reported by executeUrl instead.
                    requestProvider.handleError(response);
                }
            }
            // Runs for every outcome of this method, so HttpRequestImpl records timing even for
            // failed calls.
            requestProvider.handleResponse(response);
        }

        NetworkLogger.logInfo("PanshiRestClientCall", "return response", true);
        return response;
    }



    private void performCall(String host, String requestUrl, String bodyValue, PanshiResponse response,
        TokenHolder hostIpInfo) throws IOException, ApiException2 {
        PanshiHttpApi panshiRestclientService = PanshiRestClientManager.getInstance().getPanshiRestClientService();
        Request.Builder builder = new Request.Builder().url(requestUrl);
        // GET is set on the builder only when the handler names it, and HttpRequestImpl names
        // POST.
        if ("GET".equalsIgnoreCase(requestProvider.getRequestUrl())) {
            builder = new Request.Builder().url(requestUrl).method("GET");
        }
        // Add the header.
        addPostHeaders(builder);
        // Host comes after the handler's headers and uses the host parsed in executeUrl.
        builder.addHeader("Host", host);

        try {
            // Send the request.
            NetworkLogger.logInfo("PanshiRestClientCall", "PanshiResetClientManager init mConnectionTimeOut:" + timeoutMillis, true);
            // Header names and values are copied into a plain map, which is the form buildSubmit
            // passes to the service methods.
            HashMap<String, String> headerMap = new HashMap<>();
            for (String key : builder.build().getHeaders().names()) {
                headerMap.put(key, builder.build().getHeaders().get(key));
            }
            ClientConfiguration config = null;
            // the connection time is different with default time set in  PanshiRestClientManager
            // then should build a new ClientConfiguration
            if (timeoutMillis != PanshiRestClientManager.getInstance().getDefaultConnectionTimeout()) {
                config = new ClientConfiguration.Builder().connectTimeout(timeoutMillis)
                    .readTimeout(timeoutMillis).build();
            }
            // The start mark is taken after header building, just before the call is built and
            // executed.
            response.markStart();
            Submit<String> aCall = buildSubmit(requestUrl, bodyValue, panshiRestclientService, headerMap, config);
            Response<String> webResp = aCall.execute();
            // Recorded before the response is parsed. Failures there are only logged and do not
            // change the response.
            recordDomainAndIp(aCall);
            response.parseOkHttpResponse(webResp);
            NetworkLogger.logInfo("PanshiRestClientCall", "aCall.execute success", true);
        } catch (final java.net.SocketTimeoutException e) {
            NetworkLogger.logError("PanshiRestClientCall", "aCall.execute SocketTimeoutException" + e.getClass().getSimpleName(),
                true);
            // Timeouts are rethrown as a new SocketTimeoutException with a fixed message, and
            // other IOExceptions pass unchanged. Anything else becomes an IOException carrying
            // only its class name.
            throw new java.net.SocketTimeoutException("SocketTimeoutException");
        } catch (final IOException e) {
            NetworkLogger.logError("PanshiRestClientCall", "aCall.execute IOException" + e.getClass().getSimpleName(), true);
            throw e;
        } catch (final Exception e) {
            NetworkLogger.logError("PanshiRestClientCall", "aCall.execute Exception" + e.getClass().getSimpleName(), true);
            throw new IOException(e.getClass().getSimpleName());
        }
    }

    private Submit<String> buildSubmit(String requestUrl, String bodyValue, PanshiHttpApi panshiRestclientService,
             HashMap<String, String> headerMap, ClientConfiguration config) {
        Submit<String> aCall;
        // is this a get request?
        if ("GET".equalsIgnoreCase(requestProvider.getRequestUrl())) {
            if (null != config) {
                aCall = panshiRestclientService.getWithConfig(requestUrl, headerMap, config);
            } else {
                aCall = panshiRestclientService.getWithHeaders(requestUrl, headerMap);
            }
        } else {
            if (null != config) {
                aCall = panshiRestclientService.postWithBodyAndConfig(requestUrl, headerMap, bodyValue,
                    config);
            } else {
                aCall = panshiRestclientService.postWithBody(requestUrl, headerMap, bodyValue);
            }
        }
        return aCall;
    }

    private void recordDomainAndIp(Submit<String> aCall) {
        NetworkLogger.logInfo("PanshiRestClientCall", "recordDomainAndIP", true);
        try {
            // Obtain the RequestExtraInfo object of the request.
            RequestExtraInfo requestExtraInfo = aCall.request().getRequestExtraInfo();
            // Each level may be absent, and any missing link skips the store into DnsCache.
            if (requestExtraInfo != null) {
                // Obtain the RequestFinishedInfo object of the request.
                RequestFinishedInfo requestFinishedInfo = requestExtraInfo.getRequestFinishedInfo();
                if (requestFinishedInfo != null) {
                    // Obtain the Metrics object.
                    RequestFinishedInfo.Metrics metrics = requestFinishedInfo.getMetrics();
                    if (metrics != null) {
                        // Record the host and its successful IP address.
                        DnsCache.INSTANCE.store(requestFinishedInfo.getHost(),
                            metrics.getSuccessIp());
                    }
                }
            }
        } catch (final IOException e) {
            NetworkLogger.logError("PanshiRestClientCall", "recordDomainAndIP IOException" + e.getClass().getSimpleName(), true);
        } catch (final Exception e) {
            NetworkLogger.logError("PanshiRestClientCall", "recordDomainAndIP Exception" + e.getClass().getSimpleName(), true);
        }
    }

    private void addPostHeaders(final Request.Builder builder) throws ApiException2 {
        if (builder == null) {
            NetworkLogger.logError("PanshiRestClientCall", "addPostHeader builder == null", true);
            return;
        }
        // Headers come from the handler, e.g. HttpRequestImpl.buildHeaders with its cookies and
        // parameters. A null or empty map adds nothing.
        Map<String, String> headers = requestProvider.buildHeaders();
        if (null != headers && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                builder.addHeader(key, value);
            }
        }
    }

    private boolean isRedirectCode(final int responseCode) {
        // Only 301, 302, 303 and 307 count as redirects. Every other code is treated as a final
        // reply.
        return responseCode == 302
            || responseCode == 301
            || responseCode == 303
            || responseCode == 307;
    }

}
