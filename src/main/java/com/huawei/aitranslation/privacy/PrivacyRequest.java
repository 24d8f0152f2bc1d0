/*
 * Sends one synchronous HTTP POST and turns the reply into a PrivacyResponse. The stored string is
 * sent as a UTF-8 JSON body to the stored URL, and the reply body is parsed as a JSON object. Any
 * caught encoding, network or JSON error gives an ERR_CODE response, so exec never returns null.
 * It blocks the calling thread, which is why PrivacyRequestTask calls it from a background thread.
 */
package com.huawei.aitranslation.privacy;

import android.net.Uri;

import com.android.baseutils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyRequest {
    private static final String TAG = "PrivacyRequest";
    private String mRequestUrl;
    /**
     * Sent verbatim as the request body, labelled as JSON in UTF-8.
     */
    private String mAgrInfo;

    public PrivacyRequest(String url, String agrInfo) {
        mRequestUrl = url;
        mAgrInfo = agrInfo;
    }

    public PrivacyResponse exec() {
        // A new client is created per call and shut down in the finally block, so its connections
        // are released on every path, including the early returns.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Uri.parse(mRequestUrl).toString());
        try {
            StringEntity stringEntity = new StringEntity(mAgrInfo, HTTP.UTF_8);
            stringEntity.setContentType(PrivacyHelper.REQUEST_CONTENT_VALUE);
            httpPost.setEntity(stringEntity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse == null) {
                LogUtils.error(TAG, "execute response null");
                return new PrivacyResponse(PrivacyHelper.ERR_CODE);
            }
            HttpEntity httpEntity = httpResponse.getEntity();
            // The HTTP status is not inspected. Any body that parses as JSON goes to
            // PrivacyResponse, which decides success from its errorCode field. A non-JSON or empty
            // body throws JSONException, which is caught below.
            return new PrivacyResponse(new JSONObject(EntityUtils.toString(httpEntity)));
        } catch (UnsupportedEncodingException e) {
            LogUtils.error(TAG, "exec -> get UnsupportedEncodingException");
        } catch (IOException e) {
            LogUtils.error(TAG, "exec -> get IOException" + e);
        } catch (JSONException e) {
            LogUtils.error(TAG, "exec -> get JSONException");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // Reached only after one of the caught exceptions.
        return new PrivacyResponse(PrivacyHelper.ERR_CODE);
    }
}
