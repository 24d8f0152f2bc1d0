package com.huawei.emailcommon.calendar;

import com.android.baseutils.LogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The class is used to encapsulate some common method about calendar.
 */
public class CalendarUtils {
    private static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

    private static final long MILLISECONDS_PER_MINUTE = 60000L;

    /**
     * This is read once when the class loads, so the years scanned by getDstCalendars stay fixed
     * for the life of the process.
     */
    private static final int CURRENT_YEAR = new GregorianCalendar().get(Calendar.YEAR);

    /**
     * The value itself is the index, so 0 gives "00"; only 0 to 12 are covered.
     */
    private static final String[] TWO_CHAT_MONTH_NUMBERS = {
        "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12",
    };

    /**
     * Ordered so that Calendar.DAY_OF_WEEK minus one indexes it, since Calendar.SUNDAY is 1.
     */
    private static final String[] DAY_TOKENS = new String[] { "SU", "MO", "TU", "WE", "TH", "FR",
        "SA",};

    private CalendarUtils() {
        // Prevent instantiation
    }

    /**
     * Uses GMT with the time-of-day part, so the result ends in Z.
     */
    public static String millisToEasDateTime(long millis) {
        return millisToEasDateTime(millis, GMT_TIMEZONE, true);
    }

    /**
     * The output is yyyyMMdd, with "THHmmss" added when withMillis is true; despite the name, no
     * milliseconds are ever written. A null zone falls back to GMT.
     */
    public static String millisToEasDateTime(long millis, TimeZone timeZone,
        boolean withMillis) {
        if (timeZone == null) {
            timeZone = GMT_TIMEZONE;
        }
        StringBuilder sb = new StringBuilder();
        GregorianCalendar cal = new GregorianCalendar(timeZone);
        cal.setTimeInMillis(millis);
        sb.append(cal.get(Calendar.YEAR));
        sb.append(formatTwo(cal.get(Calendar.MONTH) + 1));
        sb.append(formatTwo(cal.get(Calendar.DAY_OF_MONTH)));
        if (withMillis) {
            sb.append('T');
            sb.append(formatTwo(cal.get(Calendar.HOUR_OF_DAY)));
            sb.append(formatTwo(cal.get(Calendar.MINUTE)));
            sb.append(formatTwo(cal.get(Calendar.SECOND)));
            // The Z suffix is added only when the zone ID equals "GMT" ignoring case; other zones
            // with a zero offset get no suffix.
            if (GMT_TIMEZONE.getID().equalsIgnoreCase(timeZone.getID())) {
                sb.append('Z');
            }
        }
        return sb.toString();
    }

    /**
     * Values 0 to 9 get a leading zero. Larger or negative values come out as plain
     * Integer.toString, so 13 to 99 still give two characters and -1 gives "-1".
     */
    public static String formatTwo(int num) {
        if ((num <= 12) && (num >= 0)) {
            return TWO_CHAT_MONTH_NUMBERS[num];
        }
        return Integer.toString(num);
    }

    /**
     * Holds one yearly transition rendered as an RRULE value, either by day of month (DOM) or by
     * the nth weekday of the month (DOW). A week of -1 means the last such weekday.
     */
    public static class RRule {
        // Constants that indicate how the transitions are described
        private static final int DOM = 2;
        private static final int DOW = 1;

        private int type;
        private int dayOfWeek;
        private int week;
        private int month;
        private int date;

        private RRule(int month, int date) {
            type = DOM;
            this.month = month;
            this.date = date;
        }

        private RRule(int month, int dayOfWeek, int week) {
            type = DOW;
            this.month = month;
            this.dayOfWeek = dayOfWeek;
            this.week = week;
        }

        @Override
        public String toString() {
            // For example, month 3, day of week 1 and week 2 give
            // "FREQ=YEARLY;BYMONTH=3;BYDAY=2SU"; week -1 gives "BYDAY=-1SU".
            if (type == DOW) {
                return "FREQ=YEARLY;" + "BYMONTH=" + month + ";BYDAY=" + week + DAY_TOKENS[dayOfWeek
                    - 1];
            } else {
                return "FREQ=YEARLY;" + "BYMONTH=" + month + ";BYMONTHDAY=" + date;
            }
        }

        public int getType() {
            return type;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        public int getWeek() {
            return week;
        }

        public int getMonth() {
            return month;
        }

    }

