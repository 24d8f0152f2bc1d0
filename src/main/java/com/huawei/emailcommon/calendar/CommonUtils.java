package com.huawei.emailcommon.calendar;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The class is used to encapsulate some common method about calendar.
 */
public class CommonUtils {

    private static final int MILLISECONDS_PER_HOUR = 3600000;

    private static final int MILLISECONDS_PER_MINUTE = 60000;

    private CommonUtils() {
        // Prevent instantiation
    }

    /**
     * Whole seconds only, truncated toward zero: 90500 ms gives "P90S", and an end before the
     * start gives a negative count.
     */
    public static String getDuration(long startMillis, long endMillis) {
        long millis = endMillis - startMillis;
        StringBuilder sb = new StringBuilder();
        sb.append("P");
        sb.append(millis / 1000).append("S");
        return sb.toString();
    }

    /**
     * The string is cut only when length is positive and not beyond the source; otherwise the
     * source, including null, comes back unchanged.
     */
    public static String substring(String source, int length) {
        String target = source;
        if (target != null) {
            if (target.length() > 0 && target.length() >= length && length > 0) {
                target = target.substring(0, length);
            }
        } else {
            target = null;
        }
        return target;
    }

    public static String getCurrentTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * convert the raw offset of a time zone to string, for example: change 8 hour to "+08:00"
     *
     * @param timezoneId time zone ID
     * @return offset string
     */
    public static String getTimezoneLabel(String timezoneId) {
        // An unknown ID resolves to GMT, giving "+00:00". Only the raw offset is used, so daylight
        // saving is ignored; 19800000 ms gives "+05:30".
        TimeZone timezone = TimeZone.getTimeZone(timezoneId);
        int offset = timezone.getRawOffset();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        if (offset < 0) {
            sb.append("-");
            offset = -offset;
        } else {
            sb.append("+");
        }

        int hours = offset / MILLISECONDS_PER_HOUR;
        int minutes = (offset % MILLISECONDS_PER_HOUR) / MILLISECONDS_PER_MINUTE;

        if (hours < 10) {
            sb.append("0").append(hours).append(":");
        } else {
            sb.append(hours).append(":");
        }

        if (minutes < 10) {
            sb.append("0").append(minutes);
        } else {
            sb.append(minutes);
        }
        return sb.toString();
    }

    /**
     * get sender nearest timezoneID.
     *
     * @param timezone receive the string of tz
     * @return sender's nearest timezoneID
     */
    public static String getSenderTimezone(String timezone) {
        int offset = getOffsetFromTzValue(timezone);
        return getTzIdFromOffset(offset);
    }

    /**
     * Get offset from icalandar format string. The input string should be some like following:
     * "GMT-08:00", "GMT+05:00", "GMT+05:30".
     *
     * @param defaultGMTValue String in icalander format
     * @return Offset from input string
     */
    public static int getOffsetFromTzValue(String defaultGMTValue) {
        if (defaultGMTValue == null) {
            LogUtils.error("CommonUtils", "getOffsetFromTzValue invalid params");
            return 0;
        }
        int tmpHourTens = 0;
        int tmpHourUnits = -1;
        int tmpMintuteTens = 0;
        int tmpMintuteuUnits = -1;
        char sign = '+';
        int hourDigits = 0;
        int minuteDigits = 0;
        // 'G', 'M' and 'T' are skipped, the first two digits fill the hours and later ones the
        // minutes, and digits past four are ignored. A colon moves to minutes even after one hour
        // digit, and any other character makes the whole result 0. "GMT+05:30" gives 19800000,
        // "GMT-08:00" gives -28800000 and "GMT+5" gives 18000000.
        for (int i = 0; i < defaultGMTValue.length(); i++) {
            char tmpValue = defaultGMTValue.charAt(i);
            if (('G' == tmpValue) || ('M' == tmpValue) || ('T' == tmpValue)) {
                continue;
            } else if (('0' <= tmpValue) && ('9' >= tmpValue)) {
                if (2 > hourDigits) {
                    if (0 == hourDigits) {
                        // Subtracting 48 turns an ASCII digit into its value.
                        tmpHourTens = tmpValue - 48;
                    }
                    if (0 != hourDigits) {
                        tmpHourUnits = tmpValue - 48;
                    }
                    hourDigits++;
                } else if (2 > minuteDigits) {
                    if (0 == minuteDigits) {
                        tmpMintuteTens = tmpValue - 48;
                    }
                    if (0 != minuteDigits) {
                        tmpMintuteuUnits = tmpValue - 48;
                    }
                    minuteDigits++;
                } else {
                    LogUtils.debug("CommonUtils", "no else case");
                }
                continue;
            } else if (':' == tmpValue) {
                // Any further digits belong to the minutes
                hourDigits = 2;
                continue;
            } else if (('-' == tmpValue) || ('+' == tmpValue)) {
                // If several signs appear, the last one wins.
                sign = tmpValue;
            } else {
                return 0;
            }
        }
        return getOffsetInMillis(tmpHourTens, tmpHourUnits, tmpMintuteTens, tmpMintuteuUnits, sign);
    }

