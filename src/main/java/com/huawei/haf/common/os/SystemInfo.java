/*
 * Detects at class load whether the device runs EMUI or Harmony, reading versions from system
 * properties and from reflection on vendor classes. Each result is kept in a static final field
 * that the public getters return. These fields are set in source order, and each later one reads
 * earlier ones: EMUI detection needs the BuildEx lookup, Harmony detection needs the EMUI API
 * level, and the Harmony version needs the Harmony flag. The static block then logs a one-line
 * summary built by fillSystemInfo.
 */
package com.huawei.haf.common.os;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.haf.common.log.LogUtil;
import com.huawei.haf.common.log.ReleaseLogUtil;
import com.huawei.haf.common.utils.CommonUtils;
import com.huawei.haf.common.utils.ReflectionUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 辅助获取系统信息。目前有版本号，是否鸿蒙系统等。
 */
public class SystemInfo {
    private static final String LOG_TAG = "HAF_SystemInfo";

    /**
     * class EMUI_BUILD_EX，不存在时为 null。
     */
    private static final Class EMUI_BUILD_EX = getEmuiBuildEx();

    /**
     * 是否是 EMUI 系统。
     */
    private static final boolean IS_EMUI_SYSTEM = isEmuiSystemImpl();

    // hw_emui_api_level
    private static final int EMUI_VERSION_CODE_EX = getEmuiVersionCodeExImpl();

    // emui version. e.g. 3.1
    private static final String EMUI_VERSION = getEmuiVersionImpl();

    private static final boolean IS_HARMONY_SYSTEM = isHarmonySystemImpl();

    private static final String HARMONY_VERSION = getHarmonyVersionImpl();

    static {
        // Runs after every static field above is set, because the static block follows them in the
        // source; placed earlier, it would log default values.
        initSystemInfo();

        // 读取折叠屏显示尺寸属性，结果未被使用
        boolean isFoldable = !"".equals(SystemProperties.get("ro.config.hw_fold_disp", ""));
        if (!isFoldable && "".equals(SystemProperties.get("persist.sys.fold.disp.size", ""))) {
            isFoldable = false;
        }
    }

    /**
     * Uninstantiated, use public method by static way.
     */
    protected SystemInfo() {

    }

