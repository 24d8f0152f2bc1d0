/*
 * Caches one PreferenceStore per preferences file name, each bound to a private SharedPreferences
 * from the application context. Typed values are written through a single editor that the
 * constructor creates and every commit reuses.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PreferenceStore {
    /**
     * Touched only inside the synchronized getInstance, which also guards its check-then-put.
     */
    private static volatile HashMap<String, PreferenceStore> instances = new HashMap<>();
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private PreferenceStore(String name) {
        this.context = AppContextHolder.getInstance().getContext();
        this.preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    /**
     * Creates the store the first time a name is requested and returns that same instance
     * afterwards.
     */
    public static synchronized PreferenceStore getInstance(String name) {
        if (instances.get(name) == null) {
            instances.put(name, new PreferenceStore(name));
        }
        return instances.get(name);
    }

    /**
     * Same type mapping as BasePreferences.putValue but with no Set support; any other type
     * commits without changing anything.
     */
    public boolean putValue(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, String.valueOf(value));
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            editor.putInt(key, BaseUtil.parseIntSafe(String.valueOf(value)));
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            double temp = ((Double) value).doubleValue();
            editor.putFloat(key, (float) temp);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        return editor.commit();
    }

    public String getString(String key, String defValue) {
        return preferences != null ? preferences.getString(key, defValue) : defValue;
    }

}
