/*
 * Builds and handles one account login call. The URL targets either a caller-given host or a
 * domain chosen by country code. The body carries the login type, auth code, encrypted refresh
 * token and public key, plus app details. The reply is parsed into fields that getRequestBundle
 * hands back. Inputs come from a ConnectionInfo at construction, while fields such as retCode2,
 * siteDomain, countryCode and appContext are inherited from AccountBaseRequest. parseResponse must
 * run before getRequestBundle, or the reply fields stay null or zero.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

public class AccountLoginHttpRequest extends AccountBaseRequest {

    private static final String TAG = "AccountLoginHttpRequest";

    private String authCode;

    private String publicKey;

    private boolean isCustomHost = false;

    /**
     * Sent as loginType in the body and filled from the ConnectionInfo port number.
     */
    private int loginType;

    /**
     * Sent in the body, and when a reply has loginStatus 1 it is replaced by the value from the
     * reply's data object, so the bundle returns the new token.
     */
    private String encryptedRefreshToken;

    private String userId2;

    private String siteDomain2;

    private String siteIMAPServer;

    private String siteSMTPServer;

    private String sessionId2;

    private String accessToken;

    private long sessionExpireTime;

    private String regCountry;

    private String nickName;

    private String encryptedUcsRT;

    /**
     * Stays 0 when the reply omits loginStatus, so such a reply takes the session-token branch in
     * both parseResponse and getRequestBundle.
     */
    private int loginStatus;


    /**
     * ConnectionInfo parts carry the login inputs: host goes to transId, port to the login type,
     * path to the auth code, scheme to the encrypted refresh token and query to the public key.
     * With isCustomHost true, customHost is the domain that getHostUrl builds on.
     */
    public AccountLoginHttpRequest(boolean isCustomHost, String customHost, ConnectionInfo connectionInfo) {
        this.siteDomain = customHost;
        this.isCustomHost = isCustomHost;

        this.transId = connectionInfo.getHost();
        this.loginType = connectionInfo.getPort();
        this.authCode = connectionInfo.getPath();
        this.encryptedRefreshToken = connectionInfo.getScheme();
        this.publicKey = connectionInfo.getQuery();

    }

    /**
     * Same field mapping as the other constructor, but isCustomHost stays false, so the URL always
     * comes from the country domain lookup.
     */
    public AccountLoginHttpRequest(ConnectionInfo connectionInfo) {
        this.transId = connectionInfo.getHost();
        this.loginType = connectionInfo.getPort();
        this.authCode = connectionInfo.getPath();
        this.encryptedRefreshToken = connectionInfo.getScheme();
        this.publicKey = connectionInfo.getQuery();
    }

    /**
     * The object is returned even if a put fails, so the body may carry only the keys added before
     * the JSONException.
     */
    private JSONObject buildCommonRequestInfo(Context context) {
        JSONObject commonRequestInfoJson = new JSONObject();
        try {
            commonRequestInfoJson.put("sourceApp", BaseUtil.getPackageName());
            commonRequestInfoJson.put("lang", BaseUtil.getLanguage(context));
            commonRequestInfoJson.put("uuid", AppSpPreferences.getInstance().getUuid());
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred", true);
        }

        return commonRequestInfoJson;
    }

    @Override
    protected Map<String, String> buildParams(Context context) {
        return super.buildParams(context);
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        // getHostUrl is rebuilt on each call, so repeated calls do not stack query strings;
        // setHostUrl then stores the full URL.
        String realUrl = getHostUrl() + "?clientId=" + deviceId + "&version=" + apiVersion + "&cVersion=" + clientVersion;

        setHostUrl(realUrl);

        NetworkLogger.logInfo(TAG, "getGlobalHostUrl : " +realUrl, false);

        return realUrl;
    }

    @Override
    public String getHostUrl() {
        String hostUrl;

        if (isCustomHost) {
            hostUrl = "https://" + this.siteDomain + "/mail-account/v1/hwid/login";
        } else {
            // An empty country code is replaced by "CN" and written back to the field, so later
            // calls see "CN" as well.
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = "CN";
            }
            // Example: with countryCode "" this becomes the domain GrsUtil returns for "CN"
            // followed by /mail-account/v1/hwid/login.
            hostUrl = GrsUtil.getInstance().getGlobalDomainUrl(countryCode) + "/mail-account/v1/hwid/login";
        }
        return hostUrl;
    }

    @Override
    public Bundle getRequestBundle() {

        Bundle bundle = super.getRequestBundle();

        bundle.putInt("code", this.retCode2);
        bundle.putString("msg", this.resultMessage);
        bundle.putString("uid", this.userId2);
        bundle.putString("siteDomain", this.siteDomain2);
        bundle.putInt("loginStatus", this.loginStatus);

        // Status 0 adds session and server details and status 1 adds the refreshed token; any
        // other status leaves only code, msg, uid, siteDomain and loginStatus on top of the base
        // bundle.
        if (this.loginStatus == 0) {
            bundle.putString("accessToken", this.accessToken);
            bundle.putString("regCountry", this.regCountry);
            bundle.putString("nickName", this.nickName);
            bundle.putString("sessionId", this.sessionId2);
            bundle.putLong("sessionExpireTime", this.sessionExpireTime);
            bundle.putString("siteIMAPServer", this.siteIMAPServer);
            bundle.putString("siteSMTPServer", this.siteSMTPServer);
            bundle.putString("encryptedUcsRT", this.encryptedUcsRT);
        } else if (this.loginStatus == 1) {
            // Uses the key encrypedRT, the same spelling as in the request body and the reply.
            bundle.putString("encrypedRT", this.encryptedRefreshToken);
        }
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException, IOException {
        try {
            JSONObject json = new JSONObject();

            // 登录类型
            json.put("loginType", this.loginType);
            // 授权码
            json.put("authCode", this.authCode);
            // 加密后的RT
            json.put("encrypedRT", this.encryptedRefreshToken);
            // 公钥
            json.put("publicKey", this.publicKey);
            // commonRequestInfo nests sourceApp, lang and uuid, built with the inherited
            // appContext.
            json.put("commonRequestInfo", buildCommonRequestInfo(this.appContext));

            String packedString = json.toString();
            return packedString;
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during pack.", true);
        }
        // Reached only after a JSONException, so callers get an empty body rather than an
        // exception.
        return "";
    }

    @Override
    public void parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);

            // A missing code or msg throws here. retCode2 is then set to a failure code.
            this.retCode2 = json.getInt("code");
            // setRetCode runs before msg is read, so a reply that has a code but no msg briefly
            // holds its own code before the catch resets both to -1.
            setRetCode(this.retCode2);
            this.resultMessage = json.getString("msg");

            // A non-zero code skips all field parsing, so the fields keep their earlier values and
            // only a warning is logged.
            if (this.retCode2 == 0) {

                if (json.has("userId")) {
                    this.userId2 = json.getString("userId");
                }
                if (json.has("siteDomain")) {
                    this.siteDomain2 = json.getString("siteDomain");
                }

                if (json.has("siteIMAPServer")) {
                    this.siteIMAPServer = json.getString("siteIMAPServer");
                }

                if (json.has("siteSMTPServer")) {
                    this.siteSMTPServer = json.getString("siteSMTPServer");
                }

                if (json.has("loginStatus")) {
                    this.loginStatus = json.getInt("loginStatus");
                }

                // Read on every success: a reply with code 0 but no data object throws and ends
                // with code -1, even though userId, siteDomain, the servers and loginStatus above
                // are already stored.
                JSONObject data = json.getJSONObject("data");

                // Branches on the loginStatus just read, or on the value held before if the reply
                // lacked it.
                if (loginStatus == 0) {
                    if (data.has("accessToken")) {
                        this.accessToken = data.getString("accessToken");
                    }

                    if (data.has("sessionId")) {
                        this.sessionId2 = data.getString("sessionId");
                    }

                    if (data.has("nickName")) {
                        this.nickName = data.getString("nickName");
                    }

                    if (data.has("regCountry")) {
                        this.regCountry = data.getString("regCountry");
                    }

                    if (data.has("sessionExpireTime")) {
                        this.sessionExpireTime = data.getLong("sessionExpireTime");
                    }

                    if (data.has("encryptedUcsRT")) {
                        this.encryptedUcsRT = data.getString("encryptedUcsRT");
                    }
                } else if (loginStatus == 1) {
                    if (data.has("encrypedRT")){
                        this.encryptedRefreshToken = data.getString("encrypedRT");
                    }
                }

            } else {
                NetworkLogger.logWarn(TAG, "Account Login error, errCode = " + this.retCode2, true);
            }

        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during unPack.", true);
            this.retCode2 = -1;
            setRetCode(this.retCode2);
        }

        // Runs on every path, after the result code is final, including the -1 set on a parse
        // failure.
        isUIAllErrCode();
    }
}
