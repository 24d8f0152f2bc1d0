package com.huawei.mail.vcalendar;

import android.nfc.FormatException;

/**
 * Implementations fill one EventInfo from one component and may throw FormatException.
 */
public interface CalendarParser {
    /**
     * parse calendar event
     * 
     * @param baseComponent File event to be parsed
     * @param info Analytic data storage
     * @param calendarInfo File information
     * @return true if the parsing is successful otherwise return false.
     */
    boolean parseEvent(VcsCalParser.Component baseComponent, EventInfo info, CalendarInfo calendarInfo)
            throws FormatException;
}
