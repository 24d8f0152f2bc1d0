/*
 * Chooses dialog theme ids and a theme name by comparing theme colour resources. isDarkTheme and
 * isHonorTheme test whether the resolved hwid_check_theme_color equals its dark or honor variant.
 * getDialogThemeId maps dark to 4 and anything else to 5. getThemeId uses that on non-Huawei ROMs
 * and otherwise looks up an Emui style by name, and getThemeName returns "dark", "blue" or
 * "huawei".
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.content.res.Resources;

import com.huawei.petalmail.R;

public class ThemeUtils {
    /**
     * Read through isOverseaUniversal, it picks between the dark and the plain Emui style in
     * getThemeId.
     */
    private static boolean overseaUniversalFlag = false;
    public static int getDialogThemeId(Context context) {
        if (isDarkTheme(context)) {
            NetworkLogger.logInfo("ThemeUtils", "getDialogThemeId, non huawei rom , isDarkTheme", true);
            return 4;
        }
        NetworkLogger.logInfo("ThemeUtils", "getDialogThemeId, non huawei rom , is not DarkTheme", true);
        return 5;
    }

    public static int getThemeId(Context context) {
        if (!PropertyUtils.isHuaweiRom()) {
            return getDialogThemeId(context);
        }
        // Resources.getIdentifier returns 0 when the named style does not exist.
        return isOverseaUniversal() ? context.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dark", null, null) : context.getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
    }

    public static String getThemeName(Context context) {
        if (isDarkTheme(context)) {
            return "dark";
        }
        // The dark check runs first, so a colour matching both variants yields "dark".
        return isHonorTheme(context) ? "blue" : "huawei";
    }

    public static boolean isDarkTheme(Context context) {
        boolean res = false;
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return false;
        }
        // Only the equality of the two resolved colour ints decides the result; a null context or
        // Resources yields false before any lookup.
        if (resources.getColor(R.color.hwid_check_theme_color)
                == resources.getColor(R.color.hwid_check_theme_dark_color)) {
            res = true;
        }
        return res;
    }

    public static boolean isHonorTheme(Context context) {
        boolean res = false;
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return false;
        }
        if (resources.getColor(R.color.hwid_check_theme_color)
                == resources.getColor(R.color.hwid_check_theme_honor_color)) {
            res = true;
        }
        return res;
    }

    public static boolean isOverseaUniversal() {
        NetworkLogger.logInfo("ThemeUtils", "overSeaUniversalFlag is " + overseaUniversalFlag, true);
        return overseaUniversalFlag;
    }
}
