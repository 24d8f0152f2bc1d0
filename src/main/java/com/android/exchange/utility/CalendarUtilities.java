/*
 * Static calendar helpers for the Exchange layer. They check protocol versions, convert all-day
 * and instance times, and map an attendee status to an outgoing meeting flag.
 * createMessageForEntity takes that flag, picks the iCalendar PARTSTAT and subject prefix, and
 * writes a METHOD:REPLY body with UTC times. It attaches that body to a new message addressed to
 * the event's organizer. The message is only built here, not saved or sent.
 */
package com.android.exchange.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.Eas;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar helpers of the Exchange layer: protocol support checks, time conversions, and the
 * reply mail (with its iCalendar REPLY part) that answers a meeting request.
 */
public class CalendarUtilities {
    /** Message flags of an outgoing meeting reply. */
    public static final int FLAG_OUTGOING_MEETING_ACCEPT = 1 << 6;
    /**
     * Each flag is its own bit (64, 128, 256), so it can sit in a message's mFlags next to other
     * bits.
     */
    public static final int FLAG_OUTGOING_MEETING_DECLINE = 1 << 7;
    public static final int FLAG_OUTGOING_MEETING_TENTATIVE = 1 << 8;

    /**
     * Shared by the all-day conversion and the iCalendar timestamps.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private CalendarUtilities() {
    }

    /** MeetingResponse on calendar items (not only on invitation mails) came with EAS 14.0. */
    public static boolean isSupportCalendarMeetingResponse(double protocolVersion) {
        // For example, 12.1 gives false and 14.0 or 14.1 gives true.
        return protocolVersion >= 14.0;
    }

    /** The platform calendar shows each synced folder as its own calendar. */
    public static boolean isSupportSubFolder() {
        return true;
    }

    public static boolean getIntegerValueAsBoolean(ContentValues values, String key) {
        // A missing key or 0 gives false, and any other value (for example 2) gives true.
        Integer value = values.getAsInteger(key);
        return value != null && value != 0;
    }

    /** An all-day time (midnight UTC) as midnight of the same date in timeZone. */
    public static long getLocalAllDayCalendarTime(long time, TimeZone timeZone) {
        // The date fields are read in UTC and set again at local midnight. For example,
        // 2010-03-10T00:00Z in a UTC+8 zone becomes 2010-03-09T16:00Z, which is 8 hours earlier.
        GregorianCalendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis(time);
        GregorianCalendar local = new GregorianCalendar(timeZone);
        // Without clear() the local calendar would keep the current time of day, and the result
        // would not be midnight.
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    /** The EAS form of an instance time, e.g. 2010-03-10T22:00:00.000Z. */
    public static String millisToEasInstanceTime(long millis) {
        // Locks the shared Eas.DATE_FORMAT so that concurrent callers do not format with it at the
        // same time.
        synchronized (Eas.DATE_FORMAT) {
            return Eas.DATE_FORMAT.format(new Date(millis));
        }
    }

    public static int getOutgoingMeetingFlag(int attendeeStatus) {
        // Any other status, such as none or invited, gives 0, and createMessageForEntity returns
        // null for 0.
        switch (attendeeStatus) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                return FLAG_OUTGOING_MEETING_ACCEPT;
            case Attendees.ATTENDEE_STATUS_DECLINED:
                return FLAG_OUTGOING_MEETING_DECLINE;
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                return FLAG_OUTGOING_MEETING_TENTATIVE;
            default:
                return 0;
        }
    }

