package com.huawei.emailcommon.calendar;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A point in time seen in one time zone, set and read by its calendar fields. */
public class CustTime {
    public static final String TIMEZONE_UTC = "UTC";
    /** YYYYMMDD, optionally THHMMSS and Z for UTC. */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2})(\\d{2}))?(Z?)");

    private Calendar mCalendar;

    public CustTime() {
        this(getCurrentTimezone());
    }

    public CustTime(String timezone) {
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
    }

    public static String getCurrentTimezone() {
        return TimeZone.getDefault().getID();
    }

    public TimeZone getTimeZone() {
        return mCalendar.getTimeZone();
    }

    /** Keeps the wall-clock fields and reads them in another zone. */
    public void setTimeZone(String timezone) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        c.clear();
        c.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, mCalendar.get(Calendar.MILLISECOND));
        mCalendar = c;
    }

    /** Keeps the instant and shows it in another zone. */
    public void switchTimezone(String timezone) {
        long millis = mCalendar.getTimeInMillis();
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        mCalendar.setTimeInMillis(millis);
    }

    public void set(long millis) {
        mCalendar.setTimeInMillis(millis);
    }

    /** A whole day: midnight of the date; the month is 0-based. */
    public void set(int monthDay, int month, int year) {
        mCalendar.clear();
        mCalendar.set(year, month, monthDay, 0, 0, 0);
    }

    public void set(TimeBean bean) {
        mCalendar.clear();
        mCalendar.set(bean.getYear(), bean.getMonth(), bean.getMonthDay(), bean.getHour(),
                bean.getMinute(), bean.getSecond());
    }

    public void setMillsecond(int millisecond) {
        mCalendar.set(Calendar.MILLISECOND, millisecond);
    }

    /**
     * Reads YYYYMMDD or YYYYMMDDTHHMMSS; a trailing Z switches the zone to UTC. Other text is
     * ignored.
     */
    public boolean parse(String s) {
        Matcher m = s == null ? null : DATE_TIME.matcher(s.trim());
        if (m == null || !m.matches()) {
            return false;
        }
        if (!m.group(7).isEmpty()) {
            mCalendar = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_UTC));
        }
        mCalendar.clear();
        mCalendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        return true;
    }

    /** The instant in milliseconds; daylight time is always taken into account. */
    public long toMillis(boolean ignoreDst) {
        return mCalendar.getTimeInMillis();
    }
}
