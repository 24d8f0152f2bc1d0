// Stands in for the vendor's secure-coding SDK: a Bundle reader that answers a default instead of
// throwing on a null or malformed bundle.
package com.huawei.secure.android.common.intent;

import android.os.Bundle;
import android.util.Log;

public class SafeBundle {
    private static final String TAG = "SafeBundle";

    private final Bundle bundle;

    public SafeBundle(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        try {
            return bundle.getString(key, defaultValue);
        } catch (RuntimeException e) {
            Log.e(TAG, "getString exception: " + e.getMessage());
            return defaultValue;
        }
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return bundle.getInt(key, defaultValue);
        } catch (RuntimeException e) {
            Log.e(TAG, "getInt exception: " + e.getMessage());
            return defaultValue;
        }
    }

    public long getLong(String key) {
        try {
            return bundle.getLong(key, 0L);
        } catch (RuntimeException e) {
            Log.e(TAG, "getLong exception: " + e.getMessage());
            return 0L;
        }
    }
}
