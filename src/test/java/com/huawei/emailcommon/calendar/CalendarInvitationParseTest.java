/*
 * Writes iCalendar text to a cache file, hands its file URI to CalendarParser.parse, and reads the
 * packed string it returns through PackedString keys such as TITLE, LOC, UID, DTSTART, DTEND,
 * ALLDAY and ORGMAIL. The cases cover quoted-printable locations with and without a charset, times
 * with and without a zone, and a file that does not exist. Times are compared as epoch
 * milliseconds through Utility.parseEmailDateTimeToMillis, so the checks do not depend on the text
 * form the parser writes for them.
 */
package com.huawei.emailcommon.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.utility.Utility;
import com.huawei.pluginresources.LanguageMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * An invitation attachment as the calendar card reads it (CalendarCardView's parse task):
 * CalendarParser.parse(context, uri) gives the meeting info the card shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarInvitationParseTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void forgetApplication() {
        // Clears the language manager's static instance after each test, so the next test, run
        // with a new application, builds its own instead of reusing this one's.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /**
     * Each call overwrites the same invite.ics in the cache directory, so a test parses only its
     * own calendar text, written as UTF-8 bytes.
     */
    private String parseAttachment(String ics) throws Exception {
        File file = new File(mContext.getCacheDir(), "invite.ics");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(ics.getBytes(StandardCharsets.UTF_8));
        }
        return new CalendarParser().parse(mContext, Uri.fromFile(file));
    }

    @Test
    public void invitationGivesSummaryTimesAndOrganizer() throws Exception {
        String info = parseAttachment("BEGIN:VCALENDAR\r\n"
                + "VERSION:2.0\r\n"
                + "METHOD:REQUEST\r\n"
                + "BEGIN:VEVENT\r\n"
                + "UID:meeting-42@example.com\r\n"
                + "SUMMARY:Quarterly review\r\n"
                + "LOCATION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Salle =C3=A9t=C3=A9 2\r\n"
                + "DTSTART:20250310T140000Z\r\n"
                + "DTEND:20250310T153000Z\r\n"
                + "ORGANIZER;CN=Boss:mailto:Boss@Example.com\r\n"
                + "ATTENDEE;CN=Me:mailto:me@example.com\r\n"
                + "END:VEVENT\r\n"
                + "END:VCALENDAR\r\n");
        PackedString meeting = new PackedString(info);
        assertEquals("Quarterly review", meeting.get("TITLE"));
        assertEquals("Salle \u00e9t\u00e9 2", meeting.get("LOC"));
        assertEquals("meeting-42@example.com", meeting.get("UID"));
        // The end lies 5,400,000 ms after the start: the 90 minutes from 14:00 to 15:30 UTC.
        assertEquals(1741615200000L, Utility.parseEmailDateTimeToMillis(meeting.get("DTSTART")));
        assertEquals(1741620600000L, Utility.parseEmailDateTimeToMillis(meeting.get("DTEND")));
        // No ALLDAY key is written for an event whose DTSTART carries a time of day.
        assertEquals(null, meeting.get("ALLDAY"));
        // The organizer comes back as a header the Address parser reads: the mixed-case mailto
        // address lower-cased, and the CN parameter as the personal name.
        assertEquals("boss@example.com", com.android.emailcommon.mail.Address.fromHeader(
                meeting.get("ORGMAIL"))[0].getAddress());
        assertEquals("Boss", com.android.emailcommon.mail.Address.fromHeader(
                meeting.get("ORGMAIL"))[0].getPersonal());
    }

    @Test
    public void quotedPrintableWithoutCharsetDecodesAsUtf8() throws Exception {
        String info = parseAttachment("BEGIN:VCALENDAR\r\n"
                + "VERSION:2.0\r\n"
                + "METHOD:REQUEST\r\n"
                + "BEGIN:VEVENT\r\n"
                + "UID:meeting-43@example.com\r\n"
                + "SUMMARY:Lunch\r\n"
                + "LOCATION;ENCODING=QUOTED-PRINTABLE:Caf=C3=A9 room\r\n"
                + "DTSTART:20250310T120000Z\r\n"
                + "DTEND:20250310T130000Z\r\n"
                + "END:VEVENT\r\n"
                + "END:VCALENDAR\r\n");
        // With no CHARSET parameter, the two bytes must still decode together as UTF-8 and not as
        // one character per byte.
        assertEquals("Caf\u00e9 room", new PackedString(info).get("LOC"));
    }

    @Test
    public void meetingTimeWithoutZoneIsReadAsUtc() throws Exception {
        String info = parseAttachment("BEGIN:VCALENDAR\r\n"
                + "VERSION:2.0\r\n"
                + "METHOD:REQUEST\r\n"
                + "BEGIN:VEVENT\r\n"
                + "UID:meeting-44@example.com\r\n"
                + "SUMMARY:Standup\r\n"
                + "DTSTART:20250310T140000\r\n"
                + "DTEND:20250310T153000\r\n"
                + "END:VEVENT\r\n"
                + "END:VCALENDAR\r\n");
        PackedString meeting = new PackedString(info);
        // These are the same millisecond values as the Z-suffixed times of the first test, so a
        // time with no zone and no TZID is read as UTC.
        assertEquals(1741615200000L, Utility.parseEmailDateTimeToMillis(meeting.get("DTSTART")));
        assertEquals(1741620600000L, Utility.parseEmailDateTimeToMillis(meeting.get("DTEND")));
    }

    @Test
    public void unreadableCalendarGivesNothing() {
        // This file is never written: a URI that can't be read yields an empty string and not an
        // exception.
        assertEquals("", new CalendarParser().parse(mContext,
                Uri.fromFile(new File(mContext.getCacheDir(), "missing.ics"))));
    }
}
