// Stands in for the device vendor's TextModeUtils: colour resources as "#rrggbb" strings.
package com.huawei.darkmode;

import android.content.Context;

public class TextModeUtils {
    public static String changeColorToHexString(Context context, int colorResId) {
        int color = context.getColor(colorResId);
        return "#" + appendZeroIfNeeded(Integer.toHexString((color >> 16) & 0xFF))
                + appendZeroIfNeeded(Integer.toHexString((color >> 8) & 0xFF))
                + appendZeroIfNeeded(Integer.toHexString(color & 0xFF));
    }

    /** Pads a one-digit hex byte to two digits. */
    public static String appendZeroIfNeeded(String hex) {
        return hex.length() == 1 ? "0" + hex : hex;
    }
}