    /**
     * check if the time zone support daylight saving time ,write the time zone
     * infos to the ics file
     *
     * @param timeZone the time zone
     * @param writer the ics writer
     * @see SimpleIcsWriter
     */
    public static void timeZoneToVtimezone(TimeZone timeZone, SimpleIcsWriter writer) {
        if (null == timeZone || null == writer) {
            LogUtils.warn("CalendarUtils", "tz or write is null");
            return;
        }

        writer.writeBeginTag("VTIMEZONE");
        writer.writeTag("TZID", timeZone.getID());
        writer.writeTag("X-LIC-LOCATION", timeZone.getDisplayName());

        // Offsets are kept in minutes. A raw offset of -18000000 ms becomes -300 and is written as
        // "-0500".
        long baseOffset = timeZone.getRawOffset() / MILLISECONDS_PER_MINUTE;
        String baseUtcOffset = utcOffsetString(baseOffset);

        if (timeZone.useDaylightTime()) {

            // Three entries cover the current year and the next two.
            GregorianCalendar[] dstCalendars = new GregorianCalendar[3];
            GregorianCalendar[] standardCalendars = new GregorianCalendar[3];
            boolean hasDstTransitions = getDstCalendars(timeZone, dstCalendars, standardCalendars);
            // writeNoDst also closes VTIMEZONE, so only the DST branch writes that end tag itself.
            if (!hasDstTransitions) {
                writeNoDst(writer, baseUtcOffset);
            } else {
                Optional<RRule> optDaylightRule = inferRRuleFromCalendars(dstCalendars);
                Optional<RRule> optStandardRule = inferRRuleFromCalendars(standardCalendars);
                RRule daylightRule = optDaylightRule.isPresent() ? optDaylightRule.get() : null;
                RRule standardRule = optStandardRule.isPresent() ? optStandardRule.get() : null;
                long dstOffset = baseOffset + timeZone.getDSTSavings() / MILLISECONDS_PER_MINUTE;
                String dstUtcOffset = utcOffsetString(dstOffset);

                // DAYLIGHT
                writer.writeBeginTag("DAYLIGHT");
                writer.writeTag("TZOFFSETFROM", baseUtcOffset);
                writer.writeTag("TZOFFSETTO", dstUtcOffset);
                writer.writeTag("DTSTART",
                    transitionMillisToCalendarTime(dstCalendars[0].getTimeInMillis(), timeZone));
                // RRULE is used only when both directions reduce to a rule; otherwise both
                // sections list RDATEs. This also means writeRules never gets a null rule with
                // useRRule set.
                boolean canUseRRule = optDaylightRule.isPresent() && optStandardRule.isPresent();
                writeRules(timeZone, writer, daylightRule, dstCalendars, canUseRRule);
                writer.writeEndTag("DAYLIGHT");

                // STANDARD
                writer.writeBeginTag("STANDARD");
                writer.writeTag("TZOFFSETFROM", dstUtcOffset);
                writer.writeTag("TZOFFSETTO", baseUtcOffset);
                writer.writeTag("DTSTART", transitionMillisToCalendarTime(
                    standardCalendars[0].getTimeInMillis(), timeZone));
                // RDATE or RRULE
                writeRules(timeZone, writer, standardRule, standardCalendars, canUseRRule);
                writer.writeEndTag("STANDARD");

                writer.writeEndTag("VTIMEZONE");
            }

        } else {
            writeNoDst(writer, baseUtcOffset);
        }
    }

    private static void writeRules(TimeZone timeZone, SimpleIcsWriter writer, RRule rule,
        GregorianCalendar[] calendars, boolean useRRule) {
        if (useRRule) {
            writer.writeTag("RRULE", rule.toString());
        } else {
            // The loop starts at 1 because entry 0 is already written as DTSTART.
            for (int i = 1; i < calendars.length; i++) {
                writer.writeTag("RDATE",
                    transitionMillisToCalendarTime(calendars[i].getTimeInMillis(), timeZone));
            }
        }
    }

    /**
     * Formats signed minutes as a sign plus HHMM; 330 gives "+0530" and -570 gives "-0930".
     */
    private static String utcOffsetString(long minutes) {
        StringBuilder sb = new StringBuilder();
        long absMinutes = minutes;
        if (minutes < 0) {
            sb.append('-');
            absMinutes = 0 - minutes;
        } else {
            sb.append('+');
        }
        long hours = absMinutes / 60;
        long remainingMinutes = absMinutes % 60;
        if (hours < 10) {
            sb.append('0');
        }
        sb.append(hours);
        if (remainingMinutes < 10) {
            sb.append('0');
        }
        sb.append(remainingMinutes);
        return sb.toString();
    }

    private static void writeNoDst(SimpleIcsWriter writer, String baseUtcOffset) {
        // No dst schedule; write STANDARD with effective date
        writer.writeBeginTag("STANDARD");
        writer.writeTag("TZOFFSETFROM", baseUtcOffset);
        writer.writeTag("TZOFFSETTO", baseUtcOffset);
        // Epoch zero, in GMT with the Z suffix, is used as the effective date.
        writer.writeTag("DTSTART", millisToEasDateTime(0));
        writer.writeEndTag("STANDARD");
        writer.writeEndTag("VTIMEZONE");
    }

