/*
 * Keeps one stored flag saying whether a form needs refreshing, in its own SharedPreferences file.
 * Callers get the lazily created shared instance through get, set the flag from a numeric string
 * tag and read it back. Writes go through one cached Editor.
 */
package com.huawei.mail.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.emailcommon.utility.HwUtils;

public class FaFormPreferences {
    @SuppressLint("StaticFieldLeak")
    private static FaFormPreferences sInstance;
    private final SharedPreferences mSharedPreferences;
    private final SharedPreferences.Editor mEditor;

    private FaFormPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PreferenceKeys.PREFERENCES_NAME, 0);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context given on
     * the first call is the one kept; contexts passed later are ignored.
     */
    public static synchronized FaFormPreferences get(Context context) {
        if (sInstance == null) {
            sInstance = new FaFormPreferences(context);
        }
        return sInstance;
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so
     * isNeedRefresh sees the new value straight away.
     */
    private void setNeedRefresh(boolean refresh) {
        mEditor.putBoolean(PreferenceKeys.NEED_REFRESH, refresh).apply();
    }

    public boolean isNeedRefresh() {
        return mSharedPreferences.getBoolean(PreferenceKeys.NEED_REFRESH, false);
    }

    public void setFaFormNeedRefresh(String tags) {
        // An empty or null tag leaves the stored flag as it was, rather than clearing it.
        if (TextUtils.isEmpty(tags)) {
            return;
        }
        // Only a tag parsing to 1 stores true. For example, "1" gives true, while "0" or "2" give
        // false.
        setNeedRefresh(HwUtils.parseInt(tags, 0) == 1);
    }

    private static final class PreferenceKeys {
        private static final String PREFERENCES_NAME = "FaFormPreferences";

        private static final String NEED_REFRESH = "needRefresh";
    }
}
