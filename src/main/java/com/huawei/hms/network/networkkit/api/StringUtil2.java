package com.huawei.hms.network.networkkit.api;

/**
 * Null and emptiness checks.
 */
public class StringUtil2 {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNull(Object object) {
        return object == null;
    }
}
