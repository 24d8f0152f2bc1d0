package com.huawei.emailcommon.encrypt;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

public class PasswordUtil {
    /**
     * Plaintext to password identification
     *
     * @param plainText plainText
     * @param context context
     * @return password identification
     */
    public static String plainText2FlagPswd(final String plainText, final Context context) {
        return plainText2FlagPswd(plainText, context, true, true, true);
    }

    /**
     * Plaintext to password identification, the password must encrypted with the same parameters with the plaintext
     *
     * @param plainText plainText
     * @param context context
     * @param flagOne flagOne
     * @param flagThree flagThree
     * @param flagTwo flagTwo
     * @return password identification
     */
    public static String plainText2FlagPswd(final String plainText, final Context context,
        final boolean flagOne, final boolean flagThree, final boolean flagTwo) {
        if (TextUtils.isEmpty(plainText)) {
            return "";
        }

        String pswd;
        if (!isFlagPswd(plainText)) {
            String encripted = PasswordEncrypter.encrypter(plainText, context, flagOne, flagThree, flagTwo);
            pswd = str2ValidationCode(encripted.substring(0, 4)) + encripted;
        } else {
            LogUtils.debug("PasswordUtil", "plainText2FlagPswd->plainText is already a FlagPswd");
            pswd = plainText;
        }
        return pswd;
    }

    /**
     * Password identification to plaintext
     *
     * @param flagPswd flagPswd
     * @param context context
     * @return plaintext
     */
    public static String flagPswd2PlainText(final String flagPswd, final Context context) {
        return flagPswd2PlainText(flagPswd, context, true, true, true);
    }

    /**
     * Password identification to plaintext
     *
     * @param flagPswd flagPswd
     * @param context context
     * @param flagOne flagOne
     * @param flagThree flagThree
     * @param flagTwo flagTwo
     * @return plaintext
     */
    public static String flagPswd2PlainText(final String flagPswd, final Context context,
        final boolean flagOne, final boolean flagThree, final boolean flagTwo) {
        if (TextUtils.isEmpty(flagPswd)) {
            LogUtils.debug("PasswordUtil", "flagPswd2PlainText->flagPswd is empty");
            return "";
        }

        String plainText;
        if (isFlagPswd(flagPswd)) {
            plainText = PasswordEncrypter.decrypter(flagPswd.substring(4), context,
                flagOne, flagThree, flagTwo);
        } else {
            plainText = flagPswd;
        }
        return plainText;
    }
    /**
     * Convert database password to plain text
     *
     * @param dbPswd database password
     * @param context context
     * @return Plaintext
     */
    public static String pswd2PlainText(final String dbPswd, final Context context) {
        String plainText;
        if (isFlagPswd(dbPswd)) {
            plainText = flagPswd2PlainText(dbPswd, context);
        } else {
            LogUtils.debug("PasswordUtil", "pswd2PlainText->dbPswd is not a FlagPswd");
            plainText = dbPswd;
        }
        return plainText;
    }

    /**
     * Password logo
     *
     * @param pswd password
     * @return Is the password logo
     */
    public static boolean isFlagPswd(final String pswd) {
        int length = 8;
        if ((null == pswd) || (pswd.length() < length)) {
            LogUtils.debug("PasswordUtil", "pswd2PlainText->(null == pswd) || (pswd.length() < length)");
            return false;
        }

        String prefix = pswd.substring(0, 4);
        String flagOrg = pswd.substring(4, 8);
        String flagHide = validationCode2Str(prefix);
        return flagHide.equals(flagOrg);
    }

    /**
     * Plaintext to password logo
     *
     * @param str Plain text
     * @return Password logo
     */
    private static String str2ValidationCode(final String str) {
        int code = 10;
        return codeOffset(str, code);
    }

    /**
     * Password logo to plaintext
     *
     * @param code Password logo
     * @return Plain text
     */
    private static String validationCode2Str(final String code) {
        int value = -10;
        return codeOffset(code, value);
    }

    /**
     * Plaintext password logo conversion
     *
     * @param code Code before conversion
     * @param offsetValue offsetValue
     * @return Code after conversion
     */
    private static String codeOffset(final String code, final int offsetValue) {
        StringBuffer sb = new StringBuffer();
        if ((null == code) || (0 == code.length())) {
            LogUtils.debug("PasswordUtil", "codeOffset->(null == code) || (code.length() == 0)");
            return sb.toString();
        }
        char[] codeChars = code.toCharArray();
        for (char tmp : codeChars) {
            char tmpChar = (char) (tmp + offsetValue);
            sb.append(tmpChar);
        }
        return sb.toString();
    }

    /**
     * to newAlgo Password
     *
     * @param dbPswd database password
     * @param context context
     * @return New algorithm salt value to encrypt pswd
     */
    public static String getNewPasswordUseNewAlgo(final String dbPswd, final Context context) {
        if (TextUtils.isEmpty(dbPswd)) {
            return dbPswd;
        }
        String oldPlainText = flagPswd2PlainText(dbPswd, context, false, false, false);
        return plainText2FlagPswd(oldPlainText, context, true, false, false);
    }

    /**
     * to Keychain Password
     *
     * @param dbPswd database password
     * @param context context
     * @return New algorithm salt value to encrypt pswd
     */
    public static String getNewPasswordUseRandomSeckectKey(final String dbPswd, final Context context) {
        if (TextUtils.isEmpty(dbPswd)) {
            return dbPswd;
        }
        String oldPlainText = flagPswd2PlainText(dbPswd, context, true, false, false);
        return plainText2FlagPswd(oldPlainText, context, true, true, false);
    }

    /**
     * to Keychain IVParameter Password
     *
     * @param dbPswd database password
     * @param context context
     * @return New algorithm salt value to encrypt pswd
     */
    public static String getNewPasswordUseRandomIvParameter(final String dbPswd, final Context context) {
        if (TextUtils.isEmpty(dbPswd)) {
            return dbPswd;
        }
        String oldPlainText = flagPswd2PlainText(dbPswd, context, true, true, false);
        return plainText2FlagPswd(oldPlainText, context, true, true, true);
    }
}
