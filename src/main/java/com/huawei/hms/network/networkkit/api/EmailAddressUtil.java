/*
 * Validates the local part of a mail address, before the fixed domain suffix is added, and returns
 * 0 or a negative code. The checks run in order and the first failure decides the code: empty,
 * length outside 6 to 30, a first character that is not a letter, a last character that is neither
 * letter nor digit, a doubled "_" or ".", and finally the full address (local part plus suffix)
 * checked by StringsUtil.isValidEmail.
 */
package com.huawei.hms.network.networkkit.api;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAddressUtil {
    public static final int ADDR_LEN_MIN = 6;
    public static final int ADDR_LEN_MAX = 30;
    public static final int INVALID_ATR = -1;
    public static final int INVALID_FIRST_CHAR = -2;
    public static final int INVALID_LAST_CHAR = -3;
    public static final int INVALID_ADJACENT_SEPARATOR = -4;
    public static final int INVALID_FORMAT = -5;
    private static final String E_MAIL_DOMAIN_SUFFIX = "@petalmail.com";
    private static final String TAG = "PetalMailUtil";

    /**
     * Examples: "ab" gives -1, "1abcdef" gives -2, "abcdef_" gives -3, "ab..cdef" gives -4, and
     * "abcdef" passes to the format check.
     */
    public static int validateEmailAddress(String mailAddress) {
        if (TextUtils.isEmpty(mailAddress)) {
            NetworkLogger.logInfo(TAG, "the email address is empty", true);
            return INVALID_ATR;
        }
        // The length counts only the local part, without the suffix.
        if (mailAddress.length() < ADDR_LEN_MIN || mailAddress.length() > ADDR_LEN_MAX) {
            NetworkLogger.logInfo(TAG, "the email address length is not in 6~30.", true);
            return INVALID_ATR;
        }
        if (!Character.isLetter(mailAddress.charAt(0))) {
            return INVALID_FIRST_CHAR;
        }
        if (!Character.isLetterOrDigit(mailAddress.charAt(mailAddress.length() - 1))) {
            return INVALID_LAST_CHAR;
        }
        if (hasRepeatedSeparator(mailAddress)) {
            return INVALID_ADJACENT_SEPARATOR;
        }
        if (!StringsUtil.isValidEmail(mailAddress + getEmailDomainSuffix())) {
            NetworkLogger.logInfo(TAG, "the email address length is invalid.", true);
            return INVALID_FORMAT;
        }
        return 0;
    }

    /**
     * The back-reference patterns match two or more of the same separator in a row, such as "a__b"
     * or "a..b". A mixed pair such as "a._b" does not match. Both patterns are compiled again on
     * every call.
     */
    private static boolean hasRepeatedSeparator(String emailAddress) {
        String regexUnderScore = "(\\_)\\1+";
        Pattern patternUnderScore = Pattern.compile(regexUnderScore);
        String regexDot = "(\\.)\\1+";
        Pattern patternDot = Pattern.compile(regexDot);
        Matcher matcherUnderscore = patternUnderScore.matcher(emailAddress);
        Matcher matcherDot = patternDot.matcher(emailAddress);
        return matcherUnderscore.find() || matcherDot.find();
    }

    public static String getEmailDomainSuffix() {
        return E_MAIL_DOMAIN_SUFFIX;
    }
}
