/*
 * Builds and reads small JSON records pairing a store type with a key type. Parse or build errors
 * from org.json become UcsException 4101.
 */
package com.huawei.wisesecurity.ucs.kms.util;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheJsonUtil {
    public static String buildCacheJson(String storeType, int keyType) throws UcsException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("storeType", storeType);
            jsonObject.put("keyType", keyType);
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new UcsException(4101L, "Build cache json error.");
        }
    }

    public static String getJsonValue(String values, String key) throws UcsException {
        try {
            JSONObject jsonObject = new JSONObject(values);
            // optString returns an empty string when the key is absent, so a missing field does
            // not throw; only unparsable input reaches the catch.
            return jsonObject.optString(key);
        } catch (JSONException e) {
            throw new UcsException(4101L, "Get value error. " + e.getMessage());
        }
    }
}
