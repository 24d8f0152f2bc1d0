/*
 * Reads Huawei build details. The EMUI version string and EMUI API level come from fields of a
 * platform BuildEx class loaded by reflection, with system properties and a version-to-level
 * mapping as fallbacks. A positive level marks the device as Huawei, and that flag gates the
 * reflective UDID lookup, while the serial comes from the standard Build API. The static values
 * are computed once during class initialization.
 */
package com.huawei.appgallery.base.os;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.appgallery.base.os.impl.EmuiVersionToSdkInt;
import com.huawei.appgallery.base.reflect.ReflectionHelper;

public class HwBuildEx {
    /**
     * Declared before the static block, so it is already set when that block triggers VERSION's
     * initialization, whose last fallback reads it.
     */
    public static final String EMUI_VERSION = getEmuiVersion();
    public static final boolean IS_HUAWEI_DEVICE;

    static {
        boolean isHuawei = false;
        if (VERSION.EMUI_SDK_INT > 0) {
            isHuawei = true;
        }
        IS_HUAWEI_DEVICE = isHuawei;
    }

    /**
     * Tries the BuildEx field first; a reflection failure or an empty result falls through to the
     * ro.build.version.emui property, and toNonNull keeps the result non-null.
     */
    private static String getEmuiVersion() {
        String emuiVersion = "";
        try {
            emuiVersion = (String) ReflectionHelper.getFieldValue(ReflectionHelper.loadField(ReflectionHelper.loadClass("com.huawei.android.os.BuildEx"), "EMUI_VERSION"), null);
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(emuiVersion)) {
            emuiVersion = HwSystemProperties.get("ro.build.version.emui", "");
        }
        return toNonNull(emuiVersion);
    }

    /**
     * The failure results differ for callers: "" on non-Huawei devices or after an unexpected
     * exception, null when BuildEx or its getUDID method is missing. HwDeviceIdEx.getUniqueId
     * tries the IMEI only on null.
     */
    public static String getUDID() {
        if (!IS_HUAWEI_DEVICE) {
            return "";
        }
        try {
            return (String) ReflectionHelper.invokeMethod(ReflectionHelper.loadMethod(ReflectionHelper.loadClass("com.huawei.android.os.BuildEx"), "getUDID"), null);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            return null;
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String getSerial() {
        String serial;
        // From API 26 the serial comes from Build.getSerial, which throws SecurityException
        // without the needed permission; that case yields "".
        if (Build.VERSION.SDK_INT >= 26) {
            serial = "";
            try {
                serial = Build.getSerial();
            } catch (SecurityException ignored) {
            }
        } else {
            serial = Build.SERIAL;
        }
        return toNonNull(serial);
    }

    private static String toNonNull(String value) {
        return value == null ? "" : value;
    }

    public static class VERSION {
        public static final int EMUI_SDK_INT = getEmuiSdkInt();

        /**
         * Three sources are tried in order, each only while the level is still not positive: the
         * BuildEx$VERSION field (a null value fails the Integer unboxing and is caught), the
         * ro.build.hw_emui_api_level property, then a mapping from EMUI_VERSION.
         */
        private static int getEmuiSdkInt() {
            int sdkInt = 0;
            try {
                sdkInt = (Integer) ReflectionHelper.getFieldValue(ReflectionHelper.loadField(ReflectionHelper.loadClass("com.huawei.android.os.BuildEx$VERSION"), "EMUI_SDK_INT"), null);
            } catch (Exception ignored) {
            }
            if (sdkInt <= 0) {
                sdkInt = HwSystemProperties.getInt("ro.build.hw_emui_api_level", 0);
            }
            if (sdkInt <= 0) {
                return EmuiVersionToSdkInt.getEmuiSdkIntByEmuiVersion(HwBuildEx.EMUI_VERSION);
            }
            return sdkInt;
        }
    }

    /**
     * EMUI_3_0_5 and EMUI_3_1 share 8, and both EMUI_5_1 build constants share 13, so a comparison
     * on the level can't tell those builds apart.
     */
    public static class VERSION_CODES {
        public static final int CUR_DEVELOPMENT = 10000;
        public static final int EMUI_10_0 = 21;
        public static final int EMUI_1_0 = 1;
        public static final int EMUI_1_5 = 2;
        public static final int EMUI_1_6 = 3;
        public static final int EMUI_2_0_JB = 4;
        public static final int EMUI_2_0_KK = 5;
        public static final int EMUI_2_3 = 6;
        public static final int EMUI_3_0 = 7;
        public static final int EMUI_3_0_5 = 8;
        public static final int EMUI_3_1 = 8;
        public static final int EMUI_4_0 = 9;
        public static final int EMUI_4_1 = 10;
        public static final int EMUI_5_0 = 11;
        public static final int EMUI_5_1 = 12;
        public static final int EMUI_5_1_b10x = 13;
        public static final int EMUI_5_1_b200 = 13;
        public static final int EMUI_6_0 = 14;
        public static final int EMUI_8_0_1 = 15;
        public static final int EMUI_8_2 = 16;
        public static final int EMUI_9_0 = 17;
        public static final int EMUI_9_0_1 = 18;
        public static final int EMUI_9_1 = 19;
        public static final int EMUI_9_1_1 = 20;
        public static final int UNKNOWN_EMUI = 0;
    }
}
