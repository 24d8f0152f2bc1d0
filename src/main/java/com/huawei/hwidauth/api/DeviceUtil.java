/*
 * Builds a JSON string that lists a device's identifiers for sign-in. getDeviceInfo adds one entry
 * to a deviceInfo array for each non-empty identifier, tags it with a fixed deviceType code, and
 * returns null when all four are empty.
 */
package com.huawei.hwidauth.api;

import android.text.TextUtils;

import com.huawei.hwidauth.utils.AuthLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceUtil
 *
 */
public class DeviceUtil {
    /**
     * getDeviceInfo
     *
     * @param deviceId deviceId
     * @param imei imei
     * @param meid meid
     * @param seriarnu seriarnu
     * @return string
     */
    public static String getDeviceInfo(String deviceId, String imei, String meid, String seriarnu) {
        // When all four inputs are null or empty there is nothing to describe, so the caller gets
        // null instead of an object holding an empty array.
        if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(imei) && TextUtils.isEmpty(meid) && TextUtils
                .isEmpty(seriarnu)) {
            return null;
        }

        // construct JsonObject
        JSONObject obj = new JSONObject();
        // Array order follows argument order. For example, deviceId "A" and meid "M" give
        // [{deviceType "0", deviceID "A"}, {deviceType "8", deviceID "M"}]; imei and seriarnu are
        // skipped.
        JSONArray infoArr = new JSONArray();
        try {
            if (!TextUtils.isEmpty(deviceId)) {
                JSONObject oneDevInfo = new JSONObject();
                oneDevInfo.put("deviceType", "0");
                oneDevInfo.put("deviceID", deviceId);
                infoArr.put(oneDevInfo);
            }

            if (!TextUtils.isEmpty(imei)) {
                JSONObject oneDevInfo = new JSONObject();
                oneDevInfo.put("deviceType", "6");
                oneDevInfo.put("deviceID", imei);
                infoArr.put(oneDevInfo);
            }

            if (!TextUtils.isEmpty(meid)) {
                JSONObject oneDevInfo = new JSONObject();
                oneDevInfo.put("deviceType", "8");
                oneDevInfo.put("deviceID", meid);
                infoArr.put(oneDevInfo);
            }

            if (!TextUtils.isEmpty(seriarnu)) {
                JSONObject oneDevInfo = new JSONObject();
                oneDevInfo.put("deviceType", "9");
                oneDevInfo.put("deviceID", seriarnu);
                infoArr.put(oneDevInfo);
            }

            obj.put("deviceInfo", infoArr);
        } catch (JSONException e) {
            // After a JSON error the method still returns obj's current text, which is "{}" if the
            // error came before deviceInfo was added.
            AuthLogger.e("DeviceUtil", "getDeviceInfo JSONException", true);
        }

        return obj.toString();
    }

}
