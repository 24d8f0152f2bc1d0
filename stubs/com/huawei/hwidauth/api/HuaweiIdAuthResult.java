// Stands in for the vendor's ID sign-in SDK: the sign-in result that the sign-in screen returns as
// JSON {"statusCode": int, "statusMessage": string, "huaweiId": {"ticket", "code"}}.
package com.huawei.hwidauth.api;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiIdAuthResult implements Result {
    private Status status = new Status(-1, "empty result");
    private AuthHuaweiId huaweiId;

    public HuaweiIdAuthResult fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        status = new Status(obj.optInt("statusCode", -1), obj.optString("statusMessage", ""));
        JSONObject id = obj.optJSONObject("huaweiId");
        huaweiId = id == null ? null : AuthHuaweiId.fromJson(id);
        return this;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public AuthHuaweiId getHuaweiId() {
        return huaweiId;
    }

    public Exception getException() {
        return new ApiStatusResult(status.getStatusCode(), status.getStatusMessage());
    }
}
