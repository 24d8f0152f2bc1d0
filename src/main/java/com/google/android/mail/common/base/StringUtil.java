package com.google.android.mail.common.base;

/** String helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    /** Whether s is null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
