package com.huawei.hwidauth.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class is about Account Information.
 *
 */
public class AuthHuaweiId {
    private String ticket;

    private String code;

    /**
     * Get Account information
     *
     * @param obj Account data instance serialized in JSON format.
     * @return AuthHuaweiId Base class is about Account Information.
     * @throws JSONException JSON exception invalid
     */
    public static AuthHuaweiId fromJson(JSONObject obj) throws JSONException {
        AuthHuaweiId authHuaweiId = new AuthHuaweiId();
        authHuaweiId.parseFields(obj);
        return authHuaweiId;
    }

    /**
     * Get the authorization code
     *
     * @return Authorization code
     */
    public String getCode() {
        return code;
    }

    /**
     * Protected so subclasses can read more fields from the same JSON.
     */
    protected void parseFields(JSONObject obj) throws JSONException {
        // A missing "ticket" or "code" leaves the field null rather than "".
        ticket = obj.optString("ticket", null);
        code = obj.optString("code", null);
        obj.optString("risks", null);
        obj.optString("state", null);

        TextUtils.isEmpty(ticket);
    }

}
