/*
 * Builds and handles a logout call to the account service. The constructor records the transaction
 * id, user id, authorization value, country code and site domain. getHostUrl appends the logout
 * path to the base host, and getHostUrlWithParams then adds the client id, API version and client
 * version as query parameters. The body is a JSON object holding userId and a commonRequestInfo
 * block. parseResponse fills a LogoutResult from the reply's code and msg, and getRequestBundle
 * copies that result out, so it can only run after parseResponse has created the result.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

public class AccountLogoutHttpRequest extends AccountBaseRequest {
    /**
     * Assigned only in parseResponse; it stays null until a response has been parsed.
     */
    private LogoutResult result;

    /**
     * Sent as the Authorization entry of buildParams, never in the JSON body.
     */
    private String authorization;

    /**
     * regionCode is stored in the inherited siteDomain field; the other arguments also fill
     * inherited fields.
     */
    public AccountLogoutHttpRequest(String transId, String userId, String authorization, String countryCode, String regionCode) {
        super();
        this.transId = transId;
        this.userId = userId;
        this.authorization = authorization;
        this.countryCode = countryCode;
        this.siteDomain = regionCode;
    }

    /**
     * Puts the package name, the value from getRequestId and the stored uuid. A JSONException is
     * logged, and the object is returned holding whatever keys were put before the failure.
     */
    private JSONObject buildCommonRequestInfo(Context context) {
        JSONObject commonRequestInfoObj = new JSONObject();
        try {
            commonRequestInfoObj.put("sourceApp", BaseUtil.getPackageName());
            commonRequestInfoObj.put("lang", BaseUtil.getRequestId(context));
            commonRequestInfoObj.put("uuid", AppSpPreferences.getInstance().getUuid());
        } catch (JSONException e) {
            NetworkLogger.logError("AccountLoginOutHttpRequest", "JSONException occurred", true);
        }
        return commonRequestInfoObj;
    }

    @Override
    protected Map<String, String> buildParams(Context context) {
        // Starts from the base class parameters, so an existing Authorization entry there would be
        // replaced by this one.
        Map<String, String> params = super.buildParams(context);
        params.put("Authorization", authorization);
        return params;
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        // getHostUrl already ends in the logout path, so the result looks like base +
        // "/mail-account/v1/hwid/logout?clientId=...&version=...&cVersion=...".
        String url = getHostUrl()
                +"?clientId="
                + deviceId
                + "&version="
                + apiVersion
                + "&cVersion="
                + clientVersion;
        setHostUrl(url);
        NetworkLogger.logInfo("AccountLoginOutHttpRequest", "getGlobalHostUrl : " + url, false);
        return url;
    }

    @Override
    public String getHostUrl() {
        String url = super.getHostUrl() + "/mail-account/v1/hwid/logout";
        NetworkLogger.logInfo("AccountLoginOutHttpRequest", "getHostUrl:" + url, true);
        return url;
    }

    @Override
    public Bundle getRequestBundle() {
        // Reads result directly, so parseResponse must have run first.
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("code", result.getCode());
        bundle.putString("msg", result.getMessage());
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException {
        // Produces e.g. {"userId":"42","commonRequestInfo":{...}}; a JSONException is logged and
        // an empty string is returned instead of being thrown.
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("userId", userId);
            requestObject.put("commonRequestInfo", buildCommonRequestInfo(appContext));
            String postPackage = requestObject.toString();
            NetworkLogger.logInfo("AccountLoginOutHttpRequest", "pack packedString=" + postPackage, false);
            return postPackage;
        } catch (JSONException e) {
            NetworkLogger.logError("AccountLoginOutHttpRequest", "JSONException occurred during pack.", true);
        }
        return "";
    }

    @Override
    public void parseResponse(String response) {
        // 1000 is the code kept when the reply is not valid JSON or has no integer "code".
        int retCode = 1000;
        try {
            // Created before parsing. If the JSON then fails to parse, getRequestBundle still
            // finds a result, with code 0 and a null message.
            result = new LogoutResult();
            NetworkLogger.logInfo("AccountLoginOutHttpRequest", "unpack logout PetalMailResponse.", true);
            JSONObject jsonObject = new JSONObject(response);
            retCode = jsonObject.getInt("code");
            result.setCode(retCode);
            setRetCode(retCode);
            String mRetDesc = jsonObject.getString("msg");
            result.setMessage(mRetDesc);
            // A nonzero code is only logged here; both the result and the request retCode already
            // hold it.
            if (retCode != 0) {
                NetworkLogger.logWarn("AccountLoginOutHttpRequest", "logout code response error, errCode=" + retCode, true);
            }
        } catch (JSONException e) {
            NetworkLogger.logError("AccountLoginOutHttpRequest", "JSONException occurred during unPack.", true);
            setRetCode(retCode);
        }
        NetworkLogger.logInfo("AccountLoginOutHttpRequest", "transId = " + transId + ", retCode =" + retCode + ", mResultCode ="
                + retCode + ", mResponseCode =" + responseCode, true);
    }

    /**
     * Holder for the code and message parsed from the logout reply.
     */
    public static class LogoutResult {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
