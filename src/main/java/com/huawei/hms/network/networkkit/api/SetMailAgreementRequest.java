/*
 * Builds and reads a request that signs agreement entries for the user. The host is GrsUtil's
 * terms domain plus a fixed path. buildRequestBody forms a URL-encoded form body from the token, a
 * fixed service name and a signInfo JSON chosen by agreementType. parseResponse turns the JSON
 * reply into retCode4 and retDesc, which getRequestBundle reports, so the bundle holds a result
 * only after parseResponse has run.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SetMailAgreementRequest extends AccountBaseRequest {
    private String retDesc;
    private int agreementType;
    /**
     * Set by parseResponse: 0 on success, the server's errorCode, 4099 when the reply has an error
     * field, or -1 when errorCode is absent or the body is not JSON.
     */
    private int retCode4;

    public SetMailAgreementRequest(int reserved, int agreementType, String userAccessToken, String countryCode) {
        this.agreementType = agreementType;
        this.userAccessToken = userAccessToken;
        this.countryCode = countryCode;
        isIgnoreToken();
    }

    /**
     * Each pass appends key=value and then '&', and the final '&' is cut off. For example {a=1,
     * b=2} gives a=1&b=2 in HashMap order, and an empty map gives the empty string. Values are
     * used as passed, so callers encode them first.
     */
    private String buildQueryString(Map<String, String> params) {
        String query = "";

        String key;
        for(Iterator iterator = params.keySet().iterator(); iterator.hasNext(); query = query + "&") {
            key = (String)iterator.next();
            query = query + key + "=" + params.get(key);
        }

        if (query.length() > 1) {
            query = query.substring(0, query.length() - 1);
        }

        return query;
    }

    /**
     * Builds {"signInfo": [...]} with one agreed entry per selected type, each carrying the
     * country code and the locale tag of appContext. agreementType 0 or 4 selects both entries, 1
     * selects only 430, 2 selects only 10195, and any other value leaves the array empty.
     */
    private String getUiErrCodes() throws JSONException {
        String language = BaseUtil.getLocaleTag(appContext);
        JSONObject jsonObjectReq = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject jobj430 = new JSONObject();
        jobj430.put("agrType", 430);
        jobj430.put("country", countryCode);
        jobj430.put("language", language);
        jobj430.put("isAgree", true);
        jobj430.put("branchId", 0);
        JSONObject jobj10195 = new JSONObject();
        jobj10195.put("agrType", 10195);
        jobj10195.put("country", countryCode);
        jobj10195.put("language", language);
        jobj10195.put("isAgree", true);
        jobj10195.put("branchId", 0);
        switch (agreementType){
            case 0:
                array.put(jobj430);
                array.put(jobj10195);
                break;
            case 1:
                array.put(jobj430);
                break;
            case 2:
                array.put(jobj10195);
                break;
            case 4:
                array.put(jobj430);
                array.put(jobj10195);
                break;
            default:
                break;
        }
        jsonObjectReq.put("signInfo", array);
        NetworkLogger.logInfo("SetMailAgreementRequest", "getRequestJsonObject jsonstr : " + jsonObjectReq.toString(), false);
        return jsonObjectReq.toString();
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        // Also stores the URL with setHostUrl; getHostUrl builds the same string without storing
        // it.
        String url = GrsUtil.getInstance().getTermsDomainUrl(countryCode) + "/agreementservice/user";
        setHostUrl(url);
        NetworkLogger.logInfo("SetMailAgreementRequest", "getGlobalHostUrl : " + url, false);
        return url;
    }

    @Override
    public String getHostUrl() {
        return GrsUtil.getInstance().getTermsDomainUrl(countryCode) + "/agreementservice/user";
    }

    @Override
    public Bundle getRequestBundle() {
        // retResult is always empty here, while retCode and retDesc hold whatever parseResponse
        // last set.
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("retCode", this.retCode4);
        bundle.putString("retDesc", this.retDesc);
        bundle.putString("retResult", "");
        NetworkLogger.logInfo("SetMailAgreementRequest", "unPack : " + this.retCode4 + ", " + this.retDesc, false);
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException, IOException {
        String packedString = "";
        try {
            Map<String, String> params = new HashMap<String, String>();
            String accessToken = this.userAccessToken;
            // Backslashes are stripped from the token before URL encoding, so a\b is sent as ab.
            if (!TextUtils.isEmpty(this.userAccessToken) && this.userAccessToken.contains("\\")) {
                accessToken = this.userAccessToken.replace("\\", "");
            }

            accessToken = URLEncoder.encode(accessToken, "UTF-8");
            params.put("access_token", accessToken);
            params.put("nsp_svc", "as.user.sign");
            String secFlowPara = getUiErrCodes();
            // The JSON is URL-encoded on its own so that its quotes and braces survive inside the
            // form body.
            params.put("request", URLEncoder.encode(secFlowPara, "UTF-8"));
            packedString = buildQueryString(params);
            NetworkLogger.logInfo("SetMailAgreementRequest", "pack packedString length : " + packedString.length(), false);
        } catch (JSONException e) {
            NetworkLogger.logError("SetMailAgreementRequest", "JSONException occurred during pack.", true);
        }
        return packedString;
    }

    @Override
    public void parseResponse(String response) throws XmlPullParserException, IOException {
        try {
            JSONObject object = new JSONObject(response);
            // An error field takes precedence over errorCode: its text becomes retDesc and the
            // code is fixed at 4099. The early return skips the trailing log, but the finally
            // block still runs.
            if (object.has("error")) {
                retDesc = object.getString("error");
                retCode4 = 4099;
                return;
            } else {
                retCode4 = object.optInt("errorCode", -1);
                if (retCode4 == 0) {
                    retDesc = "success";
                } else {
                    // optString yields the empty string when errorMessage is absent.
                    retDesc = object.optString("errorMessage");
                }
                NetworkLogger.logInfo("SetMailAgreementRequest","unPack : " + retCode4 + ", " + retDesc, false);
            }
        } catch (JSONException e) {
            // retDesc keeps its earlier value when the body cannot be parsed.
            retCode4 = -1;
            NetworkLogger.logInfo("SetMailAgreementRequest","set mail agreement unPack failure：" + e.getClass().getSimpleName(), false);
        } finally {
            // Runs on every path, so the base request's result code always matches retCode4.
            setRetCode(retCode4);
        }
        NetworkLogger.logInfo("SetMailAgreementRequest","transId = " + transId + ", retCode =" + retCode4 + ", mResultCode =" + retCode + ", mResponseCode =" + responseCode, true);
    }
}
