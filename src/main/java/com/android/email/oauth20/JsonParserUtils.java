package com.android.email.oauth20;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parser utils.
 */

public class JsonParserUtils {
    /**
     * Only static helpers, so instances are never created.
     */
    private JsonParserUtils() {
    }

    /**
     * get the value for the key if it exists.
     *
     * @param jsonObject jsonObject
     * @param key key
     * @param defaultValue defaultValue
     * @return the value, or defaultValue if it is absent
     */
    public static String getValue(JSONObject jsonObject, String key, String defaultValue) {
        // A null object or empty key returns defaultValue without touching the JSON.
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            LogUtils.warn("JsonParserUtils", "jsonObject or key is null, return!");
            return defaultValue;
        }
        String result = defaultValue;
        try {
            // The has() check keeps a missing key from throwing. If getString still throws,
            // defaultValue is returned.
            if (jsonObject.has(key)) {
                result = jsonObject.getString(key);
            }
        } catch (JSONException e) {
            LogUtils.warn("JsonParserUtils", "Failed to read userinfo JSON", e.toString());
        }
        return result;
    }

    /**
     * put the value for the key.
     *
     * @param jsonObject jsonObject
     * @param key key
     * @param value value
     */
    public static void putIfNotNull(JSONObject jsonObject, String key, String value) {
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            LogUtils.warn("JsonParserUtils", "jsonObject or key is null, return!");
            return;
        }
        try {
            // A null value reaches put unchanged, and org.json removes the key in that case.
            jsonObject.put(key, value);
        } catch (JSONException ex) {
            // This should not happen due to the contract
            LogUtils.warn(
                    "JsonParserUtils", "JSONException thrown in violation of contract", ex.toString());
        }
    }
}
