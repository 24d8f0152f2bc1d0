/*
 * Builds and interprets the mailbox-status query: buildRequestBody sends the requested item with
 * common request info, the URL is the base host plus a fixed path and a client/version query
 * string, and parseResponse reads the JSON reply. A reply code of 20000000 is turned into 0 and
 * its "data" string is parsed into a MailStatus; any other code is stored as the error and parsing
 * stops there. getRequestBundle then returns code, message and that MailStatus, so the status is
 * only present after a successful parse.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;

import com.huawei.panshi.network.usecase.MailStatus;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * request for query mail status
 */
public class QueryMailStatusRequest extends MailServiceBaseRequest {

    /**
     * The account type is kept in countryCode and the account name in siteDomain before
     * isIgnoreToken is called.
     */
    public QueryMailStatusRequest(String queryItem, final String accessToken, final String accountType, String accountName) {
        this.queryItem = queryItem;
        this.userAccessToken = accessToken;
        this.countryCode = accountType;
        this.siteDomain = accountName;

        isIgnoreToken();
    }

    /**
     * Returns null for empty input; otherwise a MailStatus filled only from the top-level sections
     * present, with absent sections leaving those fields at their MailStatus defaults, and on any
     * parse failure the partly filled object is still returned.
     */
    private MailStatus parseMailStatus(String packedString) {
        NetworkLogger.logInfo(TAG, "transResult to MailState ", true);
        if (StringUtil.isEmpty(packedString)) {
            return null;
        }
        MailStatus mailStatus = null;
        try {
            mailStatus = new MailStatus();
            String domain = "";
            String queryTime = "";
            String agreementVersion = "";
            String updateTime = "";

            JSONObject jsonObject = new JSONObject(packedString);
            // The nested sendForbidstatus value is stored through setDomain and sendForbidTime
            // through setAgreementVersion.
            if (jsonObject.has("sendForbidStatus")) {
                String sendForbidstatusKey = "sendForbidstatus";
                String sendForbidTimeKey = "sendForbidTime";
                JSONObject sendForbidStatusObject = jsonObject.getJSONObject("sendForbidStatus");
                domain = sendForbidStatusObject.optString(sendForbidstatusKey);
                agreementVersion = sendForbidStatusObject.optString(sendForbidTimeKey);
                NetworkLogger.logInfo(TAG, "frozenStatus: " + domain, true);
                NetworkLogger.logInfo(TAG, "frozenTime: " + agreementVersion, false);
                mailStatus.setDomain(domain);
                mailStatus.setAgreementVersion(agreementVersion);
            }
            if (jsonObject.has("storageUse")) {
                String storageUseKey = "storageUse";
                String storageMaxKey = "storageMax";
                // getJSONObject throws if the section is not an object, which ends parsing in the
                // JSONException catch.
                JSONObject storageUseObject = jsonObject.getJSONObject("storageUse");
                queryTime = storageUseObject.optString(storageUseKey);
                updateTime = storageUseObject.optString(storageMaxKey);
                // storageMax becomes the update time and storageUse the query time, both converted
                // from strings with parseLongSafe.
                long updateTimeLong = NumberParseUtil.parseLongSafe(updateTime);
                long queryTimeLong = NumberParseUtil.parseLongSafe(queryTime);
                mailStatus.setQueryTime(queryTimeLong);
                mailStatus.setUpdateTime(updateTimeLong);
                NetworkLogger.logInfo(TAG, "storageUse: " + queryTime, true);
                NetworkLogger.logInfo(TAG, "storageMax: " + updateTime, true);
            }
            if (jsonObject.has("blockStatus")) {
                String blockStatusKey = "blockStatus";
                // The blockStatus section holds a field of the same name whose string becomes the
                // status.
                String status = jsonObject.getJSONObject("blockStatus").optString(blockStatusKey);

                mailStatus.setStatus(status);

                NetworkLogger.logInfo(TAG, "blockStatus: " + status, true);
            }
            if (jsonObject.has("experienceImproveStatus")) {
                String experienceImproveStatusKey = "experienceImproveStatus";
                String showSwitchKey = "showSwitch";
                // The section is looked up twice; its own-named field is stored through
                // setAccountName and showSwitch through setRemark.
                String experienceStatusString = jsonObject.getJSONObject("experienceImproveStatus")
                        .optString(experienceImproveStatusKey);
                String experienceViewStatusString = jsonObject.getJSONObject("experienceImproveStatus")
                        .optString(showSwitchKey);

                mailStatus.setAccountName(experienceStatusString);
                mailStatus.setRemark(experienceViewStatusString);

                NetworkLogger.logInfo(TAG, "experienceStatus: " + experienceStatusString, true);
                NetworkLogger.logInfo(TAG, "experienceViewStatus: " + experienceViewStatusString, true);

            }
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "checkMailStatus fail: Json parse error! ", true);
        } catch (Exception e) {
            // Other failures are logged with their message and also fall through to return the
            // partial status.
            NetworkLogger.logError(TAG, "checkMailStatus fail: exception error! " + e.getMessage(), true);
        }

