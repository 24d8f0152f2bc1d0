/*
 * Queries the agreement service for two agreement entries for the request's country and keeps the
 * reply's outcome in this object. buildRequestBody sends a URL-encoded form body holding the
 * access token, the service name and a JSON agreement list. parseResponse fills retCode5, retDesc
 * and retResult. getRequestBundle then copies those three values into the bundle from the
 * superclass, so it reflects a reply only after parseResponse has run.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class QueryMailAgreementRequest extends AccountBaseRequest {
    private static final String TAG = "QueryMailAgreementRequest";

    private static final String SVC_NAME = "as.user.query";//接口名称

    private static final int EMUI_2_INT = 430;

    private static final int EMAIL_2_INT = 10195;

    /**
     * 构造函数
     */
    public QueryMailAgreementRequest(String accessToken, String country, String domain) {
        userAccessToken = accessToken;
        countryCode = country;
        siteDomain = domain;
        isIgnoreToken();
    }

    /**
     * Builds the request JSON: an agrInfo array with one entry per agreement type, both using
     * countryCode and branchId 0, plus obtainVersion true.
     */
    private String getUiErrCodes() throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONObject obj_emui = new JSONObject();
        obj_emui.put("agrType", EMUI_2_INT);
        obj_emui.put("country", countryCode);
        obj_emui.put("branchId", 0);
        arr.put(obj_emui);
        JSONObject obj_email = new JSONObject();
        obj_email.put("agrType", EMAIL_2_INT);
        obj_email.put("country", countryCode);
        obj_email.put("branchId", 0);
        arr.put(obj_email);
        obj.put("agrInfo", arr);
        obj.put("obtainVersion", true);
        NetworkLogger.logInfo(TAG, "getRequestJsonObject: " + obj.toString(), false);
        return obj.toString();
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        // Same URL as getHostUrl, but this one also stores it through setHostUrl.
        String hostUrl = GrsUtil.getInstance().getTermsDomainUrl(countryCode) + "/agreementservice/user";
        setHostUrl(hostUrl);
        NetworkLogger.logInfo(TAG, "getGlobalHostUrl : " + hostUrl, false);
        return hostUrl;
    }

    @Override
    public String getHostUrl() {
        return GrsUtil.getInstance().getTermsDomainUrl(countryCode) + "/agreementservice/user";
    }

    @Override
    public Bundle getRequestBundle() {
        NetworkLogger.logInfo(TAG, "getResultBundle valiant retCode ", true);

        Bundle bundle = super.getRequestBundle();

        // Before parseResponse has run, these hold their field defaults: 0 and two nulls.
        bundle.putInt("retCode", retCode5);
        bundle.putString("retDesc", retDesc);
        bundle.putString("retResult", retResult);

        NetworkLogger.logInfo(TAG, "unPack : " + retCode5 + ", " + retDesc + ", " + retResult, false);
        return bundle;
    }


    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException, IOException {
        String packedString = "";
        try {
            Map<String, String> paramsMap = new HashMap<>();
            String accessTokenTemp = userAccessToken;
            // Any backslashes are removed from the token before URL encoding, so "ab\\c" is sent
            // as "abc".
            if (!TextUtils.isEmpty(userAccessToken) && userAccessToken.contains("\\")) {
                accessTokenTemp = userAccessToken.replace("\\", "");
            }
            paramsMap.put("access_token", URLEncoder.encode(accessTokenTemp, "UTF-8"));
            paramsMap.put("nsp_svc", SVC_NAME);
            paramsMap.put("request", URLEncoder.encode(getUiErrCodes(), "UTF-8"));
            packedString = joinParams(paramsMap);
            // the packed string carries the access token, so only its length is logged
            NetworkLogger.logInfo(TAG, "pack packedString length : " + packedString.length(), false);
        } catch (JSONException e) {
            // On JSON failure the body stays "" and is still returned, so an empty form is sent.
            NetworkLogger.logError(TAG, "JSONException occurred during pack.", true);
        }
        return packedString;
    }

    @Override
    public void parseResponse(String response) throws XmlPullParserException, IOException {
        NetworkLogger.logInfo(TAG, "unPack response : " + response, false);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // An "error" key takes priority over errorCode and sets code 4099. The return still
            // runs the finally block, so setRetCode gets 4099, but the closing transId log is
            // skipped.
            if (jsonObject.has("error")) {
                retDesc = jsonObject.getString("error");
                retCode5 = 4099;
                return;
            } else {
                // 成功 errorCode=0
                retCode5 = jsonObject.optInt("errorCode", -1);
                if (retCode5 == 0) {
                    retDesc = "success";
                    // 数组
                    retResult = jsonObject.getJSONArray("signInfo").toString();
                } else {
                    retDesc = jsonObject.optString("errorMessage");
                }
            }
            NetworkLogger.logInfo(TAG, "unPack : " + retCode5 + ", " + retDesc + ", " + retResult, false);
        } catch (JSONException e) {
            retCode5 = -1;
            NetworkLogger.logError(TAG, "JSONException occurred during unPack.", true);
        } finally {
            setRetCode(retCode5);
        }
        NetworkLogger.logInfo(TAG,
                "transId = " + transId + ", retCode =" + retCode5 + ", mResultCode =" + retCode
                        + ", mResponseCode =" + responseCode, true);
    }

    /**
     * Joins entries as key=value pairs separated by "&". Values are expected to be URL-encoded
     * already. HashMap gives no fixed key order.
     */
    private String joinParams(Map<String, String> paramsMap) {
        String url = "";
        Iterator iterator = paramsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            url = url + key + "=" + paramsMap.get(key);
            url = url + "&";
        }
        // Drops the trailing "&": {a=1, b=2} first builds "a=1&b=2&" and returns "a=1&b=2". An
        // empty map returns "".
        if (url.length() > 1) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Result code taken from the response: the server's errorCode, 4099 for an "error" reply, or
     * -1 when the JSON cannot be parsed.
     */
    private int retCode5;

    private String retDesc;

    /**
     * The signInfo array as JSON text, set only when errorCode is 0.
     */
    private String retResult;
}
