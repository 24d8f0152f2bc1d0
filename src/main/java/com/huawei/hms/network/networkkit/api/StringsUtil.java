/*
 * Static string helpers: a full-match regex check, UTF-8 encoding that returns an empty array on
 * empty input or error, email validation, and trimming to the last 20 characters.
 */
package com.huawei.hms.network.networkkit.api;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class StringsUtil {
    private static boolean matches2(String string, String str) {
        // An empty or null string or pattern gives false, and the pattern is compiled again on
        // each call.
        if (TextUtils.isEmpty(string) || TextUtils.isEmpty(str)
                || !Pattern.compile(str).matcher(string).matches()) {
            return false;
        }
        return true;
    }

    public static byte[] getUTF8Bytes(String data) {
        if (TextUtils.isEmpty(data)) {
            NetworkLogger.logError("StringsUtil", "getUTF8Bytes, str is empty", true);
            return new byte[0];
        } else {
            try {
                return data.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                NetworkLogger.logError("StringsUtil", "getUTF8Bytes error", true);
                return new byte[0];
            }
        }
    }

    public static boolean isValidEmail(String str) {
        // Addresses ending with this domain are rejected before the regex runs.
        if (str != null && str.endsWith("@inner.up.example")) {
            return false;
        }
        return matches2(str, "^\\s*([A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*@([^\\.]+\\.)+\\w+)\\s*$");
    }

    public static String tail(String str) {
        int length = 20;
        // A null, empty or short string of 20 characters or fewer is returned unchanged; a
        // 25-character string keeps its characters 5 to 24.
        if (!(TextUtils.isEmpty(str) || str.length() <= 20)) {
            length = str.length();
            str = str.substring(length - 20);
        }
        return str;
    }
}
