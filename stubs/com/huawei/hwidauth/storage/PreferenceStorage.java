// Stands in for the vendor's ID sign-in SDK: its key-value store, on SharedPreferences.
package com.huawei.hwidauth.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStorage {
    private static PreferenceStorage instance;

    private final SharedPreferences prefs;

    private PreferenceStorage(Context context) {
        Context app = context.getApplicationContext();
        prefs = (app == null ? context : app).getSharedPreferences("hwidauth", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStorage getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStorage(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