        return mailStatus;
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        // deviceId, apiVersion and clientVersion come from the base request, giving for example
        // ".../mail-service/v1/open/queryMailboxStatus?clientId=D&version=V&cVersion=C".
        String query = "clientId=" + deviceId + "&" + "version=" + apiVersion + "&" + "cVersion=" + clientVersion;
        String globalHostUrl = getHostUrl() + "?" + query;
        NetworkLogger.logInfo(TAG, "getGlobalHostUrl globalHostUrl = " + globalHostUrl, false);
        // The full URL is also written back through setHostUrl.
        setHostUrl(globalHostUrl);
        return globalHostUrl;
    }

    @Override
    public String getHostUrl() {
        // Appends the fixed query path to the base host; getHostUrlWithParams builds on this
        // result.
        String queryRequestUrl = super.getHostUrl() + "/mail-service/v1/open/queryMailboxStatus";
        NetworkLogger.logInfo(TAG, "getHostUrl:" + queryRequestUrl, true);
        return queryRequestUrl;
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        // retResult is null unless parseResponse parsed a data field.
        bundle.putInt("retCode", retCode2);
        bundle.putString("retDesc", resultMessage);
        bundle.putParcelable("retResult", mailStatus);

        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException, IOException {
        JSONObject requestObj = new JSONObject();
        TreeMap<String, String> ue3Map = new TreeMap<String, String>();
        String packedString = "";
        try {
            requestObj.put("queryItem", queryItem);
            // commonRequestInfo carries whatever getUiErrCodes returns from the base request.
            requestObj.put("commonRequestInfo", getUiErrCodes());
            packedString = requestObj.toString();
            NetworkLogger.logInfo(TAG, "pack packedString ==" + packedString, false);
            return packedString;
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "pack" + " JSONException " + e.getMessage(), true);
        }
        // On a JSON failure the body is the empty string.
        return packedString;
    }

    @Override
    public void parseResponse(String response) throws XmlPullParserException, IOException {
        String packedString = response;
        NetworkLogger.logInfo(TAG, "unPack=" + packedString + ", transId = " + transId + ", this=" + this, false);
        try {
            JSONObject jsonObject = new JSONObject(packedString);
            // getInt throws when retCode is missing, skipping the rest and leaving message and
            // status as they were.
            retCode2 = jsonObject.getInt("retCode");
            if (jsonObject.has("msg")) {
                resultMessage = jsonObject.getString("msg");
            }

            // Only 20000000 counts as success: it is stored as retCode 0, while e.g. 40000001 is
            // stored unchanged and no data is parsed.
            if (retCode2 != 20000000) {
                setRetCode(retCode2);
                NetworkLogger.logWarn(TAG, "upPack code response error, errCode=" + retCode2, true);
                return;
            } else {
                retCode2 = 0;
                setRetCode(retCode2);
            }
            if (jsonObject.has("data")) {
                // The data value is read as a string, kept in authToken, then parsed again as
                // JSON.
                authToken = jsonObject.getString("data");
                mailStatus = parseMailStatus(authToken);
            }
            NetworkLogger.logInfo(TAG, "valiant unPack retCode:" + retCode2 + ", retDesc:" + resultMessage, false);
            NetworkLogger.logInfo(TAG, "upPack result=" + authToken, false);
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during unPack.", true);
        }
        // Logged whether or not parsing succeeded, alongside the base request's result and
        // response codes.
        NetworkLogger.logInfo(TAG, "transId = " + transId + ", retCode =" + retCode2
                + ", mResultCode =" + retCode + ", mResponseCode =" + responseCode, true);
    }

    private static final String TAG = "QueryMailStatusRequest";
    private String queryItem;
    /**
     * Set only by parseResponse after a success code with data; read by getRequestBundle.
     */
    private MailStatus mailStatus;
}