    /**
     * The mail that tells the organizer of the event about our answer (messageFlag), with an
     * iCalendar METHOD:REPLY attachment; null when the event has no organizer or the answer is
     * not a reply.
     */
    public static EmailContent.Message createMessageForEntity(Context context, Entity entity, int messageFlag,
            String subject, Account account) {
        ContentValues values = entity.getEntityValues();
        String organizer = values.getAsString(Events.ORGANIZER);
        String partStat;
        String prefix;
        // The flag must equal one of the three exactly. A combined value such as ACCEPT|DECLINE
        // falls through to null.
        if (messageFlag == FLAG_OUTGOING_MEETING_ACCEPT) {
            partStat = "ACCEPTED";
            prefix = "Accepted: ";
        } else if (messageFlag == FLAG_OUTGOING_MEETING_DECLINE) {
            partStat = "DECLINED";
            prefix = "Declined: ";
        } else if (messageFlag == FLAG_OUTGOING_MEETING_TENTATIVE) {
            partStat = "TENTATIVE";
            prefix = "Tentative: ";
        } else {
            return null;
        }
        // Checked only after the flag, so a bad flag returns null even when an organizer is
        // present.
        if (TextUtils.isEmpty(organizer)) {
            return null;
        }
        // A non-empty subject from the caller takes the place of the event title, which may still
        // be null.
        String title = !TextUtils.isEmpty(subject) ? subject : values.getAsString(Events.TITLE);
        // SYNC_DATA2 comes first and _SYNC_ID is the fallback. When both are null, no UID line is
        // written.
        String uid = values.getAsString(Events.SYNC_DATA2);
        if (TextUtils.isEmpty(uid)) {
            uid = values.getAsString(Events._SYNC_ID);
        }
        // A new formatter on each call, set to UTC. For example, 22:00 UTC on 2010-03-10 is
        // written as 20100310T220000Z.
        SimpleDateFormat ics = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        ics.setTimeZone(UTC);
        StringBuilder sb = new StringBuilder();
        // Every iCalendar line ends in CRLF, which the format requires.
        sb.append("BEGIN:VCALENDAR\r\nMETHOD:REPLY\r\nPRODID:Exchange\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n");
        if (uid != null) {
            sb.append("UID:").append(uid).append("\r\n");
        }
        // DTSTAMP is the time of building, while DTSTART and DTEND are left out when their values
        // are missing.
        sb.append("DTSTAMP:").append(ics.format(new Date())).append("\r\n");
        Long start = values.getAsLong(Events.DTSTART);
        if (start != null) {
            sb.append("DTSTART:").append(ics.format(new Date(start))).append("\r\n");
        }
        Long end = values.getAsLong(Events.DTEND);
        if (end != null) {
            sb.append("DTEND:").append(ics.format(new Date(end))).append("\r\n");
        }
        sb.append("SUMMARY:").append(title == null ? "" : title).append("\r\n");
        sb.append("ORGANIZER:MAILTO:").append(organizer).append("\r\n");
        // The replying attendee is the account's own address, with the PARTSTAT picked from the
        // flag.
        sb.append("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=").append(partStat).append(";RSVP=FALSE:MAILTO:")
                .append(account.mEmailAddress).append("\r\n");
        sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");

        EmailContent.Message msg = new EmailContent.Message();
        // The reply keeps the caller's flag, so its kind of answer can be read from the stored
        // message.
        msg.mFlags = messageFlag;
        msg.mTimeStamp = System.currentTimeMillis();
        msg.mFrom = account.mEmailAddress;
        msg.mTo = organizer;
        // For example, FLAG_OUTGOING_MEETING_ACCEPT with title "Review" gives "Accepted: Review",
        // and the body text is the same.
        msg.mSubject = prefix + (title == null ? "" : title);
        msg.mText = msg.mSubject;
        msg.mFlagRead = true;
        msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        EmailContent.Attachment att = new EmailContent.Attachment();
        att.mFileName = "invite.ics";
        att.mMimeType = "text/calendar; method=REPLY";
        // Encoded as UTF-8, so mSize counts bytes, not characters.
        att.mContentBytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        att.mSize = att.mContentBytes.length;
        msg.mAttachments = new ArrayList<>();
        msg.mAttachments.add(att);
        msg.mFlagAttachment = true;
        return msg;
    }
}
