package com.huawei.hms.network.networkkit.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the client configuration, which carries the account picker rule (GetClientCfgRequest).
 */
public class QueryPickerRuleRequest extends GetClientCfgRequest {
    public QueryPickerRuleRequest(String countryCode, String transId) {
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
            NetworkLogger.logError("QueryPickerRuleRequest", "picker rule not readable", true);
        }
    }
}
