package com.huawei.hms.network.networkkit.api;

/**
 * Emptiness checks: a null or empty string, a null or empty array, a null object.
 */
public class z0 {
    public static boolean a(String str) {
        return StringUtil.isEmpty(str);
    }

    public static boolean a(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean a(Object object) {
        return object == null;
    }
}
