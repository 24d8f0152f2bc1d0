/*
 * Turns a calendar attachment of an email into meeting-card data stored on its message. An
 * attachment with one of three calendar MIME types is parsed by CalendarParser from its content
 * URI, and the packed result is written to the message's meetingInfo column together with a flag
 * bit. The two public entry points differ only in how they exclude messages with several
 * calendars: one counts the message's calendar attachments itself, the other relies on the
 * caller's flag. A message that already has meetingInfo is not overwritten, so the first calendar
 * saved is kept.
 */
package com.huawei.emailcommon.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Message;

public class CalendarCardUtils {
    private CalendarCardUtils() {
    }

    /**
     * Counts the message's calendar attachments first and parses only when exactly one exists, so
     * a message with two invitations gets no card.
     */
    public static void processCalendarFileToCard(Context context, Attachment attachment) {
        if ((context == null) || (attachment == null)) {
            LogUtils.warn("CalendarCardUtils", "context or attachment is null");
            return;
        }
        if (isCalendar(attachment.mMimeType) && isNeedToParserData(context, attachment.mMessageKey)) {
            parseCalendarFileToCard(context, attachment);
        } else {
            LogUtils.warn("CalendarCardUtils", "attachment mimeType is " + attachment.mMimeType);
        }
    }

    /**
     * Skips the attachment lookup and returns at once when the caller reports several calendars;
     * otherwise only the MIME type is checked.
     */
    public static void processCalendarFileToCard(Context context, Attachment attachment, boolean hasMultipleCalendars) {
        if ((context == null) || (attachment == null) || (hasMultipleCalendars)) {
            LogUtils.warn("CalendarCardUtils", "hasMultipleCalendars " + hasMultipleCalendars);
            return;
        }
        if (isCalendar(attachment.mMimeType)) {
            parseCalendarFileToCard(context, attachment);
        } else {
            LogUtils.warn("CalendarCardUtils", "attachment mimeType is " + attachment.mMimeType);
        }
    }

    /**
     * A messageId of 0 passes the guard; only negative ids are rejected. An empty meetingInfo,
     * which is what a failed parse yields, leaves the message untouched.
     */
    public static void saveMessageMeetingInfo(Context context, String meetingInfo, long messageId) {
        if ((context == null) || (TextUtils.isEmpty(meetingInfo)) || (messageId < 0)) {
            LogUtils.warn("CalendarCardUtils", "context is null or meetingInfo is not empty");
            return;
        }
        Message oldMessage = Message.restoreMessageWithId(context, messageId);
        if (oldMessage == null) {
            LogUtils.warn("CalendarCardUtils", "can not find message by id " + messageId);
            return;
        }
        // Writes only when no meetingInfo is stored yet, so a repeat call for the same message
        // keeps the first value.
        if (TextUtils.isEmpty(oldMessage.mMeetingInfo)) {
            ContentValues newMessageValues = getNewConstantValues(meetingInfo, oldMessage);
            oldMessage.update(context, newMessageValues);
        } else {
            LogUtils.warn("CalendarCardUtils", "meetingInfo is existed");
        }
    }

    private static void parseCalendarFileToCard(Context context, Attachment attachment) {
        LogUtils.debug("CalendarCardUtils", "parseCalendarFileToCard");
        // Parse failures come back as an empty string, which saveMessageMeetingInfo rejects, so no
        // flag is set for a calendar that could not be read.
        String vCsMessage = getMeetingInfo(context, attachment);
        saveMessageMeetingInfo(context, vCsMessage, attachment.mMessageKey);
    }

    private static String getMeetingInfo(Context context, Attachment attachment) {
        String mContentUri = attachment.mContentUri;
        if (TextUtils.isEmpty(mContentUri)) {
            LogUtils.warn("CalendarCardUtils", "uri is null");
            return "";
        }
        CalendarParser parser = new CalendarParser();
        // A new parser is made per attachment, which matters because CalendarParser keeps timezone
        // values in fields it never resets.
        return parser.parse(context, Uri.parse(attachment.filterContentUri()));
    }

    private static ContentValues getNewConstantValues(String meetingInfo, Message oldMessage) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("meetingInfo", meetingInfo);
        // mark the message as having its calendar parsed
        int newFlag = oldMessage.mFlags | 0x200;
        // The OR keeps every existing bit: flags 0x1 are stored as 0x201, and flags already
        // holding 0x200 are stored unchanged.
        updateValues.put("flags", newFlag);
        return updateValues;
    }

    private static boolean isNeedToParserData(Context context, long messageId) {
        int needParserAttachmentCount = 0;
        Attachment[] attachments = Attachment.restoreAttachmentsWithMessageId(context, messageId);
        for (Attachment attachment : attachments) {
            String mimeType = attachment.mMimeType;
            if (!TextUtils.isEmpty(mimeType) && isCalendar(mimeType)) {
                needParserAttachmentCount++;
            }
        }
        // Exactly one is required: zero calendar attachments, or two and more, both give false.
        if (needParserAttachmentCount == 1) {
            return true;
        }
        return false;
    }

    private static boolean isCalendar(String mimeType) {
        // Case is ignored, and a null type matches none of the three strings, giving false.
        return "text/calendar".equalsIgnoreCase(mimeType)
                || "text/x-calendar".equalsIgnoreCase(mimeType)
                || "text/x-vcalendar".equalsIgnoreCase(mimeType);
    }
}
