/*
 * Stores gateway error records as strings keyed by gateway host in the preference file "cag_conf".
 * Each call opens a new PLSharedPreferences handle. set and remove write through edit().apply().
 */
package com.huawei.hms.framework.network.restclient.cag;

import android.content.Context;

import com.huawei.hms.framework.common.PLSharedPreferences;

/**
 * use to save the cag error info
 *
 */
public class SharePreferenceUtil {
    private static final String SHAREPREFERENCE_NAME = "cag_conf";

    static void set(Context context, String key, String value) {
        new PLSharedPreferences(context, SHAREPREFERENCE_NAME)
                .edit()
                .putString(key, value)
                .apply();
    }

    public static String get(Context context, String key) {
        // Returns an empty string when no record exists for the key.
        return new PLSharedPreferences(context, SHAREPREFERENCE_NAME).getString(key, "");
    }

    static void remove(Context context, String key) {
        new PLSharedPreferences(context, SHAREPREFERENCE_NAME)
                .edit()
                .remove(key)
                .apply();
    }
}
