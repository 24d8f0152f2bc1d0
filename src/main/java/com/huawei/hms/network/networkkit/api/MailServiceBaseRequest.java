/*
 * Shared base for mail-account requests built on AccountBaseRequest. buildParams creates the
 * header map with a transId, generated if absent, and a Bearer Authorization header. parseResponse
 * reads retCode, msg and data from the JSON reply and maps the success code 20000000 to 0.
 * getRequestBundle returns those three values, and getUiErrCodes supplies the common info object
 * that subclasses embed in their bodies. buildRequestBody throws AbstractMethodError, so
 * subclasses that send a body override it.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class MailServiceBaseRequest extends AccountBaseRequest {
    private static final String TAG = "MailServiceBaseRequest";

    protected String buildRequestBody() throws IOException {
        throw new AbstractMethodError();
    }

    @Override
    protected Map<String, String> buildParams(Context context) {
        // Each call starts a fresh map and takes nothing from the superclass.
        Map<String, String> params = new HashMap();
        if (TextUtils.isEmpty(this.transId)) {
            this.transId = BaseUtil.randomUuid();
        }
        if (!TextUtils.isEmpty(this.transId)) {
            NetworkLogger.logInfo(TAG, "pack transId=" + this.transId, true);
            params.put("transId", this.transId);
        }
        if (!TextUtils.isEmpty(this.userAccessToken)) {
            if (!this.userAccessToken.startsWith("Bearer ")) {
                // The prefixed token is written back to the field, so repeated calls do not prefix
                // it twice; "abc" becomes "Bearer abc".
                this.userAccessToken = "Bearer " + this.userAccessToken;
            }
            params.put("Authorization", this.userAccessToken);
        }
        NetworkLogger.logInfo(TAG, "transId=" + this.transId, false);
        return params;
    }

    @Override
    public void parseResponse(String response) throws XmlPullParserException, IOException {
        NetworkLogger.logInfo(TAG, "unPack=" + response + ", transId = " + this.transId + ", this=" + this, false);
        try {
            JSONObject jsonObject = new JSONObject(response);
            this.retCode2 = jsonObject.getInt("retCode");
            // msg is optional; when it is absent, resultMessage keeps its previous value.
            if (jsonObject.has("msg")) {
                this.resultMessage = jsonObject.getString("msg");
            }
            // Any non-success code returns early, so authToken is not read and the final summary
            // log is skipped.
            if (this.retCode2 != 20000000) {
                setRetCode(this.retCode2);
                NetworkLogger.logWarn(TAG, "upPack code response error, errCode=" + this.retCode2, true);
                return;
            }
            this.retCode2 = 0;
            setRetCode(0);
            if (jsonObject.has("data")) {
                // authToken is set only from a successful reply that contains data.
                this.authToken = jsonObject.getString("data");
            }
            NetworkLogger.logInfo(TAG, "valiant unPack retCode:" + this.retCode2 + ", retDesc:" + this.resultMessage, false);
            NetworkLogger.logInfo(TAG, "upPack result=" + this.authToken, false);
        } catch (JSONException e) {
            NetworkLogger.logError(TAG, "JSONException occurred during unPack.", true);
        }
        NetworkLogger.logInfo(TAG, "transId = " + this.transId + ", retCode =" + this.retCode2 + ", mResultCode =" + this.retCode + ", mResponseCode =" + this.responseCode, true);
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("retCode", this.retCode2);
        bundle.putString("retDesc", this.resultMessage);
        // retResult carries authToken, which holds a value only after a successful reply that
        // contained data.
        bundle.putString("retResult", this.authToken);
        NetworkLogger.logInfo(TAG, "valiant retCode:" + this.retCode2 + ", retDesc:" + this.resultMessage + ", retResult:" + this.authToken, false);
        return bundle;
    }

    public JSONObject getUiErrCodes() {
        JSONObject uiErrCodes = new JSONObject();
        try {
            uiErrCodes.put("sourceApp", BaseUtil.getPackageName());
            uiErrCodes.put("lang", BaseUtil.getRequestId(this.appContext));
            uiErrCodes.put("uuid", AppSpPreferences.getInstance().getUuid());
        } catch (JSONException e) {
            // A failed put is only logged, and the partly filled object is still returned.
            NetworkLogger.logError(TAG, "JSONException occurred", true);
        }
        return uiErrCodes;
    }
}
