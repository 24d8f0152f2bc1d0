/*
 * Device checks. isHuaweiRom is true when BaseUtil returns a non-empty EMUI version string.
 * isPhoneStillInLockMode asks UserManager whether the current user is still locked, on Android N
 * and later.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;

public class PropertyUtils {
    public static boolean isHuaweiRom() {
        NetworkLogger.logInfo("PropertyUtils", "enter isHuaweiROM", true);
        String emuiValue = BaseUtil.getEmuiVersion();
        return !TextUtils.isEmpty(emuiValue);
    }

    public static boolean isPhoneStillInLockMode(Context context) {
        boolean isStillInLockMode = false;
        // Below Android N no check is made and false is returned; a null context or a missing
        // UserManager also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (context != null && context.getSystemService(UserManager.class) != null &&
                    !context.getSystemService(UserManager.class).isUserUnlocked()) {
                isStillInLockMode = true;
                NetworkLogger.logError("PropertyUtils", "isPhoneStillInLockMode true", true);
            } else {
                NetworkLogger.logError("PropertyUtils", "isPhoneStillInLockMode false", true);
            }
        }
        NetworkLogger.logError("PropertyUtils", "Build.VERSION.SDK_INT : " +
                Build.VERSION.SDK_INT + " isPhoneStillInLockMode " + isStillInLockMode, false);
        return isStillInLockMode;
    }
}
