/*
 * Wraps a SharedPreferences that subclasses supply in typed getters and setters. While preferences
 * is null, writes store nothing and reads return the caller's default. Every setter goes through
 * putValue, which picks the editor method by runtime type and commits synchronously. The
 * encrypted-string pair passes values through PanshiEncryptUtil on the way in and on the way out.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.SharedPreferences;

import java.util.Set;

public class BasePreferences {
    /**
     * Nothing in this class assigns it, so until a subclass does, every call falls back to
     * defaults or false.
     */
    protected SharedPreferences preferences;
    
    /**
     * Short and Byte are widened to int by parsing their text. Double is narrowed to float, so it
     * must be read back as a float. A value of any other type, null included, leaves the editor
     * untouched, and commit still runs.
     */
    private boolean putValue(String key, Object value) {
        if (preferences == null) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit();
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
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
        // commit blocks until the write finishes and reports success; the protected setters throw
        // this result away.
        return editor.commit();
    }
    
    protected void putLong(String key, long value) {
        putValue(key, value);
    }
    
    protected void putString(String key, String value) {
        putValue(key, value);
    }
    
    protected void putEncryptedString(String key, String value) {
        putValue(key, PanshiEncryptUtil.encrypt(value));
    }
    
    protected void putInt(String key, int value) {
        putValue(key, value);
    }
    
    protected void putStringSet(String key, Set<String> value) {
        // A null set returns before any commit, so the stored set for the key stays unchanged.
        if (value == null) {
            return;
        }
        putValue(key, value);
    }
    
    protected String getDecryptedString(String key, String defValue) {
        String value = getString(key, defValue);
        // An absent or empty stored value returns defValue without decrypting, so defValue itself
        // never goes through decrypt.
        if (StringUtil.isEmpty(value)) {
            return defValue;
        }
        return PanshiEncryptUtil.decrypt(value);
    }
    
    protected boolean remove(String key) {
        if (preferences == null) {
            return false;
        }
        return preferences.edit().remove(key).commit();
    }
    
    protected boolean clear() {
        if (preferences == null) {
            return false;
        }
        return preferences.edit().clear().commit();
    }
    
    protected void putBoolean(String key, boolean value) {
        putValue(key, value);
    }
    
    protected String getString(String key, String defValue) {
        return preferences != null ? preferences.getString(key, defValue) : defValue;
    }
    
    protected long getLong(String key, long defValue) {
        return preferences != null ? preferences.getLong(key, defValue) : defValue;
    }
    
    protected int getInt(String key, int defValue) {
        return preferences != null ? preferences.getInt(key, defValue) : defValue;
    }
    
    protected Set<String> getStringSet(String key, Set<String> defValue) {
        return preferences != null ? preferences.getStringSet(key, defValue) : defValue;
    }
}
