/*
 * Static helpers that each write one message field into a caller's ContentValues under the
 * matching MessageColumns key. A caller fills one ContentValues by calling several of them in any
 * order. Address arrays are flattened into one separator-joined string; every other value is
 * stored exactly as passed. A later put of the same key replaces the earlier value.
 */
package com.android.mail.providers;

import android.content.ContentValues;
import android.text.TextUtils;

import com.android.mail.providers.UIProvider.MessageColumns;

/** Puts the fields of a message that is sent or saved into the values handed to the provider. */
public final class MessageModification {
    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private MessageModification() {
    }

    /**
     * The To, Cc and Bcc helpers all go through join, so each column holds one string rather than
     * an array.
     */
    public static void putToAddresses(ContentValues values, String[] addresses) {
        values.put(MessageColumns.TO, join(addresses));
    }

    public static void putCcAddresses(ContentValues values, String[] addresses) {
        values.put(MessageColumns.CC, join(addresses));
    }

    public static void putBccAddresses(ContentValues values, String[] addresses) {
        values.put(MessageColumns.BCC, join(addresses));
    }

    /**
     * A null array becomes the empty string rather than a null value, so the column is always set;
     * e.g. {"a@x", "b@y"} gives "a@x,b@y" with UIProvider.EMAIL_SEPARATOR, and a one-element array
     * gives that element alone.
     */
    private static String join(String[] addresses) {
        return addresses == null ? "" : TextUtils.join(UIProvider.EMAIL_SEPARATOR, addresses);
    }

    public static void putCustomFromAddress(ContentValues values, String from) {
        // A null from is stored as a null value under the key; ContentValues keeps the key in that
        // case.
        values.put(MessageColumns.CUSTOM_FROM_ADDRESS, from);
    }

    public static void putSubject(ContentValues values, String subject) {
        values.put(MessageColumns.SUBJECT, subject);
    }

    public static void putMIMEReferencesInfo(ContentValues values, String references) {
        values.put(MessageColumns.REFERENCES, references);
    }

    public static void putAggregationId(ContentValues values, String aggregationId) {
        values.put(MessageColumns.AGGREGATION_ID, aggregationId);
    }

    public static void putChatId(ContentValues values, String chatId) {
        values.put(MessageColumns.CHAT_ID, chatId);
    }

    public static void putQuoteStartPos(ContentValues values, int quoteStartPos) {
        values.put(MessageColumns.QUOTE_START_POS, quoteStartPos);
    }

    public static void putForward(ContentValues values, boolean forward) {
        // Booleans are stored as Boolean values; ints such as the quote start position, draft
        // type, priority and flags are stored as Integer.
        values.put(MessageColumns.FORWARD, forward);
    }

    public static void putAppendRefMessageContent(ContentValues values, boolean append) {
        values.put(MessageColumns.APPEND_REF_MESSAGE_CONTENT, append);
    }

    public static void putDraftType(ContentValues values, int draftType) {
        values.put(MessageColumns.DRAFT_TYPE, draftType);
    }

    public static void putBody(ContentValues values, String body) {
        values.put(MessageColumns.BODY_TEXT, body);
    }

    public static void putBodyHtml(ContentValues values, String body) {
        values.put(MessageColumns.BODY_HTML, body);
    }

    public static void putRefMessageId(ContentValues values, String uri) {
        values.put(MessageColumns.REF_MESSAGE_ID, uri);
    }

    public static void putMeetingInfo(ContentValues values, String meetingInfo) {
        values.put(MessageColumns.MEETING_INFO, meetingInfo);
    }

    public static void putPriorityInfo(ContentValues values, int priority) {
        values.put(MessageColumns.PRIORITY, priority);
    }

    public static void putMessageFlags(ContentValues values, int flags) {
        values.put(MessageColumns.MESSAGE_FLAGS, flags);
    }
}
