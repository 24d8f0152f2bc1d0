// Stands in for the vendor's security SDK (UCS common) string helper.
package com.huawei.wisesecurity.ucs.common.utils;

import android.util.Base64;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isLetterDigitHyphens(String value) {
        return value != null && value.matches("[A-Za-z0-9-]+");
    }

    public static String base64EncodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
