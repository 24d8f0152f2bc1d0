/*
 * Converts a DTSTART or DTEND value into a CustTime. A value of eight digits, T, six digits and Z
 * is split by hand into UTC fields; the same form without Z is parsed by SimpleDateFormat in a
 * given zone, with an offset or zone label appended when supplied; eight digits alone set only a
 * date. Any other string leaves the CustTime as passed, except that its milliseconds are zeroed.
 * iso8601Format is rebuilt on each non-UTC call, and parse2 depends on that having happened first.
 */
package com.huawei.emailcommon.calendar;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarDateParser {
    /**
     * Built as a UTC formatter by iso8601FormatTime; parse2 returns null while it is still unset
     * and locks on it while parsing.
     */
    private SimpleDateFormat iso8601Format;

    /**
     * Fills and returns the given CustTime, or a new one when null is passed. The patterns use
     * matches(), so the whole string must fit; surrounding whitespace makes every pattern fail.
     */
    public CustTime parseStartAndEndTime(final String s, CustTime time, String tz, String vcsTzOffset, String vcsTzLabel) {
        CustTime time1;
        if (time == null) {
            time1 = new CustTime();
        } else {
            time1 = time;
        }
        if (s == null) {
            LogUtils.warn("CalendarDateParser", " vcs is null not parse");
            return time1;
        }
        // A value ending in Z is fully handled here and never reaches the zone handling below.
        if (parseUtcTime(s, time1, Pattern.compile("\\d{8}[T]\\d{6}[Z]").matcher(s))) {
            return time1;
        } else {
            return iso8601FormatTime(s, time1, tz, vcsTzOffset, vcsTzLabel);
        }
    }

    private CustTime iso8601FormatTime(final String s, CustTime time, String tz, String vcsTzOffset, String vcsTzLabel) {
        iso8601Format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        // UTC is set so that the literal Z at the end of the pattern is read as UTC time.
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (Pattern.compile("\\d{8}[T]\\d{6}").matcher(s).matches()) {
            // The Z pattern letter reads a zone offset such as +0800 after the seconds. With
            // nothing appended the pattern drops Z and vcs is read in tz.
            SimpleDateFormat isFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.ENGLISH);
            try {
                Date ss = null;
                isFormat.setTimeZone(TimeZone.getTimeZone(tz));
                String vcs = s;
                // vcsTzOffset is a TZOFFSETTO value such as +0800, appended so the Z pattern
                // letter can read it.
                if (!TextUtils.isEmpty(vcsTzOffset)) {
                    vcs += vcsTzOffset;
                }
                // A non-empty label replaces the offset rather than adding to it: vcs becomes s
                // plus the label, and parse2 is first tried on s with the UTC formatter.
                if (!"".equals(vcsTzLabel)) {
                    vcs = s + vcsTzLabel;
                    ss = parse2(s);
                }
                // isFormat is used only when parse2 was not tried or gave no date.
                if (ss == null) {
                    if (vcs.equals(s)) {
                        isFormat.applyPattern("yyyyMMdd'T'HHmmss");
                    }
                    ss = isFormat.parse(vcs);
                }
                time.set(ss.getTime());
            } catch (ParseException ex) {
                LogUtils.error("CalendarDateParser", "parseStartAndEndTime vcs parse failed");
            }
            return time;
        } else if (Pattern.compile("\\d{8}").matcher(s).matches()) {
            try {
                int yearPar = Integer.parseInt(s.substring(0, 4));
                // The month is converted to zero-based, so digits 07 become 6.
                int monthPar = Integer.parseInt(s.substring(4, 6)) - 1;
                int dayPar = Integer.parseInt(s.substring(6, 8));
                time.set(dayPar, monthPar, yearPar);
            } catch (NumberFormatException ex) {
                LogUtils.error("CalendarDateParser", "parse year cannot transform Integer");
            }
        }
        // Reached by date-only and unmatched values; the date-time branch above returns before
        // this.
        time.setMillsecond(0);
        return time;
    }

    private boolean parseUtcTime(final String s, CustTime time, Matcher mcalendarTime) {
        if (mcalendarTime.matches()) {
            time.setTimeZone("UTC");
            int year;
            int month;
            int monthDay;
            int hour;
            int minute;
            int second;
            try {
                // Indices follow the fixed layout: 0-4 year, 4-6 month, 6-8 day, index 8 is the T,
                // then 9-11 hour, 11-13 minute and 13-15 second.
                year = Integer.parseInt(s.substring(0, 4));
                month = Integer.parseInt(s.substring(4, 6)) - 1;
                monthDay = Integer.parseInt(s.substring(6, 8));
                hour = Integer.parseInt(s.substring(9, 11));
                minute = Integer.parseInt(s.substring(11, 13));
                second = Integer.parseInt(s.substring(13, 15));
                TimeBean bean = new TimeBean();
                bean.setYear(year);
                bean.setMonth(month);
                bean.setMonthDay(monthDay);
                bean.setHour(hour);
                bean.setMinute(minute);
                bean.setSecond(second);
                time.set(bean);
            } catch (NumberFormatException ex) {
                LogUtils.error("CalendarDateParser", "vcs parse1 s cannot transform Integer");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null for empty input, when the formatter has not been built yet, or on a parse
     * error, which is logged.
     */
    private Date parse2(final String s) {
        Date ss = null;
        if ((TextUtils.isEmpty(s)) || iso8601Format == null) {
            return ss;
        }
        synchronized (iso8601Format) {
            try {
                ss = iso8601Format.parse(s);
            } catch (ParseException ex) {
                LogUtils.error("CalendarDateParser", "parseStartAndEndTime vcs parse failed");
            }
        }
        return ss;
    }
}
