/*
 * Applies a vibration pattern from global settings to a notification builder when the
 * vibration-type system property is "true". The lookup has two steps: the global setting
 * vibrate_app_email names another global setting, and that setting's value is the pattern text.
 * getLongArray parses the pattern into longs for setVibrate. Any missing or unparsable step
 * returns false and leaves the builder untouched.
 */
package com.android.mail.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.huawei.emailcommon.utility.HwUtility;

public class HwCustNotificationUtility {
    /**
     * Read once at class load, so a later property change has no effect in a running process.
     */
    private static final boolean IS_VIBRATION_TYPE_ENABLED = "true".equals(
            HwUtility.operateSystemPropertiesString(
                    "ro.config.hw_vibration_type",
                    "false",
                    "get"));
    private static final String KEY_VIBRATE_APP_EMAIL = "vibrate_app_email";

    private HwCustNotificationUtility() {
    }

    public static boolean setNotificationVibrate(Context context,
            NotificationCompat.Builder builder) {
        if (!IS_VIBRATION_TYPE_ENABLED || context == null || builder == null) {
            return false;
        }
        String vibrateKey = Settings.Global.getString(context.getContentResolver(),
                KEY_VIBRATE_APP_EMAIL);
        if (TextUtils.isEmpty(vibrateKey)) {
            return false;
        }
        String vibrateString = Settings.Global.getString(context.getContentResolver(), vibrateKey);
        if (TextUtils.isEmpty(vibrateString)) {
            return false;
        }

        long[] vibratorCfg = getLongArray(vibrateString);
        if (vibratorCfg == null) {
            return false;
        }

        builder.setVibrate(vibratorCfg);
        return true;
    }

    private static long[] getLongArray(String source) {
        // Strips all brackets and splits on commas, so "[0,100,200]" gives {0,100,200}. Any part
        // that Long.parseLong rejects makes the whole result null; this includes one with a space,
        // such as " 100", or "[]", which leaves a single empty part.
        final String[] resultsString = source.replaceAll("\\[", "").replaceAll("\\]", "")
                .split(",");
        long[] results = new long[resultsString.length];
        for (int i = 0; i < resultsString.length; i++) {
            try {
                results[i] = Long.parseLong(resultsString[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return results;
    }
}