    private static void initSystemInfo() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("initSystemInfo:");
        fillSystemInfo(builder);
        ReleaseLogUtil.i(LOG_TAG, builder.toString());
    }

    /**
     * Appends key=value pairs separated by commas with no trailing separator. The EMUI and Harmony
     * parts appear only when detected, so a device with both flags lists sysVer twice.
     */
    public static void fillSystemInfo(StringBuilder builder) {
        builder.append("isEmui=")
                .append(isEmuiSystem());
        if (isEmuiSystem()) {
            builder.append(", sysVerCode=")
                    .append(getEmuiVersionCodeEx())
                    .append(", sysVer=")
                    .append(getEmuiVersion());
        }
        if (isHarmonySystem()) {
            builder.append(", sysVerName=")
                    .append("harmony")
                    .append(", sysVer=")
                    .append(getHarmonyVersion());
        }
        builder.append(", manufacturer=")
                .append(Build.MANUFACTURER)
                .append(", brand=")
                .append(Build.BRAND)
                .append(", locale=")
                .append(Locale.getDefault().toString())
                .append(", sdkVer=")
                .append(Build.VERSION.SDK_INT);
    }

    private static boolean isEmuiBuildEx() {
        return EMUI_BUILD_EX != null;
    }

    /**
     * return true if current is emui system
     *
     * @return true or false
     */
    public static boolean isEmuiSystem() {
        return IS_EMUI_SYSTEM;
    }

    /**
     * get emui version code, if not emui system, return 0
     */
    public static int getEmuiVersionCodeEx() {
        return EMUI_VERSION_CODE_EX;
    }

    public static String getEmuiVersion() {
        return EMUI_VERSION;
    }

    public static boolean isHarmonySystem() {
        return IS_HARMONY_SYSTEM;
    }

    public static String getHarmonyVersion() {
        return HARMONY_VERSION;
    }

    /**
     * if is running in new honor phone, then return true,
     * or return false.<br>
     * 如果运行在 荣耀 手机上则返回 true，否则返回 false
     *
     * @return true if is running in honor phone, else return false
     */
    public static boolean isNewHonor() {
        return "HONOR".equals(Build.MANUFACTURER);
    }

    private static boolean isEmuiSystemImpl() {
        // honor is not emui system
        if (isNewHonor()) {
            return false;
        }
        //noinspection SimplifiableIfStatement
        if (!isEmuiBuildEx()) {
            return false;
        }
        String real = SystemProperties.get("ro.build.version.emui");
        // Requires the property to contain EmotionUI; a blank value or any other text gives false.
        return !TextUtils.isEmpty(real) && real.contains("EmotionUI");
    }

    private static String getEmuiVersionImpl() {
        if (!isEmuiBuildEx()) {
            return "";
        }
        String realVerion = SystemProperties.get("ro.build.version.emui");
        if (TextUtils.isEmpty(realVerion)) {
            return "";
        }

        String emuiVersion = "";
        try {
            // Matches EmotionUI, then a space or underscore, then a digit followed by digits and
            // dots. For EmotionUI_10.1.0, group 1 is 10.1.0; if nothing matches, the result stays
            // empty.
            String matchStr = "EmotionUI[ _]([0-9][0-9.]*)";  // 格式匹配 EmotionUI_X.y(.z)
            Pattern p = Pattern.compile(matchStr);
            Matcher m = p.matcher(realVerion);
            if (m.find()) {
                emuiVersion = m.group(1);
            }
        } catch (PatternSyntaxException e) {
            LogUtil.e(LOG_TAG, "getEmuiVersionImpl ex=", LogUtil.toString(e));
        }
        return emuiVersion;
    }

    private static String getHarmonyVersionImpl() {
        String harmonyVersion = "";
        // Reads IS_HARMONY_SYSTEM, which must be declared above HARMONY_VERSION; in the other
        // order this would see false and return empty.
        if (!isHarmonySystem()) {
            return harmonyVersion;
        }
        // The property value is returned as is, with no pattern or emptiness check, unlike the
        // EMUI version.
        return SystemProperties.get("hw_sc.build.platform.version");
    }

    private static int getEmuiVersionCodeExImpl() {
        if (isNewHonor()) {
            return 0;
        }
        //noinspection SimplifiableIfStatement
        if (!isEmuiBuildEx()) {
            return 0;
        }
        // 0 is passed as the fallback, matching the value returned for HONOR devices or a missing
        // BuildEx.
        return CommonUtils.getInteger(SystemProperties.get("ro.build.hw_emui_api_level"), 0);
    }

    private static Class getEmuiBuildEx() {
        Class buildEx = null;
        try {
            // Only ClassNotFoundException is caught here, and in that case the method returns
            // null.
            buildEx = ReflectionUtils.findClass("com.huawei.android.os.BuildEx");
        } catch (ClassNotFoundException e) {
            LogUtil.e(LOG_TAG, "getEmuiBuildEx ex=", LogUtil.toString(e));
        }
        return buildEx;
    }

    private static boolean isHarmonySystemImpl() {
        if (isNewHonor()) {
            LogUtil.w(LOG_TAG, "isHarmonySystemImpl in new honor phone");
            return false;
        }
        // Reads EMUI_VERSION_CODE_EX, which is set earlier. Any level below 25, including the 0
        // used for non-EMUI devices, rules out Harmony before any reflection happens.
        if (getEmuiVersionCodeEx() < 25) {
            LogUtil.w(LOG_TAG, "isHarmonySystemImpl version code is not more than 25");
            return false;
        }
        String buildOs = "";
        try {
            Class buildEx = ReflectionUtils.findClass("com.huawei.system.BuildEx");
            // If getOsBrand fails or returns a non-String, buildOs stays empty and the result is
            // false.
            Object osBrand = ReflectionUtils.invokeStaticMethod(buildEx, "getOsBrand");
            if (osBrand instanceof String) {
                buildOs = (String) osBrand;
            }
        } catch (ClassNotFoundException e) {
            LogUtil.e(LOG_TAG, "isHarmonySystemImpl ex=", LogUtil.toString(e));
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "isHarmonySystemImpl ex=", LogUtil.toString(e));
        }
        // The comparison is exact and case-sensitive, so only the lowercase brand string counts.
        return "harmony".equals(buildOs);
    }
}
