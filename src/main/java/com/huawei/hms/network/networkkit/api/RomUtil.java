/*
 * Reads locale and region details from the device configuration, the default Locale and Android
 * system properties. getProductRegion tries three sources in turn and returns the first one that
 * yields a value: two system properties read reflectively through android.os.SystemProperties,
 * then the default locale's country. isHuawei reports whether getEmuiVersion, read through
 * ReflectUtil, returns a non-empty ro.build.version.emui value.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.secure.android.common.util.SafeString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * ROM信息工具类
 */
public class RomUtil {
    
    public static String getRegion(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // The country is lowercased with the default locale, so GB becomes gb.
        String regionStr = configuration.locale.getCountry().toLowerCase(Locale.getDefault());
        NetworkLogger.logInfo("RomUtil", "regionStr:" + regionStr, true);
        return regionStr;
    }

    public static String getScript(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Below API 21, this returns null rather than an empty script.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return configuration.locale.getScript();
        }
        return null;
    }
    /**
     * 获取区域信息
     *
     * @return 区域信息
     */
    public static String getProductRegion() {
        String region = "";

        // 1、ro.product.locale.region
        region = getSystemProperty("ro.product.locale.region", "");
        NetworkLogger.logInfo("RomUtil", "get product.locale.region: " + region, true);
        // A non-empty region property is returned as is, without the lowercasing that getRegion
        // applies.
        if (!TextUtils.isEmpty(region)) {
            return region;
        }

        // 2、ro.product.locale
        region = getSystemProperty("ro.product.locale", "");
        NetworkLogger.logInfo("RomUtil", "get product.locale: " + region, true);
        if (!TextUtils.isEmpty(region)) {
            // en_GB, zh-CN 返回_或者-后边的信息
            int idx = region.lastIndexOf("_");
            if (idx != -1) {
                return SafeString.substring(region, idx + 1);
            }

            idx = region.lastIndexOf("-");
            if (idx != -1) {
                return SafeString.substring(region, idx + 1);
            }
        }

        // 3、locale.default.country
        region = getDefaultCountry();
        NetworkLogger.logInfo("RomUtil", "get locale.default.country: " + region, true);
        if (!TextUtils.isEmpty(region)) {
            return region;
        }

        return "";
    }



    /**
     * 是否是华为手机
     *
     * @return 判断是否是华为手机
     */
    public static boolean isHuawei() {
        // Any exception inside getEmuiVersion yields an empty string, so a failure reads as false.
        boolean isHuawei = !TextUtils.isEmpty(getEmuiVersion());
        NetworkLogger.logInfo("RomUtil", "isHuawei " + isHuawei, true);
        return isHuawei;
    }

    /**
     * 获取默认国家码
     *
     * @return 默认国家码
     */
    private static String getDefaultCountry() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        }

        // This can be empty when the default locale has no country, and getProductRegion then
        // returns an empty string.
        return locale.getCountry();
    }

    /**
     * 获取EMUI版本信息
     *
     * @return 返回EMUI版本信息
     */
    public static String getEmuiVersion() {
        String emuiVersion = "";
        try {
            Object object = ReflectUtil.invokeStatic("android.os.SystemProperties", "get",
                new Class[] {String.class, String.class},
                new Object[] {"ro.build.version.emui", ""});
            // A null result keeps the empty default, and any exception also ends in the empty
            // string, so this never returns null.
            if (object != null) {
                emuiVersion = (String) object;
            }
        } catch (final Exception exception) {
            NetworkLogger.logWarn("RomUtil", exception.getClass().getSimpleName(), true);
        }
        return emuiVersion;
    }

    /**
     * 获取指定系统属性值
     *
     * @param key          对应系统属性的key名
     * @param defaultValue 默认值
     * @return 指定属性值
     */
    private static String getSystemProperty(String key, String defaultValue) {
        // 反射方式调用系统SystemProperties.get()
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class, String.class);
            // get is static, so the receiver passed to invoke is ignored.
            Object value =  method.invoke(spClz, key, defaultValue);
            // A non-String result falls back to defaultValue, just as any caught exception does.
            if (value instanceof String) {
                return (String) value;
            }
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | ClassCastException | ClassNotFoundException e) {
            NetworkLogger.logError("RomUtil", "getSystemProperties " + e.getClass().getSimpleName(), true);
        }
        return defaultValue;
    }
}
