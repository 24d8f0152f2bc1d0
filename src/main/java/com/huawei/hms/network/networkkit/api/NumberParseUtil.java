/*
 * Parses a decimal long, returning 0 for empty input and for text that Long.parseLong rejects,
 * such as "12a" or a value beyond the long range.
 */
package com.huawei.hms.network.networkkit.api;

public class NumberParseUtil {
    public static long parseLongSafe(String value) {
        if (StringUtil.isEmpty(value)) {
            return 0L;
        }
        long retValue = 0L;
        try {
            retValue = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // unparsable input keeps 0
        }
        return retValue;
    }
}
