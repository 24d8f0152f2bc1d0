/*
 * Holds one message row for the UI, read column by column through CursorValues so that missing
 * columns become null, 0 or false. Address fields are kept as raw strings and split into RFC 822
 * entries only when asked for. The body is given as HTML whatever form it was stored in. Flag and
 * security bits are tested by mask.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.android.mail.providers.UIProvider.MessageColumns;

/** A message as the UI sees it: one row of EmailProvider's uimessage URIs. */
public class Message {
    /** messageFlags bit of a meeting invitation. */
    public static final int FLAG_CALENDAR_INVITE = 1 << 2;
    /**
     * Bits of security tested by isSecured and isEncrypted; a value of 0x11 sets both.
     */
    private static final int SECURITY_SMIME = 1;
    private static final int SECURITY_ENCRYPTED = 0x10;

    public long id;
    public String serverId;
    public Uri uri;
    public long conversationId;
    public String subject;
    public String snippet;
    public String from;
    public String to;
    public String cc;
    public String bcc;
    public String replyTo;
    public long dateReceivedMs;
    public String bodyHtml;
    public String bodyText;
    public int quotedTextOffset;
    public boolean hasAttachments;
    public Uri attachmentListUri;
    public long messageFlags;
    public long accountKey;
    public long mailboxKey;
    public Uri accountUri;
    public boolean read;
    public boolean seen;
    public boolean starred;
    public int mLoadedStatus;
    public int security;
    public String meetingInfo;
    public int priority;
    public boolean alwaysShowImages;

    /**
     * Leaves every field at its Java default, for callers that fill in the fields themselves.
     */
    public Message() {
    }

    /**
     * Reads the cursor's current row; columns the cursor lacks do not throw.
     */
    public Message(Cursor c) {
        id = CursorValues.getLong(c, MessageColumns.ID);
        serverId = CursorValues.getString(c, MessageColumns.SERVER_ID);
        uri = CursorValues.getUri(c, MessageColumns.URI);
        conversationId = CursorValues.getLong(c, MessageColumns.CONVERSATION_ID);
        subject = CursorValues.getString(c, MessageColumns.SUBJECT);
        snippet = CursorValues.getString(c, MessageColumns.SNIPPET);
        from = CursorValues.getString(c, MessageColumns.FROM);
        to = CursorValues.getString(c, MessageColumns.TO);
        cc = CursorValues.getString(c, MessageColumns.CC);
        bcc = CursorValues.getString(c, MessageColumns.BCC);
        replyTo = CursorValues.getString(c, MessageColumns.REPLY_TO);
        dateReceivedMs = CursorValues.getLong(c, MessageColumns.DATE_RECEIVED_MS);
        bodyHtml = CursorValues.getString(c, MessageColumns.BODY_HTML);
        bodyText = CursorValues.getString(c, MessageColumns.BODY_TEXT);
        quotedTextOffset = CursorValues.getInt(c, MessageColumns.QUOTE_START_POS);
        hasAttachments = CursorValues.getBoolean(c, MessageColumns.HAS_ATTACHMENTS);
        attachmentListUri = CursorValues.getUri(c, MessageColumns.ATTACHMENT_LIST_URI);
        messageFlags = CursorValues.getLong(c, MessageColumns.MESSAGE_FLAGS);
        accountKey = CursorValues.getLong(c, MessageColumns.ACCOUNT_KEY);
        mailboxKey = CursorValues.getLong(c, MessageColumns.MAILBOX_KEY);
        accountUri = CursorValues.getUri(c, MessageColumns.ACCOUNT_URI);
        read = CursorValues.getBoolean(c, MessageColumns.READ);
        seen = CursorValues.getBoolean(c, MessageColumns.SEEN);
        starred = CursorValues.getBoolean(c, MessageColumns.STARRED);
        mLoadedStatus = CursorValues.getInt(c, MessageColumns.LOADED_STATUS);
        security = CursorValues.getInt(c, MessageColumns.SECURITY);
        meetingInfo = CursorValues.getString(c, MessageColumns.MEETING_INFO);
        priority = CursorValues.getInt(c, MessageColumns.PRIORITY);
        alwaysShowImages = CursorValues.getBoolean(c, MessageColumns.ALWAYS_SHOW_IMAGES);
    }

    public String getFrom() {
        return from;
    }

    public String[] getFromAddresses() {
        return tokenize(from);
    }

    public String[] getToAddresses() {
        return tokenize(to);
    }

    public String[] getCcAddresses() {
        return tokenize(cc);
    }

    public String[] getBccAddresses() {
        return tokenize(bcc);
    }

    /**
     * Null or empty input gives an empty array rather than null, so callers can loop without a
     * check.
     */
    private static String[] tokenize(String list) {
        if (TextUtils.isEmpty(list)) {
            return new String[0];
        }
        // Each token's toString gives its RFC 822 form, with name and address together, so two
        // comma-separated recipients give two entries.
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(list);
        String[] result = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            result[i] = tokens[i].toString();
        }
        return result;
    }

    /** The body as HTML; a text body is escaped and its line breaks kept. */
    public String getBodyAsHtml() {
        // HTML wins when both bodies exist; with neither, the result is an empty string.
        if (!TextUtils.isEmpty(bodyHtml)) {
            return bodyHtml;
        }
        if (!TextUtils.isEmpty(bodyText)) {
            // Escaping must come before the newline replacement, or the inserted <br> would itself
            // be escaped. The text a<b, a line break, then c becomes a&lt;b<br>c.
            return TextUtils.htmlEncode(bodyText).replace("\n", "<br>");
        }
        return "";
    }

    public boolean isFlaggedCalendarInvite() {
        // messageFlags 6 includes the bit with value 4, so it counts as an invite.
        return (messageFlags & FLAG_CALENDAR_INVITE) != 0;
    }

    public boolean isSecured() {
        return (security & SECURITY_SMIME) != 0;
    }

    public boolean isEncrypted() {
        return (security & SECURITY_ENCRYPTED) != 0;
    }

    @Override
    public String toString() {
        return "[Message " + id + "]";
    }
}
