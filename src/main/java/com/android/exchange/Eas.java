/*
 * Holds Exchange ActiveSync helpers: a UTC timestamp format, conversion of protocol version
 * strings to numbers with threshold checks, readable names for body types and folder classes, and
 * a domain suffix test on addresses. The string-based version checks go through
 * getProtocolVersionDouble, so they share its rule of throwing on unknown versions. The
 * double-based checks compare thresholds directly and never throw.
 */
package com.android.exchange;

import android.text.TextUtils;

import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is used internally by Exchange to define several constants, and also exchanges
 * information between the major classes
 */
public class Eas {

    /**
     * The quoted 'Z' is a literal, so the UTC zone set below is what makes it accurate; for
     * example, epoch 0 formats as 1970-01-01T00:00:00.000Z.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only the exact strings listed map to a number, and "16.0" is accepted only while
     * HwUtility.isEnableSyncDraft() is true. Anything else, including null or "14", throws
     * IllegalArgumentException.
     */
    public static Double getProtocolVersionDouble(String protocolVersion) {
        if ("2.5".equals(protocolVersion)) {
            return 2.5;
        } else if ("12.0".equals(protocolVersion)) {
            return 12.0;
        } else if ("12.1".equals(protocolVersion)) {
            return 12.1;
        } else if ("14.0".equals(protocolVersion)) {
            return 14.0;
        } else if ("14.1".equals(protocolVersion)) {
            return 14.1;
        } else if (HwUtility.isEnableSyncDraft() && "16.0".equals(protocolVersion)) {
            return 16.0;
        } else {
            throw new IllegalArgumentException("illegal protocol version");
        }
    }
    /**
     * Null returns false, but a non-null unknown version throws from getProtocolVersionDouble
     * rather than returning false.
     */
    public static boolean isProtocolEas14(String protocolVersion) {
        if (protocolVersion == null) {
            return false;
        }
        return getProtocolVersionDouble(protocolVersion).doubleValue() >= 14.0d;
    }

    /**
     * Both values are narrowed to float and compared with HwUtils.compareFloat, with a result of 0
     * counting as equal.
     */
    public static boolean isEqualVersion(double version1, double version2) {
        return HwUtils.compareFloat((float) version1, (float) version2) == 0;
    }

    private static final String BODY_PREFERENCE_TEXT = "1";
    private static final String BODY_PREFERENCE_HTML = "2";
    private static final String BODY_MIME_CONTENT = "4";

    /**
     * Returns a readable name for logs; TextUtils.equals tolerates null, so null gives "UNKNOWN:
     * bodyType:null".
     */
    public static String getBodyTypeStr(String bodyType) {
        if (TextUtils.equals(BODY_PREFERENCE_TEXT, bodyType)) {
            return "BODY_PREFERENCE_TEXT";
        } else if (TextUtils.equals(BODY_PREFERENCE_HTML, bodyType)) {
            return "BODY_PREFERENCE_HTML";
        } else if (TextUtils.equals(BODY_MIME_CONTENT, bodyType)) {
            return "BODY_MIME_CONTENT";
        }
        return "UNKNOWN: bodyType:" + bodyType;
    }

    /**
     * Indicates whether truncation is needed for some special domain names, like outlook, hotmail.
     * @param address The address to check
     * @return true if the address ends with one of those domains
     */
    public static boolean isSmimeTrunction(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // Lower-casing with Locale.US makes the suffix match case-insensitive.
        address = address.toLowerCase(Locale.US);
        for(String truncation : SMIME_TRUNCATION) {
            if (address.endsWith(truncation)) {
                return true;
            }
        }
        return false;
    }

    private static final String[] SMIME_TRUNCATION = new String[] {
        "outlook.com",
        "hotmail.com"
    };

    /**
     * Like isProtocolEas14, this throws for an unknown non-null version, and "16.0" passes only
     * when sync draft is enabled.
     */
    public static boolean isProtocolEas16OrLater(String protocolVersion) {
        if (protocolVersion == null) {
            return false;
        }
        return getProtocolVersionDouble(protocolVersion).doubleValue() >= 16.0d;
    }

    public static boolean isAutoSendMailFromServer(double protocolVersion) {
        return isProtocolEx2016OrLater(protocolVersion);
    }

    /**
     * Maps a folder type code to its class name. Codes 66 and 82 both give "Contacts", and any
     * unlisted code, for example 1, falls through to "Email".
     */
    public static String getFolderClass(int type) {
        String folderClass = "Email";
        switch (type) {
            case 65:
                folderClass = "Calendar";
                break;
            case 66:
            case 82:
                folderClass = "Contacts";
                break;
            case 70:
                folderClass = "Notes";
                break;
            case 67:
                folderClass = "Tasks";
                break;
        }
        return folderClass;
    }

    public static boolean isProtocolEx2010SP1OrLater(double protocolVersion) {
        return protocolVersion >= 14.1;
    }

    /**
     * Takes an already parsed double, so unlike the string variants it never throws; 16.0 is the
     * threshold.
     */
    public static boolean isProtocolEx2016OrLater(double protocolVersion) {
        return protocolVersion >= 16;
    }
}
