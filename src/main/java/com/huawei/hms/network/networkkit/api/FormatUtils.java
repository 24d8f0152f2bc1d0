/*
 * Parses a whole number from text and falls back to a default the caller gives.
 */
package com.huawei.hms.network.networkkit.api;

public class FormatUtils {
    /**
     * Returns defValue for empty or non-numeric input.
     */
    public static long parseLongOrDefault(String value, long defValue) {
        if (StringUtil.isEmpty(value)) {
            return defValue;
        }
        try {
            // Whitespace is trimmed first, so " 42 " gives 42.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
