package com.huawei.emailcommon.utility;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.util.regex.PatternSyntaxException;

public class SecureStringUtils {
    private static final String TAG = "SecureStringUtils";

    private SecureStringUtils() {

    }

    /**
     * <p>Replaces each substring of this string that matches the given regular expression with the
     * given replacement.</p>
     *
     * @param sourceString the source string prepare to replace.
     * @param regular the regular expression to which this string is to be matched.
     * @param destination the string to be substituted for each match
     * @return the replaced string if success else sourceString
     */
    public static String replaceAll(String sourceString, String regular, String destination) {
        // An empty or null source is returned as is, so null in gives null out.
        if (TextUtils.isEmpty(sourceString)) {
            LogUtils.warn(TAG, "replaceAll --> sourceString is empty");
            return sourceString;
        }
        // A null pattern or replacement would make String.replaceAll throw, so the source is
        // returned unchanged instead.
        if (regular == null || destination == null) {
            LogUtils.warn(TAG, "replaceAll --> regex == null or replacement == null");
            return sourceString;
        }
        // A bad pattern, a trailing '$' or backslash, or a reference to a group that does not
        // exist in destination all end here, and every failure returns sourceString unchanged.
        try {
            return sourceString.replaceAll(regular, destination);
        } catch (PatternSyntaxException e) {
            LogUtils.warn(TAG, "replaceAll->happen PatternSyntaxException");
            return sourceString;
        } catch (IllegalArgumentException e) {
            LogUtils.warn(TAG, "replaceAll->happen IllegalArgumentException");
            return sourceString;
        } catch (IllegalStateException e) {
            LogUtils.warn(TAG, "replaceAll->happen IllegalStateException");
            return sourceString;
        } catch (Exception e) {
            LogUtils.warn(TAG, "replaceAll->happen Exception");
            return sourceString;
        }
    }
}
