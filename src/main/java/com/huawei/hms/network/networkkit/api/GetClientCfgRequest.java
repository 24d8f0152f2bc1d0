/*
 * Builds the request that fetches client configuration from the mail service and applies the
 * reply. getHostUrl picks the endpoint, and getHostUrlWithParams adds the client id, API version
 * and client version as query parameters. buildRequestBody sends the country, dataVer and UI error
 * codes. parseResponse writes the returned key/value pairs and data version into ClientCfgSp. The
 * code and message it parses are later read out through getRequestBundle.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side Configuration Request Parameter Packaging and Response Resolution.
 */

public class GetClientCfgRequest extends MailServiceBaseRequest {
    /**
     * The configuration data version passed in by the caller, sent unchanged as dataVer in the
     * request body.
     */
    private long dataVersion;

    /**
     * initialization GetClientCfgRequest.
     *
     * @param countryCode country code.
     * @param dataVersion version for get client configuration's data.
     * @param transactionId transactionId.
     */
    public GetClientCfgRequest(String countryCode, long dataVersion, String transactionId) {
        super();
        this.dataVersion = dataVersion;
        this.transId = transactionId;
        this.countryCode = countryCode;
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        String params = "?clientId=" + deviceId + "&version=" + apiVersion + "&cVersion=" + clientVersion;
        String url = getHostUrl() + params;
        // The full URL, query parameters included, is stored back as this request's host URL
        // before it is returned.
        setHostUrl(url);
        NetworkLogger.logInfo("GetClientCfgRequest", "the request url: " + url + ", transId=" + transId, false);
        return url;
    }

    @Override
    public String getHostUrl() {
        String url = super.getHostUrl();
        if (!TextUtils.isEmpty(url)) {
            url += "/mail-service/v1/open/getClientConfiguration";
        } else {
            // With no base host URL, the domain comes from GrsUtil for the request's country, and
            // an empty or null country code falls back to "CN"; the same fixed path is appended in
            // both branches.
            String countryCode = this.countryCode;
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = "CN";
            }
            url = GrsUtil.getInstance().getAccountDomainUrl(countryCode) + "/mail-service/v1/open/getClientConfiguration";
        }

        NetworkLogger.logInfo("GetClientCfgRequest", "getHostUrl:" + url, true);
        return url;
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        // Adds the parsed code, message and authToken to the base bundle; after a successful
        // parse, retCode here is 0.
        bundle.putInt("retCode", retCode2);
        bundle.putString("retDesc", resultMessage);
        bundle.putString("retResult", authToken);
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException {
        String body = "";
        try {
            JSONObject jsonObject = new JSONObject();
            // The country key is left out when the code is empty, but dataVer is always sent, so
            // an empty country with version 0 sends only dataVer 0 and commonRequestInfo.
            if (!StringUtil.isEmpty(countryCode)) {
                jsonObject.put("country", countryCode);
            }
            jsonObject.put("dataVer", dataVersion);
            jsonObject.put("commonRequestInfo", getUiErrCodes());
            body = jsonObject.toString();
            NetworkLogger.logInfo("GetClientCfgRequest", "request body is:" + body, false);
        } catch (JSONException e) {
            NetworkLogger.logError("GetClientCfgRequest", "JSONException occurred during pack.", true);
        }

        // Returns "" when building the JSON fails.
        return body;
    }

    @Override
    public void parseResponse(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            // getInt throws when retCode is missing or not numeric; the catch below logs it, and
            // the later fields stay unchanged.
            retCode2 = jsonObject.getInt("retCode");
            if (jsonObject.has("msg")) {
                resultMessage = jsonObject.getString("msg");
            }
            // Any code other than 20000000 is stored as is and passed to handleResultCode. The
            // early return also skips isUIAllErrCode, which otherwise runs after success and after
            // a JSON failure.
            if (retCode2 != 20000000) {
                handleResultCode(retCode2, jsonObject);
                NetworkLogger.logInfo("GetClientCfgRequest", "upPack code response error, errCode=" + retCode2, true);
                return;
            }

            // A successful code is set to 0 before it is stored, so callers see 0 and not
            // 20000000.
            retCode2 = 0;
            setRetCode(retCode2);
            handleResponse(jsonObject);
        } catch (JSONException e) {
            NetworkLogger.logError("GetClientCfgRequest", "JSONException occurred during unPack.", true);
        }

        isUIAllErrCode();
    }

    private void handleResultCode(int retCode, JSONObject jsonObject) throws JSONException {
        setRetCode(retCode);
        // the server reports that the local configuration is already the newest
        if (retCode == 20000071) {
            // For this code, only a reply that carries dataVer updates the stored version and the
            // last-success time; every other error code only records the code.
            if (jsonObject.has("dataVer")) {
                long dataVersion = jsonObject.getLong("dataVer");
                ClientCfgSp.getInstance().setDataVer(dataVersion);
                ClientCfgSp.getInstance().setLastSuccessTs(System.currentTimeMillis());
                NetworkLogger.logInfo("GetClientCfgRequest", "handleResultCode Local client configuration is newest "
                    + dataVersion, true);
            }
        }
    }

    private void handleResponse(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("data")) {
            JSONObject dataObject = jsonObject.getJSONObject("data");
            // Each key under "data" is stored through putLowerCase, with its value read as a
            // string; markSynced runs only when "data" is present.
            Iterator<String> dataIterator = dataObject.keys();
            while (dataIterator.hasNext()) {
                String key = dataIterator.next();
                NetworkLogger.logInfo("GetClientCfgRequest", "Local client configuration key is " + key, true);
                String value = dataObject.getString(key);
                ClientCfgSp.getInstance().putLowerCase(key, value);
            }
            ClientCfgSp.getInstance().markSynced();
        }
        // dataVer is applied whether or not "data" is present, so a reply with only dataVer still
        // updates the version and the last-success time.
        if (jsonObject.has("dataVer")) {
            long dataVersion = jsonObject.getLong("dataVer");
            ClientCfgSp.getInstance().setDataVer(dataVersion);
            ClientCfgSp.getInstance().setLastSuccessTs(System.currentTimeMillis());
            NetworkLogger.logInfo("GetClientCfgRequest", "handleResponse Local client configuration is newest "
                + dataVersion, true);
        }
    }
}
