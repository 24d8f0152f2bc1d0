/*
 * Splits a multipart HTTP response into its parts and hands each part to an IAccessCallback.
 * parseResponse reads the boundary from the response's content-type and walks the body with
 * commons-fileupload's MultipartStream; for each part, handlePart reads the part headers and
 * bytes, then routes JSON parts to handleJsonData and audio/mp3 parts to handleAudioData. Without
 * a callback, the text of a successful JSON part is returned instead, and the last part's value
 * wins. One shared instance is reached through getInstance; it keeps no fields, so calls share no
 * state.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import com.huawei.hiai.pdk.utils.HiAILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.LineIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析响应.
 */
public class ParseResponse {

    private static final String TAG = ParseResponse.class.getSimpleName();

    /**
     * The holder class creates the single instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        private static final ParseResponse INSTANCE = new ParseResponse();
    }

    public static ParseResponse getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns "" when the response is null or carries no boundary; loc selects which result keys
     * handleJsonData reads.
     */
    public String parseResponse(Response response, String loc, IAccessCallback callback) throws IOException {
        HiAILog.d(TAG, "futureAccessThread parseResponse");
        String json = "";
        if (response == null) {
            return json;
        }

        // A content-type of multipart/form-data; boundary=hivoice-boundary yields
        // hivoice-boundary, and a missing header yields "".
        String boundary = getBoundary(response);
        if (boundary == null || boundary.isEmpty()) {
            HiAILog.d(TAG, "return empty string");
            return json;
        }

        // The boundary bytes delimit the parts; 160 * 1024 = 163840 bytes is the read buffer size,
        // and no progress notifier is passed.
        MultipartStream multipartStream = new MultipartStream(response.body().byteStream(),
                boundary.getBytes(StandardCharsets.UTF_8), 160 * 1024, null);
        try {
            // skipPreamble reports whether a part follows the first boundary, and readBoundary
            // returns false after the closing one, which ends the loop.
            boolean nextPart = multipartStream.skipPreamble();
            while (nextPart) {
                // Each part overwrites json, so only the last part's value is returned: a JSON
                // part followed by an audio part returns "".
                json = handlePart(multipartStream, loc, callback);
                nextPart = multipartStream.readBoundary();
            }
        } catch (StreamResetException | JSONException e) {
            HiAILog.e(TAG, "streamResetException occurs");
        }
        return json;
    }

    private String handlePart(MultipartStream multipartStream, String url,
                              IAccessCallback callback) throws IOException, JSONException {
        HiAILog.d(TAG, "handlePart");
        Map<String, String> headers = getPartHeaders(multipartStream, url);
        String json = "";
        HiAILog.d(TAG, "headers: " + headers.toString());
        // getPartHeaders keys the map by lower-cased name; a part with no header lines gives an
        // empty result.
        if (headers == null || headers.isEmpty()) {
            HiAILog.w(TAG, "headers is null or empty");
            return json;
        }
        long startReadBodyDataTime = System.currentTimeMillis();
        // read body data;
        byte[] bodyData = new byte[0];
        // A read error is logged and passed to the caller, so the part is not dispatched.
        try {
            bodyData = getPartBytes(multipartStream);
        } catch (IOException e) {
            HiAILog.d(TAG, "handlePart io error");
            throw e;
        }
        // JSON is tested before audio, both by case-sensitive substring match on content-type, so
        // application/json; charset=UTF-8 counts as JSON.
        if (isPartJson(headers)) {
            String jsonString = null;
            try {
                jsonString = new String(bodyData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                HiAILog.d(TAG, "handlePart error");
            }

            json = handleJsonData(jsonString, url, callback);
        } else if (isPartAudio(headers)) {
            json = handleAudioData(bodyData, url, callback);
        } else {
            HiAILog.e(TAG, "unknown part.");
        }
        return json;
    }

    /**
     * The code and message keys depend on loc: a path containing ids uses retCode and description,
     * any other path uses errorCode and errorMsg. With a callback, the code, message and raw text
     * are passed on and "" is returned; without one, the JSON is returned only when the code is 0.
     * Example: loc /v1/ids, body {"retCode":0,"description":"ok"} and no callback returns that
     * JSON, while retCode 5 returns "".
     */
    private String handleJsonData(String jsonString, String loc, IAccessCallback callback)
            throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        if (loc.contains("ids")) {
            if (callback != null) {
                callback.onResultCode(jsonObject.getInt("retCode"),
                        jsonObject.getString("description"));
                callback.onResult(jsonString);
            } else if (callback == null && jsonObject.getInt("retCode") == 0) {
                return jsonObject.toString();
            }
        } else {
            if (callback != null) {
                callback.onResultCode(jsonObject.getInt("errorCode"),
                        jsonObject.getString("errorMsg"));
                callback.onResult(jsonString);
            } else if (callback == null && jsonObject.getInt("errorCode") == 0) {
                return jsonObject.toString();
            }
        }
        return "";
    }

