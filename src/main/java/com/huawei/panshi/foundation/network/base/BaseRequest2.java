/*
 * Skeleton of one HTTP request: subclasses supply the host, body and parsing, and the base turns
 * replies and exceptions into status codes on a PanshiResponse. handleResponse copies the HTTP
 * code into responseCode and routes the body, by request and response type, to reportProgress,
 * parseUrlResponse or parseResponse. handleException maps exception classes to status codes and
 * fills errorDesc. recordRequestTime appends one formatted line per call, and buildBundle exports
 * the codes, transId and flags. Fields such as responseCode, retCode, errorCode and errorDesc are
 * shared state written by these steps and by subclasses.
 */
package com.huawei.panshi.foundation.network.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.network.networkkit.api.PanshiResponse;
import com.huawei.hms.network.networkkit.api.SessionExpireException;
import com.huawei.hms.network.networkkit.api.StringsUtil;
import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.GrowableByteBuffer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseRequest2 {
    private boolean ignoreTokenErr = false;
    private String hostUrl;
    private String requestTag;

    /**
     * HTTP response code,高层数据
     */
    protected int responseCode = -1;

    /**
     * retCode,低层返回的错误码
     */
    protected int retCode = -1;
    protected int errorCode = -1;
    protected String errorDesc;
    protected String transId;
    protected String tgc;

    /**
     * callCount 调用此Action的次数
     */
    protected int callCount = 0;
    private int retryTimes = 0;
    /**
     * The outer list is indexed by the request number passed to recordRequestTime. Each inner list
     * holds the formatted lines recorded for that number.
     */
    private ArrayList<ArrayList<String>> requestTimeRecords = new ArrayList<>();
    private ArrayList<Integer> uiHandlerErrCodes = new ArrayList<>();

    // UI 是否处理所有错误码
    private boolean uiAllErrCode = false;

    private int maxRetries = 0;

    private BaseRequest2.ResponseType responseType = BaseRequest2.ResponseType.XMLType;
    /**
     * Initialized from responseType, so both default to XMLType. getRequestType only decides the
     * Stream branch in handleResponse, while getResponseType picks the parser.
     */
    private BaseRequest2.ResponseType requestType = responseType;

    protected boolean isIgnoreToken() {
        return ignoreTokenErr;
    }

    protected boolean isUIAllErrCode() {
        return uiAllErrCode;
    }

    public String getErrorDesc() {
        return this.errorDesc;
    }

    private ArrayList<Integer> getUiErrCodes() {
        return this.uiHandlerErrCodes;
    }

    public void onRequestFailed(String errStr) {
    }

    protected Map<String, String> buildParams(Context context) {
        return new HashMap<>();
    }

    public void onRequestSent(String serverAddr) {
    }

    protected void setRetCode(int code) {
        this.retCode = code;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public enum ResponseType {
        XMLType,
        URLType,
        JSONType,
        Stream,
        FORM,
        FileType;

        ResponseType() {
        }
    }

    public BaseRequest2.ResponseType getResponseType() {
        return this.responseType;
    }

    /**
     * 返回请求的名字, 用于日志分析
     */
    public String getRequestName() {
        String hostUrl = getHostUrl();
        if (!TextUtils.isEmpty(hostUrl)) {
            int index = hostUrl.lastIndexOf("/");
            return hostUrl.substring(index + 1);
        }
        return "";
    }

    public BaseRequest2.ResponseType getRequestType() {
        return this.requestType;
    }

    /**
     * 返回响应code
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void initContext(Context context) {
    }

    /**
     * 返回请求地址
     */
    public abstract String getHostUrl();

    protected abstract void parseResponse(String response) throws XmlPullParserException, IOException;

    protected String getExtraHeader() {
        return null;
    }

    public Bundle getRequestBundle() {
        return buildBundle();
    }

    protected void parseUrlResponse(String response) {
    }

    public String getExtraParams() {
        return "";
    }

    public int getRetCode() {
        return retCode;
    }

    /**
     * Both checks read retCode, so they mean something only after setRetCode or a subclass has
     * stored the server's code.
     */
    public boolean isTokenInvalid() {
        return 70001101 == getRetCode();
    }

    public boolean isSessionInvalid() {
        return 70002015 == getRetCode() || 70002016 == getRetCode();
    }

    public Bundle buildBundle() {
        Bundle data = new Bundle();
        data.putString("requestNameForLog", getRequestName());
        // Reads the hostUrl field set by setHostUrl rather than calling getHostUrl.
        data.putString("requestHostUrlForOperLog", this.hostUrl + "?Version=40410");
        data.putInt("responseCode", responseCode);
        data.putInt("retCode", retCode);
        data.putInt("errorCode", errorCode);
        data.putString("errorDesc", errorDesc);
        data.putString("TGC", tgc);
        data.putIntegerArrayList("UIHandlerErrCodeList", getUiErrCodes());
        data.putBoolean("isUIHandlerAllErrCode", isUIAllErrCode());
        data.putBoolean("isIngoreTokenErr", isIgnoreToken());
        data.putString("transId", this.transId);
        return data;
    }

    public boolean isLogEnabled() {
        return false;
    }

    /**
     * An address set with setHostUrl overrides getHostUrl. Either way, Version and cVersion are
     * appended and then getExtraParams is appended verbatim. For example, an extra string "a=1"
     * would follow cVersion directly, with no separator added.
     */
    public String getHostUrlWithParams(Context context) {
        if (TextUtils.isEmpty(hostUrl)) {
            return getHostUrl() + "?Version=40410&cVersion=" + BaseUtil.getPetalMailVersion(context) + getExtraParams();
        }
        NetworkLogger.logInfo("HttpRequest", "hostUrl:= " + hostUrl, false);
        return hostUrl + "?Version=40410&cVersion=" + BaseUtil.getPetalMailVersion(context) + getExtraParams();
    }

    public boolean isRetryable() {
        return false;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    protected abstract String buildRequestBody() throws IllegalArgumentException, IllegalStateException, IOException;

    public boolean needsSignature() {
        return false;
    }

    public boolean isCacheable() {
        return false;
    }

    //从Http协议304中取出cache的body
    protected String getCachedBody(PanshiResponse response) {
        return null;
    }

    public PanshiResponse handleResponse(PanshiResponse panshiResponse) {
        // statusCode starts as the HTTP code and is copied into this.responseCode before any
        // parsing. The request therefore keeps the HTTP code even when parsing fails and the catch
        // blocks overwrite the response's codes.
        panshiResponse.setStatusCode(panshiResponse.getResponseCode());
        setResponseCode(panshiResponse.getStatusCode());
        String responseXMLStr;
        try {
            if (panshiResponse.getResponseCode() == 200) {
                // Stream requests pass the raw bytes, length and last-modified value to
                // reportProgress and skip both logging and parsing.
                if (ResponseType.Stream.equals(this.getRequestType())) {
                    reportProgress(panshiResponse.getContentBytes(), panshiResponse.getContentLength(), panshiResponse.getLastModified());
                } else {
                    responseXMLStr = panshiResponse.getContentString();
                    NetworkLogger.logInfo("HttpRequest",
                            StringsUtil.tail(this.getRequestName()) + " responseXMLContent = ", true);
                    // Bodies over 200 characters are logged in three pieces split by thirds; a
                    // 300-character body splits at 100 and 200.
                    if (responseXMLStr.length() > 200) {
                        NetworkLogger.logInfo("HttpRequest",
                                responseXMLStr.substring(0, responseXMLStr.length() / 3), false);
                        NetworkLogger.logInfo("HttpRequest",
                                responseXMLStr.substring(responseXMLStr.length() / 3, responseXMLStr.length() * 2 / 3), false);
                        NetworkLogger.logInfo("HttpRequest",
                                responseXMLStr.substring(responseXMLStr.length() * 2 / 3), false);
                    } else {
                        NetworkLogger.logInfo("HttpRequest", responseXMLStr, false);
                    }
                    // URLType and FORM go to parseUrlResponse; every other response type goes to
                    // parseResponse.
                    if (ResponseType.URLType.equals(this.getResponseType()) || ResponseType.FORM.equals(this.getResponseType())) {
                        parseUrlResponse(responseXMLStr);
                    } else {
                        parseResponse(responseXMLStr);
                    }
                }
            } else if (panshiResponse.getResponseCode() == 304) {
                // The default getCachedBody returns null, and on a 304 parseResponse receives that
                // null unless a subclass overrides getCachedBody.
                responseXMLStr = getCachedBody(panshiResponse);
                parseResponse(responseXMLStr);
            }
        } catch (XmlPullParserException ex) {
            panshiResponse.setResponseCode(1000);
            panshiResponse.setStatusCode(1006);
            panshiResponse.setResultMessage(ex.getClass().getSimpleName());
        } catch (Exception ex) {
            panshiResponse.setResponseCode(1000);
            panshiResponse.setStatusCode(1005);
            panshiResponse.setResultMessage(ex.getClass().getSimpleName());
        }
        return panshiResponse;
    }

    // 请求类型为 Stream 时回调
    protected void reportProgress(GrowableByteBuffer bytes, long length, String etag) {
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    /**
     * 记录请求时间
     *
     * @param index    当前请求数
     * @param response 请求结果
     */
    public void recordRequestTime(int index, PanshiResponse response) {
        NetworkLogger.logInfo("HttpRequest", "recordRequestTimes", true);
        ArrayList<String> times = null;
        // An existing record list at index is reused; otherwise a new one is inserted at index. So
        // index must not exceed the current number of lists: index 2 with one list throws
        // IndexOutOfBoundsException.
        if (index < requestTimeRecords.size()) {
            times = requestTimeRecords.get(index);
        }
        if (null == times) {
            times = new ArrayList<>();
            requestTimeRecords.add(index, times);
        }
        // A statusCode of 0 falls back to the raw responseCode.
        int code = response.getStatusCode();
        if (code == 0) {
            code = response.getResponseCode();
        }
        NetworkLogger.logInfo("HttpRequest", "recordRequestTimes code " + code, true);
        String msg;
        if (null != response.getException()) {
            msg = response.getException().getClass().getSimpleName();
        } else {
            msg = response.getResultMessage();
        }

        // An HTTP 200 that carries a business failure (retCode not 0 and errorCode above 0) is
        // recorded with errorCode and errorDesc instead of the transport result.
        if (code == 200) {
            if (retCode != 0 && errorCode > 0) {
                msg = getErrorDesc();
                code = errorCode;
            }
        }

        if (!TextUtils.isEmpty(requestTag)){
            msg = msg + " " + requestTag;
        }

        // callCount is pre-incremented and shared by all indices. The first line recorded on a
        // request object reads "times : 1", and the numbering continues across indices.
        times.add(String.format(Locale.ENGLISH, "{times : %d, code : %d, msg : %s, dstip : %s, elapsed : %s, conn : %s}",
            ++callCount, code, msg, response.getResultDetail(), response.getTotalTime(), response.getFirstByteTime()));
    }

    /**
     * 处理作为request内部异常
     */
    public PanshiResponse handleException(PanshiResponse httpResponse, Exception exception) {
        // Order matters here. ConnectException, SocketTimeoutException, SSLHandshakeException and
        // UnknownHostException are all IOException subclasses, so they must be tested before the
        // general IOException branch, which would otherwise catch them. Anything matching no
        // branch gets 3001.
        if (exception instanceof SessionExpireException) {
            httpResponse.setStatusCode(3009);
        } else if (exception instanceof ConnectException) {
            httpResponse.setStatusCode(1005);
        } else if (exception instanceof SocketTimeoutException) {
            httpResponse.setStatusCode(1008);
        } else if (exception instanceof SSLHandshakeException) {
            httpResponse.setStatusCode(3008);
        } else if (exception instanceof UnknownHostException) {
            httpResponse.setStatusCode(3503);
        } else if (exception instanceof IOException) {
            httpResponse.setStatusCode(1005);
        } else {
            httpResponse.setStatusCode(3001);
        }
        // errorDesc keeps the exception message for buildBundle, while the response message
        // carries only the simple and fully qualified class names.
        errorDesc = exception.getClass().getSimpleName() + "," + exception.getMessage();
        httpResponse.setResultMessage(exception.getClass().getSimpleName() + "," + exception.getClass().getName());
        return httpResponse;
    }

}