    private static int getOffsetInMillis(int tmpHourTens, int tmpHourUnits, int tmpMinuteTens,
        int tmpMinuteUnits, char sign) {
        int hours = tmpHourTens;
        int minutes = tmpMinuteTens;
        // -1 marks a missing units digit, so a lone digit is taken as the whole value rather than
        // as tens.
        if (-1 != tmpHourUnits) {
            hours = hours * 10 + tmpHourUnits;
        }
        if (-1 != tmpMinuteUnits) {
            minutes = minutes * 10 + tmpMinuteUnits;
        }
        if ('+' == sign) {
            return hours * MILLISECONDS_PER_HOUR + minutes
                * MILLISECONDS_PER_MINUTE;
        }
        return (hours * MILLISECONDS_PER_HOUR + minutes * MILLISECONDS_PER_MINUTE)
            * -1;
    }

    /**
     * get tz ID from offset.
     *
     * @param offset offset in milliseconds
     * @return time zone ID
     */
    public static String getTzIdFromOffset(int offset) {
        String[] ids = TimeZone.getAvailableIDs(offset);
        if (ids.length == 0) {
            // No named zone has this offset, so build a custom GMT ID instead.
            int absOffset = Math.abs(offset);
            return String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                absOffset / MILLISECONDS_PER_HOUR, (absOffset % MILLISECONDS_PER_HOUR) / MILLISECONDS_PER_MINUTE);
        }
        // just get one.
        return ids[0];
    }

    /**
     * check if a class exists.
     *
     * @param className the fully qualified class name
     * @return true if the class exists false else.
     */
    public static boolean isExistClass(String className) {
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        try {
            // Class.forName also initialises the class, so its static initialisers run when this
            // returns true.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            LogUtils.warn("CommonUtils", "isExistClass , class not found");
        }
        return false;
    }

    /**
     * convert other character set to some one character set
     *
     * @param source the source string
     * @param fromCharset the character set of source string
     * @param toCharset the character set of target string to
     * @return the converted string, or an empty string on invalid input or failure
     */
    public static final String convertStringCharset(String source, String fromCharset,
        String toCharset) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(fromCharset)
            || TextUtils.isEmpty(toCharset)) {
            return "";
        }
        // Names that are equal ignoring case return the source without any encoding.
        if (fromCharset.equalsIgnoreCase(toCharset)) {
            return source;
        }

        // get byte array (bytes are in charset "from" )
        Charset from = Charset.forName(fromCharset);
        // This reinterprets rather than transcodes: the text is encoded with fromCharset and the
        // bytes are decoded as toCharset. Characters fromCharset can't represent are replaced
        // while encoding. An unknown fromCharset makes Charset.forName throw, which is not caught
        // here; only an unsupported toCharset falls back to "".
        ByteBuffer bb = from.encode(source);
        // The array is sized from remaining() so only the encoded bytes are copied, not spare
        // buffer capacity.
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);

        // recreate string with the 'to' charset
        try {
            String finalString = new String(bytes, toCharset);
            return finalString;
        } catch (UnsupportedEncodingException e) {
            LogUtils.error("CommonUtils", "Failed to encode: charset=" + toCharset);
        }
        return "";
    }

    public static long changeTimezone(long millis, String oldTimezone, String newTimezone) {
        CustTime time = new CustTime(oldTimezone);
        time.set(millis);
        time.switchTimezone(newTimezone);
        return time.toMillis(false);
    }
}
