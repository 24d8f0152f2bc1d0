// Stands in for the vendor's secure-coding SDK: String operations that answer "" instead of throwing.
package com.huawei.secure.android.common.util;

public final class SafeString {
    private SafeString() {
    }

    public static String substring(String str, int beginIndex) {
        if (str == null || beginIndex < 0 || beginIndex > str.length()) {
            return "";
        }
        return str.substring(beginIndex);
    }
}
