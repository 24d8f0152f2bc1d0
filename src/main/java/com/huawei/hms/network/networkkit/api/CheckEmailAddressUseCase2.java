/*
 * Builds one request that submits a mail address for a user to the setMailAddr endpoint, and reads
 * the reply. The constructor fills inherited request fields. buildParams adds headers on top of
 * the base ones, getHostUrlWithParams appends client query parameters to getHostUrl, and
 * buildRequestBody packs userId, mailAddress and common info as JSON. parseResponse stores the
 * reply in retCode2, resultMessage and retResults, and getRequestBundle then exposes those values
 * under several keys.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckEmailAddressUseCase2 extends  MailServiceBaseRequest {

    /**
     * Filled only when the parsed code is exactly 20000001; otherwise it stays unset.
     */
    private String[] retResults;

    private String mailAddress;

    private long userId3;

    public CheckEmailAddressUseCase2(String accessToken, long userId, String mailAddress, String countryCode, String siteDomain) {
        this.userAccessToken = accessToken;
        this.userId3 = userId;
        this.mailAddress = mailAddress;
        this.countryCode = countryCode;
        this.siteDomain = siteDomain;
    }

    @Override
    public Map<String, String> buildParams(Context context) {
        // The base map already holds transId and, for a non-empty token, an Authorization header
        // whose value starts with "Bearer ".
        Map<String, String> map = super.buildParams(context);
        try {
            if (TextUtils.isEmpty(userAccessToken)) {
                NetworkLogger.logInfo("CheckEmailAddressUseCase", "get at failed ", true);
            } else {
                if (!this.userAccessToken.startsWith("Bearer ")) {
                    map.put("Authorization", "Bearer " + URLEncoder.encode(this.userAccessToken, "UTF-8"));
                }
            }
            if (TextUtils.isEmpty(this.transId)) {
                this.transId = BaseUtil.randomUuid();
            }
            map.put("transId", this.transId);
            NetworkLogger.logInfo("CheckEmailAddressUseCase", "header : " + map.keySet(), false);
        } catch (Exception e) {
            NetworkLogger.logInfo("CheckEmailAddressUseCase", "header exception " + e.getMessage(), true);
        }
        return map;

    }

    @Override
    public String getHostUrlWithParams(Context context) {
        // For example, with deviceId D, apiVersion V and clientVersion C this gives
        // ".../mail-account/v1/hwid/setMailAddr?clientId=D&version=V&cVersion=C", which setHostUrl
        // then stores.
        String url = getHostUrl() + "?clientId=" + this.deviceId + "&version=" + this.apiVersion + "&cVersion=" + this.clientVersion;
        setHostUrl(url);
        NetworkLogger.logInfo("CheckEmailAddressUseCase", "the request url: " + url, false);
        return url;
    }

    @Override
    public String getHostUrl() {
        String url = super.getHostUrl() + "/mail-account/v1/hwid/setMailAddr";
        NetworkLogger.logInfo("CheckEmailAddressUseCase", "getHostUrl:" + url, true);
        return url;
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        // The same code goes under three keys, so callers reading "code", "retCode" or "errorCode"
        // all see one value.
        bundle.putInt("code", this.retCode2);
        bundle.putInt("retCode", this.retCode2);
        bundle.putInt("errorCode", this.retCode2);
        bundle.putString("errorDesc", this.resultMessage);
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException {
        try {
            JSONObject body = new JSONObject();
            body.put("userId", this.userId3);
            body.put("mailAddress", this.mailAddress);
            // commonRequestInfo carries sourceApp, lang and uuid from getUiErrCodes.
            body.put("commonRequestInfo", getUiErrCodes());
            String bodyStr = body.toString();
            NetworkLogger.logInfo("CheckEmailAddressUseCase", "request body is:" + bodyStr, false);
            return bodyStr;
        } catch (JSONException e) {
            NetworkLogger.logError("CheckEmailAddressUseCase", "JsonException occurred during pack.", true);
            // On a JSON failure the request body is the empty string.
            return "";
        }
    }

    @Override
    public void parseResponse(String str) {
        try {
            JSONObject result = new JSONObject(str);
            // getInt throws if retCode is missing; the catch then skips resultMessage and
            // retResults.
            this.retCode2 = result.getInt("retCode");
            // The success code 20000000 is normalised to 0, and every other code is passed to
            // setRetCode unchanged.
            if (this.retCode2 != 20000000) {
                setRetCode(this.retCode2);
                NetworkLogger.logWarn("CheckEmailAddressUseCase", "upPack response error code, errCode=" + this.retCode2, true);
            }
            else {
                this.retCode2 = 0;
                setRetCode(0);
            }
            this.resultMessage = result.getString("retDesc");
            // Because success was normalised to 0, the array is read only for code 20000001; for
            // example, ["a","b"] gives retResults of length 2.
            if (this.retCode2 == 20000001) {
                JSONArray retResult = result.getJSONArray("retResult");
                this.retResults = new String[retResult.length()];
                for (int i = 0; i < retResult.length(); i++) {
                    this.retResults[i] = retResult.getString(i);
                }
            }
            NetworkLogger.logInfo("CheckEmailAddressUseCase", "resp body is:" + result.toString(), false);
        } catch (JSONException e) {
            NetworkLogger.logError("CheckEmailAddressUseCase", "JSONException occurred during unPack.", true);
        }
        // This runs after both a successful parse and a parse failure.
        isUIAllErrCode();
    }


}
