/*
 * Finds the server host for an email address with a GET request to a configured discovery
 * endpoint, passing the encoded address and Protocol=ActiveSync as the query. parseAutoDiscover
 * builds the URL with getRequestUrl, reads the whole response as UTF-8 JSON, and returns a new
 * HostAuth whose only field set here is mAddress, the authority of the response's Url value. A
 * non-200 response, an empty Url or any exception yields null, and the connection and streams are
 * closed in every case.
 */
package com.android.email.oauth20;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2AutoDiscover {
    private static final String LOG_TAG = "OAuth2AutoDiscover";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIME_OUT = 15000;
    private static final String URI_SPLIT = "Protocol=ActiveSync";

    private String mEmailAddress;

    /**
     * Constructor.
     */
    public OAuth2AutoDiscover(String address) {
        mEmailAddress = address;
    }

    /**
     * Get 365 AutoDiscover URI.
     *
     * @param context the Context
     * @return Request URI
     */
    private String getRequestUrl(Context context) {
        // Returns null for an empty address. Uri.encode percent-encodes characters such as '@' and
        // '+', so the whole address arrives as one query value.
        String requestUriStr = null;

        if (!TextUtils.isEmpty(mEmailAddress)) {
            StringBuilder requestUri = new StringBuilder(HwUtils.getConfigByKey(
                    context, R.string.office365_request_uri_prefix));
            requestUri.append("?Email=");
            requestUri.append(Uri.encode(mEmailAddress));
            requestUri.append("&");
            requestUri.append(URI_SPLIT);

            requestUriStr = requestUri.toString();
        }

        return requestUriStr;
    }

    /**
     * Parse settings data from the server.
     *
     * @param context the Context
     * @return Outlook server configuration
     */
    public HostAuth parseAutoDiscover(Context context) {
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        HostAuth hostAuth = null;

        try {
            // A null string from getRequestUrl makes this throw, and the catches below turn that
            // into null.
            URL requestUrl = new URL(getRequestUrl(context));
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setRequestMethod("GET");
            conn.connect();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtils.error(LOG_TAG, "commit->error responseCode=%s", code);
                return null;
            }

            hostAuth = new HostAuth();
            is = conn.getInputStream();
            os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];

            // Reads in 4096-byte chunks until end of stream so that the whole body is parsed in
            // one piece.
            for (int count = is.read(buf); count != -1; count = is.read(buf)) {
                os.write(buf, 0, count);
            }

            String resultStr = os.toString("UTF-8");
            JSONObject resultObj = new JSONObject(resultStr);
            // A missing Url key throws JSONException and a non-string value fails the cast; both
            // paths end in null.
            String url = (String) resultObj.get("Url");
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            LogUtils.debug(LOG_TAG, "parseAutoDiscover " + Uri.parse(url).getAuthority());
            hostAuth.mAddress = Uri.parse(url).getAuthority();
        } catch (JSONException | IOException e) {
            LogUtils.error(LOG_TAG, "parseAutoDiscover->Exception e: " + e.getMessage());
            return null;
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, "parseAutoDiscover Unknown exception");
            return null;
        } finally {
            closeConnAndStream(is, os, conn);
        }
        return hostAuth;
    }

    /**
     * Closes the input stream, then the buffer, then the connection, skipping any that were never
     * opened.
     */
    private void closeConnAndStream(InputStream is, ByteArrayOutputStream os,
                                    HttpURLConnection conn) {
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        } catch (IOException e) {
            LogUtils.warn(LOG_TAG, "failed to close isReader " + e.getMessage());
        }
    }
}
