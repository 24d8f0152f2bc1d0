/*
 * Turns a parsed event's raw alarm times into reminder offsets in minutes before the event start.
 * parseEventReminds strips parameters from each alarm string, converts the event start into the
 * current timezone, and asks getMinutesBeforeAlarmStart for the difference, which compares both
 * instants in UTC. The offsets are stored on the EventInfo, with its alarm flag set to "1", only
 * when at least one is produced.
 */
package com.huawei.mail.vcalendar;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.calendar.CommonUtils;
import com.huawei.emailcommon.calendar.CustTime;

import java.util.ArrayList;

/**
 * calendar remind parse.
 */
public class ParseEventReminds {
    private static final String TAG = "ParseEventReminds";

    private ParseEventReminds() {
    }

    /**
     * parse the EventReminds.
     */
    public static void parseEventReminds(ArrayList<String> alarmList, EventInfo eInfo) {
        if (alarmList == null || eInfo == null) {
            LogUtils.error(TAG, "parseEventReminds invalid params");
            return;
        }

        ArrayList<String> list = new ArrayList<>();
        try {
            final int count = alarmList.size();
            long eventTime = 0;
            String alarmStartTime = null;
            // Any exception inside the loop is caught below, so a single bad alarm leaves the
            // event with no reminders at all.
            for (int i = 0; i < count; i++) {
                alarmStartTime = getAlarmStartTime(alarmList.get(i));
                eventTime = CommonUtils.changeTimezone(eInfo.getEventDtstart(), eInfo.getTz(),
                        CustTime.getCurrentTimezone());
                // Empty or null alarm strings produce no reminder.
                if (!TextUtils.isEmpty(alarmStartTime)) {
                    list.add(getMinutesBeforeAlarmStart(alarmStartTime, eventTime));
                }
            }
            if (list.size() > 0) {
                eInfo.setReminderList(list);
                eInfo.setHasAlarm("1");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            LogUtils.error(TAG, "insertThreadIntoDb query failed.");
        } catch (Exception e) {
            LogUtils.error(TAG, "exception in remainder handling!! ");
        }
    }

    /**
     * Keeps the text before the first semicolon; with no semicolon, or one at position 0, the
     * string is returned unchanged, and null passes through.
     */
    private static String getAlarmStartTime(String aTime) {
        String alarmTime = aTime;
        if (alarmTime != null) {
            int semiColonPos = alarmTime.indexOf(";");
            if (semiColonPos > 0) {
                alarmTime = alarmTime.substring(0, semiColonPos);
            }
        }
        return alarmTime;
    }

    /**
     * Minutes between the event start and the UTC alarm time.
     */
    private static String getMinutesBeforeAlarmStart(String alarmStartTime, long milliSecsEventStartTime) {
        // The event start, given in the current timezone, and the alarm text, parsed as UTC, are
        // both turned into UTC milliseconds; an event at 10:00 UTC with an alarm at 09:45 UTC
        // gives 15.
        long minDiff;
        CustTime tEvent = new CustTime(CustTime.getCurrentTimezone());
        tEvent.set(milliSecsEventStartTime);
        tEvent.switchTimezone(CustTime.TIMEZONE_UTC);

        CustTime tText = new CustTime(CustTime.TIMEZONE_UTC);
        tText.parse(alarmStartTime);

        minDiff = toMinutes(tEvent.toMillis(true), tText.toMillis(true));

        if (minDiff < 0) {
            // Reminder later than Event start time, set to 10 min. as default
            minDiff = 10;
        }
        return String.valueOf(minDiff);
    }

    /**
     * Rounds to the nearest minute; a difference of 90,000 ms is 1.5 minutes and becomes 2.
     */
    private static long toMinutes(long millis1, long millis2) {
        double diff = (double) (millis1 - millis2);
        return Math.round(diff / 60000.0);
    }
}
