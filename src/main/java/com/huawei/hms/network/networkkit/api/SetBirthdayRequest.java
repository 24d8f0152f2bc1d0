/*
 * Request that sends a user's birth date to the setBirthday endpoint and reads back a code and a
 * message. The constructor fills inherited fields and then calls isIgnoreToken. buildParams adds a
 * Bearer Authorization header to the base headers, getHostUrlWithParams appends client query
 * parameters, and buildRequestBody packs birthDate, userId and a commonRequestInfo object.
 * parseResponse stores code and msg, which getRequestBundle returns under the same keys.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetBirthdayRequest extends AccountBaseRequest {
    private static final String TAG = "SetBirthdayRequest";
    /**
     * The constructor overwrites this default; a null argument leaves birthDate out of the body,
     * because JSONObject.put with a null value removes the name.
     */
    private String birthDate = "";

    public SetBirthdayRequest(String transId, String birthDate, String userAccessToken, String countryCode, String userId, String siteDomain) {
        this.birthDate = birthDate;
        this.transId = transId;
        this.userAccessToken = userAccessToken;
        this.countryCode = countryCode;
        this.userId = userId;
        this.siteDomain = siteDomain;
        isIgnoreToken();
    }

    @Override
    protected Map<String, String> buildParams(Context context) {
        Map<String, String> header = super.buildParams(context);
        if (!TextUtils.isEmpty(this.userAccessToken)) {
            // The prefix is stored back into the field, so "t1" becomes "Bearer t1" and a later
            // call does not add it again.
            if (!this.userAccessToken.startsWith("Bearer ")) {
                this.userAccessToken = "Bearer " + this.userAccessToken;
            }
            header.put("Authorization", this.userAccessToken);
        }
        return header;
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        // For example, deviceId D, apiVersion V and clientVersion C give
        // ".../mail-account/v1/hwid/setBirthday?clientId=D&version=V&cVersion=C".
        String url = getHostUrl() + "?clientId=" + this.deviceId + "&version=" + this.apiVersion + "&cVersion=" + this.clientVersion;
        setHostUrl(url);
        NetworkLogger.logInfo(TAG, "getGlobalHostUrl : " + url, false);
        return url;
    }

    @Override
    public String getHostUrl() {
        String url = super.getHostUrl() + "/mail-account/v1/hwid/setBirthday";
        NetworkLogger.logInfo(TAG, "getHostUrl:" + url, true);
        return url;
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("code", this.retCode2);
        bundle.putString("msg", this.resultMessage);
        NetworkLogger.logInfo(TAG, "unPack : " + this.retCode2, false);
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException, IOException {
        try {
            JSONObject bodyObj = new JSONObject();
            bodyObj.put("birthDate", this.birthDate);
            bodyObj.put("userId", this.userId);
            // This builds the same sourceApp, uuid and lang fields that
            // MailServiceBaseRequest.getUiErrCodes produces, since this class extends
            // AccountBaseRequest directly.
            JSONObject commonRequestInfo = new JSONObject();
            commonRequestInfo.put("sourceApp", BaseUtil.getPackageName());
            commonRequestInfo.put("uuid", AppSpPreferences.getInstance().getUuid());
            commonRequestInfo.put("lang", BaseUtil.getRequestId(this.appContext));
            bodyObj.put("commonRequestInfo", commonRequestInfo);
            String body = bodyObj.toString();
            NetworkLogger.logInfo(TAG, "pack:" + body, false);
            return body;
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during pack.", true);
            // On a JSON failure the request body is the empty string.
            return "";
        }
    }

    @Override
    public void parseResponse(String response) {
        NetworkLogger.logInfo(TAG, "unPack ", true);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // code is optional, and whatever retCode2 holds is passed to setRetCode as is, with no
            // mapping of a success value to 0.
            if (jsonObject.has("code")) {
                this.retCode2 = jsonObject.getInt("code");
            }
            setRetCode(this.retCode2);
            // getString throws when msg is absent; by then the result code has already been set,
            // and the catch only logs.
            this.resultMessage = jsonObject.getString("msg");
            NetworkLogger.logInfo(TAG, "unPack: " + jsonObject.toString(), false);
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during unPack.", true);
        }
        // This runs after both a successful parse and a parse failure.
        isUIAllErrCode();
    }
}
