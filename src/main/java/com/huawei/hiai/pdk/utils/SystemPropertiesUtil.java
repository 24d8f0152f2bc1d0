/*
 * Reads system properties by calling android.os.SystemProperties.get through Reflect, and derives
 * two flags from them.
 */
package com.huawei.hiai.pdk.utils;

import android.text.TextUtils;

public class SystemPropertiesUtil {
    private SystemPropertiesUtil() {
    }

    public static String getProp(String key, String defaultValue) {
        String prop = null;

        try {
            Reflect reflect = Reflect.Builder.on("android.os.SystemProperties").create();
            prop = (String)reflect.call("get", String.class, String.class).invoke(key, defaultValue);
        } catch (Exception e) {
            HiAILog.e("SystemPropertiesUtil", "getPropError");
        }

        // A failed lookup and an empty value both fall back to defaultValue, so callers get null
        // only if they pass null as the default.
        return !TextUtils.isEmpty(prop) ? prop : defaultValue;
    }

    public static boolean isDebugOn() {
        String debugOnFlag = getProp("persist.sys.huawei.debug.on", "0");
        HiAILog.i("SystemPropertiesUtil", "debugOnFlag is:" + debugOnFlag);
        return "1".equals(debugOnFlag);
    }

    public static boolean isBetaType() {
        String logUserType = getProp("ro.logsystem.usertype", "1");
        HiAILog.i("SystemPropertiesUtil", "logUserType is:" + logUserType);
        // Only the values 3 and 5 count as beta, so the default of 1 makes this false when the
        // property is unset.
        return "3".equals(logUserType) || "5".equals(logUserType);
    }
}
