/*
 * Supplies calendar parsers: each call returns a new CalendarParserV20, whatever the version.
 */
package com.huawei.mail.vcalendar;

public class CalendarFactory {
    private CalendarFactory() {
    }

    public static CalendarParser getCalendarParser(CalendarInfo info) {
        return new CalendarParserV20(info);
    }
}
