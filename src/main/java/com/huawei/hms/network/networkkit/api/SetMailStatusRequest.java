/*
 * Sends a user status update to the mail service. getHostUrl adds a fixed path to the base host.
 * getHostUrlWithParams appends client id, API version and client version as query parameters and
 * stores the result. buildRequestBody sends the status together with the base request's common
 * info as JSON.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetMailStatusRequest extends MailServiceBaseRequest {
    private String userStatus;

    public SetMailStatusRequest(String userStatus, String userAccessToken, String countryCode, String siteDomain) {
        NetworkLogger.logInfo("SetMailStatusRequest", "enter SetMailStatusRequest", true);
        this.userStatus = userStatus;
        this.userAccessToken = userAccessToken;
        this.countryCode = countryCode;
        this.siteDomain = siteDomain;
        isIgnoreToken();
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        NetworkLogger.logInfo("SetMailStatusRequest", "enter getGlobalHostUrl", true);
        String url = this.getHostUrl();
        // The three values are appended without encoding, taken from fields the base request
        // supplies.
        url = url + "?clientId=" + this.deviceId + "&version=" + this.apiVersion + "&cVersion=" + this.clientVersion;
        this.setHostUrl(url);
        return url;
    }

    @Override
    public String getHostUrl() {
        String url = super.getHostUrl() + "/mail-service/v1/open/updateUserStatus";
        NetworkLogger.logInfo("SetMailStatusRequest", "getHostUrl:" + url, true);
        return url;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException, IOException {
        NetworkLogger.logInfo("SetMailStatusRequest", "enter pack", true);
        String packedString = "";

        try {
            JSONObject object = new JSONObject();
            object.put("userStatus", this.userStatus);
            // commonRequestInfo holds whatever the base request's getUiErrCodes returns.
            object.put("commonRequestInfo", getUiErrCodes());
            packedString = object.toString();
            NetworkLogger.logInfo("SetMailStatusRequest", "pack packedString ==" + packedString, false);
        } catch (JSONException e) {
            NetworkLogger.logError("SetMailStatusRequest", "JSONException occurred during pack.", true);
        }

        return packedString;
    }
}
