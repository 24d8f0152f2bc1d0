/*
 * Requests an access token for a user from the /mail-account/v1/hwid/token endpoint. The
 * constructor fills the inherited request fields. The overridden hooks supply the URL with its
 * query string, an Authorization header holding the session id, and a JSON body with userId and
 * commonRequestInfo. parseResponse stores the code, message, token, new session id and expiry in
 * fields, and getRequestBundle copies them out, so the bundle holds response values only after
 * parseResponse has run.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

/**
 * 获取AccessToken
 *
 */
public class GetAccessTokenRequest extends AccountBaseRequest {

    private static final String TAG = "GetAccessTokenHttpRequest";

    private String uid;

    private String accessToken;

    /**
     * Session id returned by the server, kept apart from the inherited sessionId that was sent as
     * Authorization.
     */
    private String responseSessionId;

    private long sessionExpireTime;

    /**
     * Taken from the response's code field, or -1 when a 0 code came with content that failed to
     * parse; getRequestBundle reports it as code.
     */
    private int serverCode;


    public GetAccessTokenRequest(String transId, String userId, String countryCode, String sessionId, String domain) {
        this.transId = transId;
        this.countryCode = countryCode;
        this.userId = userId;
        this.sessionId = sessionId;
        this.siteDomain = domain;
        this.isIgnoreToken();
    }


    /**
     * Puts in the package name, the value of BaseUtil.getRequestId under lang, and the stored
     * uuid; on a JSONException, the keys put before it are all the object holds.
     */
    private JSONObject buildCommonRequestInfo(Context context) {

        JSONObject obj = new JSONObject();

        try {
            obj.put("sourceApp", BaseUtil.getPackageName());
            obj.put("lang", BaseUtil.getRequestId(context));
            obj.put("uuid", AppSpPreferences.getInstance().getUuid());
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred", true);
        }
        return obj;
    }


    @Override
    protected Map<String, String> buildParams(Context context) {
        Map<String, String> paramsMap = super.buildParams(context);
        // The constructor's sessionId goes in unchanged, with no Bearer prefix added.
        paramsMap.put("Authorization", sessionId);
        return paramsMap;
    }


    @Override
    public String getHostUrlWithParams(Context context) {
        // Appends deviceId, apiVersion and clientVersion as query parameters and saves the full
        // URL with setHostUrl before returning it.
        String globalUrl = getHostUrl() + "?clientId=" + deviceId + "&version=" + apiVersion + "&cVersion=" + clientVersion;
        setHostUrl(globalUrl);
        NetworkLogger.logInfo(TAG, "getGlobalHostUrl : " + globalUrl, false);
        return globalUrl;
    }


    @Override
    public String getHostUrl() {
        String url = super.getHostUrl() + "/mail-account/v1/hwid/token";
        NetworkLogger.logInfo(TAG, "getHostUrl:" + url, true);
        return url;
    }


    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        // Fields that parseResponse did not set go out as defaults: 0 for numbers and null for
        // strings.
        bundle.putInt("code", serverCode);
        bundle.putString("msg", resultMessage);
        bundle.putString("uid", uid);
        bundle.putString("accessToken", accessToken);
        bundle.putString("sessionId", responseSessionId);
        bundle.putLong("sessionExpireTime", sessionExpireTime);
        return bundle;
    }


    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException {

        JSONObject json;

        try {
            json = new JSONObject();
            json.put("userId", userId);

            // 将CommonRequestInfo参数放入JSONObject中
            json.put("commonRequestInfo", buildCommonRequestInfo(appContext));
            String packedString = json.toString();
            NetworkLogger.logInfo(TAG, "pack packedString ==" + packedString, false);
            return packedString;

        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during pack.", true);
        }
        return "";

    }


    @Override
    public void parseResponse(String packedString) {
        JSONObject json;
        try {
            json = new JSONObject(packedString);
            // serverCode is assigned before msg and data are read, so a later JSONException still
            // reports a parsed error code via setRetCode; a parsed 0 is reported as -1.
            serverCode = json.getInt("code");
            setRetCode(serverCode);

            resultMessage = json.getString("msg");

            // Token fields are read only on code 0; any other code keeps the message and just logs
            // a warning.
            if (serverCode == 0) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("accessToken")) {
                    accessToken = data.getString("accessToken");
                }
                if (data.has("sessionId")) {
                    responseSessionId = data.getString("sessionId");
                }
                if (data.has("sessionExpireTime")) {
                    sessionExpireTime = data.getLong("sessionExpireTime");
                }

                // userId is read from the top level of the response, not from data.
                if (json.has("userId")) {
                    uid = json.getString("userId");
                }
            } else {
                NetworkLogger.logWarn(TAG, "getAccessToken error, errCode = " + serverCode, true);
            }
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during unPack.", true);
            if (serverCode == 0) {
                serverCode = -1;
            }
            setRetCode(serverCode);
        }
        // Runs on both the success and the exception path, after the return code has been set.
        isUIAllErrCode();
    }

}
