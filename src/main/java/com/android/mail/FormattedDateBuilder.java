package com.android.mail;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.mail.utils.Utils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Locale;

/**
 * Build properly formatted DateTime strings. This will return DateTime strings
 * formatted for the current locale.
 */
public class FormattedDateBuilder {
    /** The context cached for this instance */
    private Context mContext;

    /**
     * Creates a builder that formats with the given context.
     */
    public FormattedDateBuilder(Context c) {
        mContext = c;
    }

    /**
     * Return a short time string with the time-of-day detail.
     */
    public CharSequence formatShortDate(long timestamp) {
        return Utils.convertTimeToBeDetailer(mContext, timestamp, com.huawei.email.R.string.time_drawn,
                com.huawei.email.R.string.time_night);
    }

    /**
     * Return a date and time string in long format; today and yesterday are named as such.
     */
    public CharSequence formatLongDateTime(long timestamp) {
        // Today and yesterday show only the detailed time. Other days show the full date with the
        // plain time text swapped for the detailed one. The swap happens only if the plain time
        // text occurs verbatim in the full string; otherwise the full string is returned
        // unchanged.
        Resources res = mContext.getResources();
        String timeFormat = formatLongDateAndTime(timestamp).toString();
        String timeValue = formatLongTime(timestamp).toString();
        String newTimeValue = getDetailerTime(timeValue).toString();

        if (DateUtils.isToday(timestamp)) {
            return res.getString(com.huawei.email.R.string.date_message_received_today, newTimeValue);
        } else if (isYesterday(timestamp)) {
            return res.getString(com.huawei.email.R.string.date_message_received_yesterday, newTimeValue);
        }
        if (!timeValue.equals(newTimeValue)) {
            timeFormat = timeFormat.replace(timeValue, newTimeValue);
        }
        return timeFormat;
    }

    /**
     * The method formats long date and time, return SimpleDate.
     */
    public CharSequence formatLongDateAndTime(long milliTime) {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        int newFlags = addAbbreviatedFlag(flags);
        return HwUtils.formatDateTime(mContext, milliTime, newFlags);
    }

    /**
     * Abbreviations are added for every default language except Portuguese.
     */
    private int addAbbreviatedFlag(int flags) {
        if (!(Locale.getDefault().getLanguage()).equals((new Locale("pt")).getLanguage())) {
            return DateUtils.FORMAT_ABBREV_ALL | flags;
        }
        return flags;
    }

    /**
     * Return a DateTime in format, e.g. "8:20 PM"
     */
    public CharSequence formatLongTime(long timestamp) {
        return HwUtils.formatDateTime(mContext, timestamp, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Return true is timestamp is one day before current time.
     * @param timestamp The timestamp to be compared with current time.
     * @return true timestamp is one day before current time.
     */
    private static boolean isYesterday(long timestamp) {
        // Compares calendar dates in the default time zone, not a 24-hour window. Any moment of
        // the previous day counts.
        Time then = new Time();
        then.set(timestamp);
        int thenYear = then.year;
        int thenMonth = then.month;
        int thenMonthDay = then.monthDay;

        // The timestamp's fields were saved above, so the same Time object is reused for the
        // current time.
        then.set(System.currentTimeMillis());
        then.monthDay -= 1;
        // Normalizing carries the day back across month and year ends. For example, March 1
        // becomes February 28 or 29, and January 1 becomes December 31 of the previous year.
        then.normalize(true);
        return (thenYear == then.year && thenMonth == then.month && thenMonthDay == then.monthDay);
    }

    /**
     * Return detailer time.
     * @param time The time to be changed to new detailer time.
     * @return detailer time.
     */
    private CharSequence getDetailerTime(CharSequence time) {
        return HwUtils.converAnyTimeToBeDetailer(mContext, time.toString(),
                com.huawei.email.R.string.time_drawn, com.huawei.email.R.string.time_night);
    }

    /**
     * Return a DateTime string in short format with date, weekday and time.
     */
    public CharSequence formatShortDateAndTime(long milliTime) {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        int newFlags = addAbbreviatedFlag(flags);
        return HwUtils.formatDateTime(mContext, milliTime, newFlags);
    }

    /**
     * The method formats date and weekday.
     */
    public CharSequence formatDateAndWeekDay(long milliTime) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
        int newFlags = addAbbreviatedFlag(flags);
        return HwUtils.formatDateTime(mContext, milliTime, newFlags);
    }


    /**
     * Return a date with weekday and year.
     */
    public CharSequence formatLongDate(long milliTime) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        int newFlags = addAbbreviatedFlag(flags);
        return HwUtils.formatDateTime(mContext, milliTime, newFlags);
    }
}
