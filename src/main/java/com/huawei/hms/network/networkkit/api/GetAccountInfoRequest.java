/*
 * Fetches the user's account profile from the /mail-account/v1/hwid/getAccountInfo endpoint with
 * an auth token. buildParams sends the token as a Bearer Authorization header.
 * getHostUrlWithParams and buildRequestBody supply the query string and a JSON body holding userId
 * and commonRequestInfo. parseResponse stores the code, message, user id and whichever profile
 * fields data contains, and getRequestBundle hands them back, adding the profile fields only when
 * the code is 0.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

/**
 * 获取帐号信息
 * 
 */
public class GetAccountInfoRequest extends AccountBaseRequest {

    private static final String TAG = "GetAccountInfoHttpRequest";

    /**
     * Stays 0 until parseResponse runs, and becomes -1 when a 0 code comes with msg or data that
     * fails to parse.
     */
    private int resultCode;

    private String resultMsg;

    private String uid;

    private String authToken;

    private String mailAddr;

    /**
     * This and the other int flags stay 0 when their keys are missing from data; they go to the
     * bundle as isChildRefuse, needBirthday and needPetalMail.
     */
    private int childRefuseFlag;

    private String nickName;

    private String avatarUrl;

    private int needBirthdayFlag;

    private int needPetalMailFlag;

    /**
     * 哈希账号
     */
    private String hashUsername;
    
    /**
     * 匿名化账号
     */
    private String anonymousInfo;

    /**
     * authToken may arrive with or without the Bearer prefix; buildParams adds the prefix when it
     * is missing.
     */
    public GetAccountInfoRequest(String transId, String authToken, String countryCode, String userId, String domain) {
        this.transId = transId;
        this.authToken = authToken;
        this.countryCode = countryCode;
        this.userId = userId;
        this.siteDomain = domain;
    }

    /**
     * Puts in the package name, the value of BaseUtil.getRequestId under lang, and the stored
     * uuid; on a JSONException, only the keys put so far remain.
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
        // A null or empty token sends no Authorization header at all.
        if (!TextUtils.isEmpty(this.authToken)) {
            // The prefixed token is written back to the field, so repeated calls keep a single
            // prefix: abc becomes Bearer abc and then stays that way.
            if (!this.authToken.startsWith("Bearer ")) {
                this.authToken = "Bearer " + this.authToken;
            }
            paramsMap.put("Authorization", this.authToken);
        }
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
        // Adds this endpoint's path to the host URL the base class holds.
        String url = super.getHostUrl() + "/mail-account/v1/hwid/getAccountInfo";
        NetworkLogger.logInfo(TAG, "getHostUrl:" + url, true);
        return url;
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("code", resultCode);
        bundle.putString("msg", resultMsg);
        bundle.putString("uid", uid);
        // On a non-zero code, only code, msg and uid are added; the profile keys are left out of
        // the bundle entirely.
        if (resultCode == 0) {
            bundle.putString("mailAddr", mailAddr);
            bundle.putInt("isChildRefuse", childRefuseFlag);
            bundle.putInt("needBirthday", needBirthdayFlag);
            bundle.putInt("needPetalMail", needPetalMailFlag);
            bundle.putString("nickName", nickName);
            bundle.putString("avatarUrl", avatarUrl);
            bundle.putString("hashUsername", hashUsername);
            bundle.putString("anonymousInfo", anonymousInfo);
        }
        NetworkLogger.logInfo(TAG, "unPack : " + resultCode + ", " + resultMsg, false);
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
        // Reached only when building the JSON throws.
        return "";

    }

    @Override
    public void parseResponse(String packedString) throws XmlPullParserException, IOException {
        JSONObject json;
        try {
            json = new JSONObject(packedString);
            // resultCode is set before msg and data are read, so a later JSONException still
            // reports a parsed error code; a parsed 0 is reported as -1.
            resultCode = json.getInt("code");
            setRetCode(resultCode);

            resultMsg = json.getString("msg");

            if (resultCode == 0) {

                // userId is taken from the top level of the response, before data is required.
                if (json.has("userId")) {
                    uid = json.getString("userId");
                }

                // A success response without data throws here and ends in the catch, which
                // reports it as -1.
                JSONObject data = json.getJSONObject("data");
                if (data.has("nickName")) {
                    nickName = data.getString("nickName");
                }
                if (data.has("mailAddr")) {
                    mailAddr = data.getString("mailAddr");
                }
                if (data.has("avatarUrl")) {
                    avatarUrl = data.getString("avatarUrl");
                }
                if (data.has("isChildRefuse")) {
                    childRefuseFlag = data.getInt("isChildRefuse");
                }
                if (data.has("needBirthday")) {
                    needBirthdayFlag = data.getInt("needBirthday");
                }
                if (data.has("needPetalMail")) {
                    needPetalMailFlag = data.getInt("needPetalMail");
                }
                if (data.has("hashUsername")) {
                    hashUsername = data.getString("hashUsername");
                }
                if (data.has("anonymousInfo")) {
                    anonymousInfo = data.getString("anonymousInfo");
                }
            } else {
                // On a non-zero code, all fields other than code and msg keep their earlier
                // values.
                NetworkLogger.logWarn(TAG, "getAccountInfo error, errCode = " + resultCode, true);
            }
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during unPack.", true);
            if (resultCode == 0) {
                resultCode = -1;
            }
            setRetCode(resultCode);
        }

        // Logs the parsed resultCode next to the inherited retCode and responseCode after every
        // parse attempt.
        NetworkLogger.logInfo(TAG, "transId = " + transId + ", retCode =" + resultCode + ", mResultCode =" + retCode + ", mResponseCode =" + responseCode, true);
    }

}
