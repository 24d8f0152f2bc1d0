/*
 * Null-tolerant emptiness checks for strings, collections and arrays.
 */
package com.huawei.hms.network.networkkit.api;

import java.util.Collection;

/**
 * Null and emptiness checks.
 */
public class StringUtil {
    public static boolean isEmpty(String str) {
        // Only zero length counts, so a string of spaces is not empty.
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        // A non-null array of length zero also counts as empty.
        return array == null || array.length == 0;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }
}
