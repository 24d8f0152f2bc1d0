/*
 * Holds six plain int fields with getters and setters and no range checks. CustTime.set(TimeBean)
 * passes them to a lenient Calendar, so out-of-range values roll over into the next field.
 */
package com.huawei.emailcommon.calendar;

/** A wall-clock date and time; the month is 0-based. */
public class TimeBean {
    private int mYear;
    /**
     * Matches Calendar.MONTH: 0 is January and 11 is December.
     */
    private int mMonth;
    private int mMonthDay;
    /**
     * A 24-hour value, passed to Calendar as HOUR_OF_DAY.
     */
    private int mHour;
    private int mMinute;
    private int mSecond;

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public int getMonthDay() {
        return mMonthDay;
    }

    public void setMonthDay(int monthDay) {
        mMonthDay = monthDay;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public int getSecond() {
        return mSecond;
    }

    public void setSecond(int second) {
        mSecond = second;
    }
}
