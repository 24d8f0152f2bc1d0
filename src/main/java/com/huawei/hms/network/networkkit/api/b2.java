package com.huawei.hms.network.networkkit.api;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the client configuration, which carries the account picker rule (GetClientCfgRequest).
 */
public class b2 extends GetClientCfgRequest {
    public b2(String countryCode, String transId) {
        // Version 0: the whole configuration comes back, so the rule is always in the answer.
        super(countryCode, 0L, transId);
    }

    /** The configuration carries the picker rule: kept as the picker type that sign-in reads. */
    @Override
    public void parseResponse(String response) {
        super.parseResponse(response);
        try {
            JSONObject data = new JSONObject(response).optJSONObject("data");
            if (data != null) {
                AppSpPreferences.getInstance().setPickerType(data.optString("pickerType"));
            }
        } catch (JSONException e) {
            NetworkLogger.logError("b2", "picker rule not readable", true);
        }
    }

    /**
     * The result bundle of the request.
     */
    public Bundle j() {
        return getRequestBundle();
    }
}
