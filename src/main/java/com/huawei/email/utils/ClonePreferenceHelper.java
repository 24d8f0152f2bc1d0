/*
 * Stores and reads a single has_eas_account flag in a private preferences file that is opened
 * once, from the application context, when the class loads.
 */
package com.huawei.email.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.emailcommon.utility.HwUtils;

public class ClonePreferenceHelper {
    private static final SharedPreferences PREFERENCES = HwUtils.getAppContext()
            .getSharedPreferences("clone_preferences", Context.MODE_PRIVATE);

    private ClonePreferenceHelper() {
        // Throws if instantiated, even reflectively, so the class never has instances.
        throw new UnsupportedOperationException();
    }

    public static boolean getHasEasAccount(final boolean defaultValue) {
        return PREFERENCES.getBoolean("has_eas_account", defaultValue);
    }

    public static void setHasEasAccount(final boolean hasEasAccount) {
        // apply updates the in-memory value at once and writes to disk asynchronously.
        PREFERENCES.edit().putBoolean("has_eas_account", hasEasAccount).apply();
    }
}