    /**
     * Fills in one transition to daylight saving time and one transition to standard time for
     * each year, starting at Jan 1, 12:00 am of the current year. The number of years is the
     * length of the arrays.
     *
     * @param timeZone the time zone
     * @param daylightCalendars receives the transitions to daylight saving time
     * @param standardCalendars receives the transitions to standard time
     * @return true if all transitions were found
     */
    public static boolean getDstCalendars(TimeZone timeZone,
        GregorianCalendar[] daylightCalendars, GregorianCalendar[] standardCalendars) {

        if (null == timeZone || null == daylightCalendars || null == standardCalendars) {
            LogUtils.warn("CalendarUtils", "can not get DST calendars");
            return false;
        }

        int length = daylightCalendars.length;
        if (standardCalendars.length != length) {
            return false;
        }

        // On a false return, the arrays may already hold entries for earlier years.
        for (int yearIndex = 0; yearIndex < length; yearIndex++) {
            // The start date - midnight, Jan 1
            GregorianCalendar calendar = new GregorianCalendar(timeZone);
            // This is local midnight in the given zone, not in GMT.
            calendar.set(CURRENT_YEAR + yearIndex, Calendar.JANUARY, 1, 0, 0, 0);

            long yearStartMillis = calendar.getTimeInMillis();
            // Set the end date for a year
            long yearEndMillis = yearStartMillis + TimeUnit.DAYS.toMillis(365) +
                TimeUnit.HOURS.toMillis(6); // 365 days plus an extra buffer of 6 hours

            // Are we currently in daylight time at the start of the year?
            boolean isDaylightTime = timeZone.inDaylightTime(new Date(yearStartMillis));

            // The first search looks for the change away from the state at the year start. The
            // second searches the same window with the opposite flag.
            Optional<GregorianCalendar> optTransitionCalendar = findTransitionDate(timeZone,
                yearStartMillis, yearEndMillis, isDaylightTime);
            if (!optTransitionCalendar.isPresent()) {
                return false;
            }
            GregorianCalendar transitionCalendar = optTransitionCalendar.get();

            // If we are in daylight time, then this is initially the day we
            // transition to standard time. Else, it's the transition to daylight saving time
            if (isDaylightTime) {
                standardCalendars[yearIndex] = transitionCalendar;
            } else {
                daylightCalendars[yearIndex] = transitionCalendar;
            }

            optTransitionCalendar = findTransitionDate(timeZone, yearStartMillis, yearEndMillis,
                !isDaylightTime);
            if (!optTransitionCalendar.isPresent()) {
                return false;
            }

            transitionCalendar = optTransitionCalendar.get();
            if (isDaylightTime) {
                daylightCalendars[yearIndex] = transitionCalendar;
            } else {
                standardCalendars[yearIndex] = transitionCalendar;
            }
        }
        return true;
    }

    /**
     * Find a local-time transition date between a start time and end time, where the change from
     * DST to STD, or from STD to DST occurs. Transition dates are found with 1-minute precision.
     * If there is no transition, the method returns the Optional.empty().
     *
     * @param timeZone the timezone
     * @param start the start time for the search.
     * @param end the end time for the search.
     * @param fromDts if true, find a DST - to - STD transition. If false, do the opposite.
     * @return the transition calendar, or Optional.empty() if there is none
     */
    private static Optional<GregorianCalendar> findTransitionDate(TimeZone timeZone, long start,
        long end, boolean fromDts) {
        // The invariant is that transition only moves to probed instants whose state differs from
        // fromDts, and start only to instants whose state matches it. Once the gap is one minute
        // or less, start lies within a minute before a change.
        long transition = end;

        while (transition - start > TimeUnit.MINUTES.toMillis(1)) {
            long midpoint = (start + transition) / 2;
            // Probing midpoint + 1 keeps both bounds on instants that were actually tested.
            boolean inDaylightTime = timeZone.inDaylightTime(new Date(midpoint + 1));
            if (inDaylightTime != fromDts) {
                transition = midpoint + 1;
            } else {
                start = midpoint + 1;
            }
        }

        // If transition never moved, no probe found the opposite state inside the window.
        if (transition == end) {
            return Optional.empty();
        }

        GregorianCalendar transitionCalendar = new GregorianCalendar(timeZone);
        // The last matching instant is returned, not the first changed one;
        // transitionMillisToCalendarTime shifts it forward when writing.
        transitionCalendar.setTimeInMillis(start);
        return Optional.of(transitionCalendar);
    }

