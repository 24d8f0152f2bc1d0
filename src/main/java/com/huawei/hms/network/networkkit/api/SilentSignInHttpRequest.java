/*
 * Builds and parses one silent-login call to the account service. buildRequestBody packs a
 * UCS-generated login request, the user id and common client info into JSON. parseResponse reads
 * the reply into private fields, and getRequestBundle hands those fields out, so its values are
 * filled only after parseResponse has run. The timestamp starts at 0; a reply that carries one
 * stores it, and the next buildRequestBody on this object passes it to the UCS client.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;

import com.huawei.mail.api.utils.HaUrlUtil;
import com.huawei.mail.api.utils.UcsUtil;
import com.huawei.panshi.foundation.network.base.AccountBaseRequest;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.sms.SmsClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentSignInHttpRequest extends AccountBaseRequest {
    private String accessToken;

    private long sessionExpireTime;

    /**
     * The session id returned by the server, kept apart from the inherited sessionId that the
     * constructor sets from its argument.
     */
    private String sessionId4;

    /**
     * The user id read as a number from the top level of the reply; it stays 0 when absent.
     */
    private long userId4;

    private String siteSmtpServer;

    private String siteImapServer;

    /**
     * A value of 0 means no server timestamp has been received yet; buildRequestBody chooses the
     * generateLoginRequest overload based on this value.
     */
    private long timestamp;

    public SilentSignInHttpRequest(String transId, String userId, String countryCode, String sessionId, String siteDomain) {
        this.transId = transId;
        this.userId = userId;
        this.countryCode = countryCode;
        this.siteDomain = siteDomain;
        this.sessionId = sessionId;
        this.timestamp = 0L;
    }

    /**
     * A JSONException stops filling at the failing key, so the returned object may be partial
     * rather than absent.
     */
    private JSONObject buildCommonRequestInfo(Context context) {
        JSONObject commonRequestInfo = new JSONObject();
        try {
            commonRequestInfo.put("sourceApp", BaseUtil.getPackageName());
            commonRequestInfo.put("lang", BaseUtil.getRequestId(context));
            commonRequestInfo.put("uuid", AppSpPreferences.getInstance().getUuid());
        } catch (JSONException e) {
            NetworkLogger.logError("SilentSignInHttpRequest", "JSONException occurred", true);
        }
        return commonRequestInfo;
    }

    @Override
    public String getHostUrlWithParams(Context mContext) {
        // Appends the query string to the path-qualified URL from getHostUrl and stores the result
        // through setHostUrl; the logging switch is false, so the full URL is not logged.
        String globalHost = getHostUrl() + "?clientId=" + this.deviceId + "&version=" + apiVersion + "&cVersion=" + clientVersion;
        setHostUrl(globalHost);
        NetworkLogger.logInfo("SilentSignInHttpRequest", "getGlobalHostUrl : " + globalHost, false);
        return globalHost;
    }

    @Override
    public String getHostUrl() {
        String url = super.getHostUrl() + "/mail-account/v1/hwid/silentLogin";
        NetworkLogger.logInfo("SilentSignInHttpRequest", "getHostUrl:" + url, true);
        return url;
    }

    @Override
    public Bundle getRequestBundle() {
        // Adds the parsed reply on top of the base bundle; fields the reply lacked keep their
        // defaults, such as null strings and 0 for uid and expiry.
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("code", this.retCode2);
        bundle.putString("msg", this.resultMessage);
        bundle.putLong("uid", this.userId4);
        bundle.putString("accessToken", this.accessToken);
        bundle.putString("sessionId", this.sessionId4);
        bundle.putLong("sessionExpireTime", this.sessionExpireTime);
        bundle.putString("siteSMTPServer", this.siteSmtpServer);
        bundle.putString("siteIMAPServer", this.siteImapServer);
        bundle.putLong("timestamp", this.timestamp);
        bundle.putInt("requestTimes", this.callCount);
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException {
        JSONObject requestBody = new JSONObject();
        try {

            String ucsLoginRequest = "";
            try {
                UcsUtil.getPublicKey();
                SmsClient client = UcsUtil.getClient(AppContextHolder.getInstance().getContext(), HaUrlUtil.getHaUrl(this.userId));
                if (this.timestamp == 0L) {
                    NetworkLogger.logInfo("SilentSignInHttpRequest", "generate ucs silent login request without timestamp", true);
                    ucsLoginRequest = client.generateLoginRequest(this.userId);
                } else {
                    NetworkLogger.logInfo("SilentSignInHttpRequest", "generate ucs silent login request within timestamp:" + this.timestamp, true);
                    ucsLoginRequest = client.generateLoginRequest(this.timestamp, this.userId);
                }
            } catch (UcsException e) {
                NetworkLogger.logError("SilentSignInHttpRequest", "generate ucs silent login request failed." + "exception = " + e.getMessage(), true);
            }

            requestBody.put("ucsLoginRequest", ucsLoginRequest);
            requestBody.put("userId", this.userId);
            requestBody.put("commonRequestInfo", buildCommonRequestInfo(this.appContext));
            String packedString = requestBody.toString();
            NetworkLogger.logInfo("SilentSignInHttpRequest", "pack packedString = " + packedString, false);
            return packedString;
        } catch (JSONException e2) {
            NetworkLogger.logError("SilentSignInHttpRequest", "JSONException occurred during pack.", true);
            return "";
        }
    }

    @Override
    public void parseResponse(String packedResp) {
        JSONObject response = null;
        try {
            response = new JSONObject(packedResp);
            // Both code and msg are required; if either is missing, the JSONException path runs
            // and retCode2 keeps whatever value it already held.
            this.retCode2 = response.getInt("code");
            this.resultMessage = response.getString("msg");
            // This branch is the one that reads the session data. Once that data is read, the code
            // is rewritten to 0, so setRetCode reports 0 for it.
            if (this.retCode2 == 20000000) {
                // In this branch data must be present. Token fields come from data, while userId
                // and the server hosts are read from the top level of the reply.
                JSONObject tokenJson = response.getJSONObject("data");
                if (tokenJson.has("accessToken")) {
                    this.accessToken = tokenJson.getString("accessToken");
                }
                if (tokenJson.has("sessionId")) {
                    this.sessionId4 = tokenJson.getString("sessionId");
                }
                if (tokenJson.has("sessionExpireTime")) {
                    this.sessionExpireTime = tokenJson.getLong("sessionExpireTime");
                }
                if (tokenJson.has("timestamp")) {
                    this.timestamp = tokenJson.getLong("timestamp");
                }
                if (response.has("userId")) {
                    this.userId4 = response.getLong("userId");
                }
                if (response.has("siteSMTPServer")) {
                    this.siteSmtpServer = response.getString("siteSMTPServer");
                }
                if (response.has("siteIMAPServer")) {
                    this.siteImapServer = response.getString("siteIMAPServer");
                }
                this.retCode2 = 0;
            }
            // For this code only the timestamp in data is kept, for use by the next
            // buildRequestBody.
            if (this.retCode2 == 20021802) {
                JSONObject tokenJson2 = response.getJSONObject("data");
                if (tokenJson2.has("timestamp")) {
                    this.timestamp = tokenJson2.getLong("timestamp");
                }
            }
        } catch (JSONException e) {
            NetworkLogger.logError("SilentSignInHttpRequest", "JSONException occurred during unPack." + e.getMessage(), true);
        } finally {
            // Runs on both the parsed and the JSONException paths, so setRetCode is called with
            // the final code either way.
            setRetCode(this.retCode2);
        }
        // Runs only after the finally block has passed the code to setRetCode.
        isUIAllErrCode();
    }
}
