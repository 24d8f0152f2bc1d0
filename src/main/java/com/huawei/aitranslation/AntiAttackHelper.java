/*
 * Decides whether translation is blocked for the day, using a count and a last-reset time kept in
 * TranslationPrefs. On a new calendar day it resets the count to 1 and stamps the current time.
 * Within the same day it blocks once the stored count exceeds 48000.
 */
package com.huawei.aitranslation;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * AntiAttackHelper, restrict attack.
 */
public class AntiAttackHelper {
    private static final String TAG = "AntiAttackHelper";

    // 48000, limit count
    private static final int LIMIT_COUNT = 48000;

    private AntiAttackHelper() {

    }

    /**
     * is restrict translation
     *
     * @return true: restrict translation; false: no restrict translation
     */
    public static boolean isRestrictTranslation() {
        Context context = HwUtils.getAppContext();
        TranslationPrefs prefs = TranslationPrefs.get(context);
        long currentTime = System.currentTimeMillis();
        Date currentDate = new Date(currentTime);
        long lastTime = prefs.getLastTime();
        Date lastDate = new Date(lastTime);

        if (inSameDay(lastDate, currentDate)) {
            int totalCount = prefs.getTotalCount();
            // The comparison is strictly greater, so a count of exactly 48000 still allows
            // translation and 48001 blocks it.
            if (totalCount > LIMIT_COUNT) {
                LogUtils.info(TAG, "The number of translations has reached the restriction today!");
                return true;
            }
            LogUtils.info(TAG, "keep count & last time unchange.");
        } else {
            LogUtils.info(TAG, "not in same day: reset count & last time.");
            // A new day restarts at 1 with a fresh timestamp, so the next call on that day takes
            // the same-day branch.
            prefs.setTotalCount(1);
            prefs.setLastTime(currentTime);
        }

        return false;
    }

    /**
     * in same day
     *
     * @param date1 date1
     * @param date2 date2
     * @return true: same day; false: not same day
     */
    private static boolean inSameDay(Date date1, Date date2) {
        // Uses the default calendar and time zone, so the day boundary is local midnight;
        // comparing the year as well keeps day 5 of two different years apart.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int year1 = calendar.get(Calendar.YEAR);
        int day1 = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTime(date2);
        int year2 = calendar.get(Calendar.YEAR);
        int day2 = calendar.get(Calendar.DAY_OF_YEAR);

        if (year1 == year2 && day1 == day2) {
            LogUtils.info(TAG, "It's the same day, return true.");
            return true;
        }
        return false;
    }

}
