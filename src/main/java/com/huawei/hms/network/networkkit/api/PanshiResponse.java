/*
 * Holds the outcome of one HTTP exchange: response and status codes, headers, body as a string or
 * byte buffer, timing, result message and detail, and lists of host and result records.
 * parseOkHttpResponse fills it from a REST client Response, keeping XML bodies as bytes and other
 * bodies as a string. getContentString then prefers the string and otherwise decodes the bytes as
 * UTF-8, caching the text. For timing, markStart, markFirstByte and markEnd are called in that
 * order, and the time getters clamp out-of-range values.
 */
package com.huawei.hms.network.networkkit.api;

import android.text.TextUtils;

import com.huawei.hms.framework.network.restclient.Headers;
import com.huawei.hms.framework.network.restclient.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import com.huawei.panshi.foundation.network.base.ErrorRecord;
import com.huawei.panshi.foundation.network.base.TokenHolder;

public class PanshiResponse {
    private int responseCode;
    private int statusCode;
    private long contentLength;
    private long firstByteTime;
    private long totalTime;
    private String resultMessage;
    private String resultDetail;
    private String stringContent;
    private GrowableByteBuffer contentBytes;
    private Headers headers;
    private ArrayList<TokenHolder> hostIpInfos = new ArrayList<>();
    private ArrayList<ErrorRecord> resultInfos = new ArrayList<>();
    private String lastModified;
    private long startTime;
    private Exception exception = null;

    /**
     * Null or empty content is stored as "", so getContentString falls through to the byte buffer.
     * The message starts as "result ok".
     */
    public PanshiResponse(int responseCode, String stringContent) {
        this.responseCode = responseCode;
        this.stringContent = stringContent;
        if (TextUtils.isEmpty(stringContent)) {
            this.stringContent = "";
        }
        this.resultDetail = "";
        this.resultMessage = "result ok";
    }

    private void setContentString(String contentString) {
        this.stringContent = contentString;
    }

    /**
     * Wall-clock milliseconds; every mark is measured against the value recorded in markStart.
     */
    private long currentTime() {
        return new Date().getTime();
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * Values outside 1 to 10000 ms are replaced by 100 and written back: unset 0 gives "100", 250
     * gives "250", 12000 gives "100".
     */
    public String getFirstByteTime() {
        if (firstByteTime <= 0 || firstByteTime > 10000) {
            firstByteTime = 100;
        }
        return String.valueOf(firstByteTime);
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public Exception getException() {
        return exception;
    }

    public Headers getHeaders() {
        return headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Falls back to the first-byte time, then clamps. totalTime 0 with firstByteTime 300 gives
     * "300"; both 0 give "100".
     */
    public String getTotalTime() {
        if (totalTime <= 0) {
            totalTime = firstByteTime;
        }
        if (totalTime <= 0 || totalTime > 10000) {
            totalTime = 100;
        }
        return String.valueOf(totalTime);
    }

    public String getResultDetail() {
        return resultDetail;
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * Without this call startTime stays 0, and both later marks record the absolute clock instead
     * of a duration.
     */
    public void markStart() {
        startTime = currentTime();
    }

    public void markFirstByte() {
        firstByteTime = currentTime() - startTime;
    }

    public void markEnd() {
        totalTime = currentTime() - startTime;
    }

    public void setContentBytes(GrowableByteBuffer contentBytes) {
        this.contentBytes = contentBytes;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public void setResultDetail(String resultDetail) {
        this.resultDetail = resultDetail;
    }

    /**
     * Resolution order is a non-empty string, then UTF-8-decoded bytes (cached through
     * setContentString), then "network error". A decoding exception is logged and also ends in
     * "network error".
     */
    public String getContentString() {
        String retStr = null;
        try {
            if (!TextUtils.isEmpty(stringContent)) {
                retStr = stringContent;
                NetworkLogger.logInfo("PanshiResponse", "getContentString use stringContent", true);
            } else if (contentBytes != null) {
                retStr = new String(contentBytes.toByteArray(), StandardCharsets.UTF_8);
                setContentString(retStr);
                NetworkLogger.logInfo("PanshiResponse", "getContentString use byteUtil", true);
            }
        } catch (Exception e) {
            NetworkLogger.logInfo("PanshiResponse", "getContentString Exception" + e.getMessage(), true);
        }
        // An empty result is replaced as well, so callers never get null or "".
        if (TextUtils.isEmpty(retStr)) {
            retStr = "network error";
        }
        return retStr;
    }

    public GrowableByteBuffer getContentBytes() {
        return contentBytes;
    }

    public void readLastModified(Headers headers) {
        if (headers != null) {
            lastModified = headers.get("Last-Modified");
            NetworkLogger.logInfo("PanshiResponse", "mLastModified: " + lastModified, true);
        }
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    /**
     * Copies the entries into the existing list; null leaves the current contents unchanged.
     */
    public void setResultInfos(ArrayList<ErrorRecord> infos) {
        if (infos == null) {
            NetworkLogger.logInfo("PanshiResponse", "resultInfos is null", true);
            return;
        }
        this.resultInfos.clear();
        this.resultInfos.addAll(infos);
    }

    /**
     * A null response leaves every field untouched. Only the response code is set here; statusCode
     * is not.
     */
    public void parseOkHttpResponse(Response<String> okHttpResponse) throws IOException {
        if (okHttpResponse == null) {
            return;
        }
        NetworkLogger.logInfo("PanshiResponse", "parseOkHttpResponse getCode: " + okHttpResponse.getCode(), false);
        setResponseCode(okHttpResponse.getCode());
        setHeaders(okHttpResponse.getHeaders());
        readLastModified(okHttpResponse.getHeaders());
        if (okHttpResponse.getBody() != null) {
            // The comparison is an exact, case-insensitive match, so a header such as "text/xml;
            // charset=UTF-8" takes the string path.
            if ("text/xml".equalsIgnoreCase(getHeader("Content-Type"))) {
                byte[] text = StringsUtil.getUTF8Bytes(okHttpResponse.getBody());
                // The buffer is sized to the UTF-8 byte count, so contentLength counts bytes for
                // XML and characters on the string path.
                GrowableByteBuffer bb = new GrowableByteBuffer(text.length);
                bb.append(okHttpResponse.getBody().getBytes(StandardCharsets.UTF_8), text.length);
                setContentLength(text.length);
                setContentBytes(bb);
            } else {
                setContentLength(okHttpResponse.getBody().length());
                setContentString(okHttpResponse.getBody());
            }
        } else if (okHttpResponse.getErrorBody() != null) {
            // The error body is decoded with the platform default charset, and its length is
            // counted in characters.
            String errorBody = new String(okHttpResponse.getErrorBody());
            setContentLength(errorBody.length());
            setContentString(errorBody);
        }
    }

    /**
     * Returns null until headers have been set.
     */
    public String getHeader(String name) {
        return this.headers != null ? this.headers.get(name) : null;
    }

    public void setHostIpInfos(ArrayList<TokenHolder> hostIpInfos) {
        if (hostIpInfos == null) {
            NetworkLogger.logInfo("PanshiResponse", "hostIpInfos is null", true);
            return;
        }
        this.hostIpInfos.clear();
        this.hostIpInfos.addAll(hostIpInfos);
    }
}