    /**
     * Given a set of yearly transition calendars, see if we can express this set as an RRULE.
     *
     * @param calendars transition calendars, one per year.
     * @return an RRule object if all calendars are consistent with an RRULE, Optional.empty() if
     *     not.
     */
    public static Optional<RRule> inferRRuleFromCalendars(GregorianCalendar[] calendars) {

        // If the first is null, all must be null; no transitions
        final GregorianCalendar firstCal = calendars[0];
        // A null at any later index also gives empty.
        if (null == firstCal) {
            return Optional.empty();
        }

        final int transitionMonth = firstCal.get(Calendar.MONTH);
        final int transitionDate = firstCal.get(Calendar.DATE);
        final int transitionDayOfWeek = firstCal.get(Calendar.DAY_OF_WEEK);
        final int transitionWeekOfMonth = firstCal.get(Calendar.WEEK_OF_MONTH);
        // This detects that the first year's transition fell in the last week of its month, which
        // allows a "last weekday" rule when later years land on a different week number.
        final int lastWeekOfMonth = firstCal.getActualMaximum(Calendar.WEEK_OF_MONTH);

        boolean useDow = false;
        boolean useDate = false;
        int weekOfMonth = transitionWeekOfMonth;
        // Every later year must share the month, then match either by weekday and week or by date.
        // Mixing the two kinds across years, or any other mismatch, gives empty.
        for (int i = 1; i < calendars.length; i++) {
            final GregorianCalendar currentCal = calendars[i];
            if (null == currentCal) {
                return Optional.empty();
            }

            if (currentCal.get(Calendar.MONTH) != transitionMonth) {
                return Optional.empty();
            }

            if (transitionDayOfWeek == currentCal.get(Calendar.DAY_OF_WEEK)) {
                if (useDate) {
                    return Optional.empty();
                }
                final int currentWeek = currentCal.get(Calendar.WEEK_OF_MONTH);
                if (weekOfMonth != currentWeek) {
                    // A week that differs from the first year's is accepted only when both fall in
                    // the last week of their months. From then on the week is -1, and each later
                    // year must also be in its last week.
                    if (weekOfMonth < 0 || weekOfMonth == lastWeekOfMonth) {
                        if (currentWeek != currentCal.getActualMaximum(Calendar.WEEK_OF_MONTH)) {
                            return Optional.empty();
                        }
                        weekOfMonth = -1;
                    } else {
                        return Optional.empty();
                    }
                }
                useDow = true;
            } else {
                if (transitionDate != currentCal.get(Calendar.DATE)) {
                    return Optional.empty();
                }
                if (useDow) {
                    return Optional.empty();
                }
                useDate = true;
            }
        }

        // With a single calendar neither flag gets set, so a DOW rule built from that calendar is
        // returned.
        if (useDate) {
            // Calendar.MONTH is zero-based, while BYMONTH runs from 1 to 12.
            RRule rrule = new RRule(transitionMonth + 1, transitionDate);
            return Optional.of(rrule);
        }
        RRule rrule = new RRule(transitionMonth + 1, transitionDayOfWeek, weekOfMonth);

        return Optional.of(rrule);
    }

    /**
     * Converts timezone transition millis to a DTSTART-style time String. The hour is moved one
     * ahead and a minute of 59 is written as 0, so that the time at the end of the transition is
     * output.
     */
    private static String transitionMillisToCalendarTime(long millis, TimeZone timeZone) {
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.setTimeInMillis(millis);
        StringBuilder sb = new StringBuilder();
        sb.append(calendar.get(Calendar.YEAR));
        sb.append(formatTwo(calendar.get(Calendar.MONTH) + 1));
        sb.append(formatTwo(calendar.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');
        // Seconds are always "00". An instant at 01:59 local gives "T020000", and one at 01:30
        // gives "T023000".
        sb.append(formatTwo(getTrueTransitionHour(calendar)));
        sb.append(formatTwo(getTrueTransitionMinute(calendar)));
        sb.append(formatTwo(0));
        return sb.toString();
    }

    public static int getTrueTransitionHour(GregorianCalendar cal) {
        // A null calendar gives -1, which formatTwo writes as "-1".
        if (cal == null) {
            LogUtils.info("CalendarUtils", "onCreate empty calendar");
            return -1;
        }
        // Hour 23 wraps to 0 without advancing the date.
        int hour = cal.get(Calendar.HOUR_OF_DAY) + 1;
        if (hour == 24) {
            // Don't set time to 24; wrap to 0 instead
            hour = 0;
        }
        return hour;
    }

    public static int getTrueTransitionMinute(GregorianCalendar cal) {
        if (cal == null) {
            LogUtils.info("CalendarUtils", "onCreate empty calendar");
            return -1;
        }
        int minute = cal.get(Calendar.MINUTE);
        // Only 59 is rounded; any other minute is kept as is.
        return (minute == 59) ? 0 : minute;
    }

}