    private String handleAudioData(byte[] bodyData, String url, IAccessCallback callback) {
        // 音频解码
        if (callback != null) {
            // The whole audio part is already in memory and is handed over as a stream; without a
            // callback it is dropped, and audio parts always return "".
            callback.onResult(new ByteArrayInputStream(bodyData));
        } else {
            HiAILog.e(TAG, "call back is null");
        }
        return "";
    }

    /**
     * Buffers the part's body, up to the next boundary, entirely in memory.
     */
    private byte[] getPartBytes(MultipartStream multipartStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        multipartStream.readBodyData(output);
        return output.toByteArray();
    }

    /**
     * 解析头部
     *
     * @throws FileUploadBase.FileUploadIOException    文件上传异常
     * @throws MultipartStream.MalformedStreamException 流格式错误
     * @throws IOException              IO错误
     */
    private Map<String, String> getPartHeaders(MultipartStream multipartStream, String url)
            throws FileUploadBase.FileUploadIOException, MultipartStream.MalformedStreamException, IOException {
        final String headersString = multipartStream.readHeaders();
        final int mapInitialSize = 1;
        LineIterator lineItr = new LineIterator(new StringReader(headersString));
        Map<String, String> headers = new HashMap<>(mapInitialSize);
        try {
            // Each line is split at its first colon, so values may contain colons; lines without a
            // colon are ignored, and a repeated name keeps its last value. Example: Content-Type:
            // application/json maps content-type to application/json.
            while (lineItr.hasNext()) {
                String line = lineItr.next().trim();
                // blank line
                if (isBlank(line)) {
                    continue;
                }
                // "name: value" header line
                if (line.contains(":")) {
                    int idx = line.indexOf(":");
                    String name = line.substring(0, idx).trim();
                    String value = line.substring(idx + 1).trim();
                    headers.put(name.toLowerCase(Locale.ENGLISH), value);
                }
            }
        } finally {
            try {
                // A failure to close the iterator is only logged, so the parsed headers are still
                // returned.
                lineItr.close();
            } catch (IOException e) {
                HiAILog.e(TAG, "lineIterator close Exception");
            }
        }
        return headers;
    }

    private String getMultipartHeaderValue(Map<String, String> headers, String key) {
        return headers.get(key.toLowerCase(Locale.ENGLISH));
    }

    private boolean isPartJson(Map<String, String> headers) {
        String contentType = getMultipartHeaderValue(headers, "content-type");
        HiAILog.d(TAG, "contentType=" + contentType);
        return contains(contentType, "application/json");
    }

    private boolean isPartAudio(Map<String, String> headers) {
        String contentType = getMultipartHeaderValue(headers, "content-type");
        return contains(contentType, "audio/mp3");
    }

    private String getBoundary(Response response) {
        String contentType = response.header("content-type");
        return getHeaderParameter(contentType, "boundary");
    }

    /**
     * Takes the first ;-separated segment that starts with varName, drops the name and the
     * character after it, then strips one leading and one trailing quote. Example: boundary="abc"
     * becomes abc. A null input or no matching segment gives "".
     */
    private String getHeaderParameter(final String varContentType,
                                     final String varName) {
        String cType = varContentType;
        String vName = varName;
        if (cType == null || vName == null) {
            return "";
        }
        String[] parts = cType.split(";");
        for (String item : parts) {
            item = item.trim();
            if (item.startsWith(vName)) {
                return item.substring(vName.length() + 1)
                        .replaceAll("(^\")|(\"$)", "")
                        .trim();
            }
        }
        return "";
    }

    private boolean isBlank(CharSequence str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean contains(CharSequence str, CharSequence searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        return indexOf(str, searchStr, 0) >= 0;
    }

    /**
     * Case-sensitive search from start; gives -1 when the text is absent or either input is null,
     * which contains reads as no match.
     */
    private int indexOf(CharSequence cs, CharSequence searchChar, int start) {
        if (cs == null || searchChar == null) {
            return -1;
        }
        return cs.toString().indexOf(searchChar.toString(), start);
    }
}
