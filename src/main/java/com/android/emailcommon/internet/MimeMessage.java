/*
 * Holds an email message's header fields and body, and reads or writes the message in MIME form.
 * Parsing buffers the whole stream and hands it to parseEntity. parseEntity turns header lines
 * into raw header fields, joining folded continuation lines. It then either stores the rest
 * through MimeUtility.decodeBody, or, for a multipart with a boundary, cuts the rest at boundary
 * lines and parses each piece recursively into a MimeBodyPart. Address and date getters parse
 * header fields on first use and cache the result, and the matching setters update both the header
 * and the cache. writeTo first makes sure a Message-ID exists, then writes the header fields, a
 * blank line and the body.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Multipart;
import com.android.emailcommon.mail.Part;

import org.apache.commons.io.IOUtils;


import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/** A MIME message: parsed from a stream, or built and written out. */
public class MimeMessage extends Message {
    /**
     * Shared by all instances; in this class only generateMessageId draws from it.
     */
    private static final Random sRandom = new Random();
    /**
     * Matches CRLF or a bare LF, so setExtendedHeader can strip line breaks and keep each extended
     * value on one line.
     */
    private static final Pattern END_OF_LINE = Pattern.compile("\r?\n");

    /**
     * Null until first use; reach it only through getMimeHeaders, which creates it on demand.
     */
    private MimeHeader mHeader;
    /**
     * A separate store from mHeader, created only when a non-null extended value is first set;
     * writeTo does not write it.
     */
    private MimeHeader mExtendedHeader;
    /**
     * Caches for the address headers: null means not parsed yet. parse resets them, and the
     * address setters overwrite them along with the header.
     */
    private Address[] mFrom;
    private Address[] mTo;
    private Address[] mCc;
    private Address[] mBcc;
    private Address[] mReplyTo;
    /**
     * Cache for getSentDate, filled on the first successful parse of the Date header or by
     * setSentDate.
     */
    private Date mSentDate;
    private Body mBody;
    /**
     * Returned unchanged by getSize; parse does not touch it.
     */
    protected int mSize;
    /** Set while parsing, so that a message with no Message-ID gets none made up. */
    private boolean mInhibitLocalMessageId = false;

    /**
     * The header store is still created lazily, on the first header access.
     */
    public MimeMessage() {
        mHeader = null;
    }

    public MimeMessage(InputStream in) throws IOException, MessagingException {
        parse(in);
    }

    /** A new Message-ID: random letters at the local host name. */
    public static String generateMessageId() {
        // Builds "<", then 24 random base-36 digits (each 0-9 or a-z), then a dot and the current
        // time in milliseconds, then a fixed host part and ">".
        StringBuilder sb = new StringBuilder("<");
        for (int i = 0; i < 24; i++) {
            sb.append(Integer.toString(sRandom.nextInt(36), 36));
        }
        sb.append(".").append(Long.toString(System.currentTimeMillis())).append("@email.android.com>");
        return sb.toString();
    }

    protected void parse(InputStream in) throws IOException, MessagingException {
        // Clearing the headers and every cached field lets the same object be parsed again without
        // mixing in values from an earlier message.
        getMimeHeaders().clear();
        mInhibitLocalMessageId = true;
        mFrom = null;
        mTo = null;
        mCc = null;
        mBcc = null;
        mReplyTo = null;
        mSentDate = null;
        mBody = null;
        // The whole message is held in memory as one array, so all the offsets below index into
        // this single buffer.
        byte[] data = IOUtils.toByteArray(in);
        // The message itself is the top-level part and covers all bytes, from 0 to data.length.
        parseEntity(this, data, 0, data.length);
    }

    private MimeHeader getMimeHeaders() {
        if (mHeader == null) {
            mHeader = new MimeHeader();
        }
        return mHeader;
    }

    @Override
    public Date getReceivedDate() throws MessagingException {
        // No received date is tracked for a MIME message, so this is always null.
        return null;
    }

    @Override
    public Date getSentDate() throws MessagingException {
        // Only a successful parse is cached; if the Date header is missing or unparsable,
        // mSentDate stays null and the header is read again on the next call.
        if (mSentDate == null) {
            String date = MimeUtility.unfoldAndDecode(getFirstHeader("Date"));
            if (date != null) {
                mSentDate = parseDate(date);
            }
        }
        return mSentDate;
    }

    /** Reads an RFC 2822 date, with or without the day name and a trailing comment. */
    static Date parseDate(String date) {
        // Drops a trailing parenthesized comment and the white space around it, so "... +0200
        // (CEST)" becomes "... +0200". The match is greedy: it runs from the first "(" to the end
        // whenever the text ends with ")".
        String d = date.replaceAll("\\s*\\(.*\\)\\s*$", "").trim();
        // Forms are tried in order and the first that parses wins. A new formatter is made for
        // each attempt, so no formatter is shared between calls. Locale.US keeps English day and
        // month names parseable whatever the default locale.
        for (String pattern : new String[] {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
                "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm:ss z"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(d);
            } catch (java.text.ParseException e) {
                // try the next form
            }
        }
        // Null when none of the four forms matches.
        return null;
    }

    @Override
    public void setSentDate(Date sentDate) throws MessagingException {
        // Writes the day as two digits and the zone as a numeric offset, so day 5 is written as
        // "05".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        setHeader("Date", dateFormat.format(sentDate));
        mSentDate = sentDate;
    }

    @Override
    public String getContentType() throws MessagingException {
        String contentType = getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE);
        // When there is no Content-Type header, the MIME default text/plain is reported.
        return contentType == null ? "text/plain" : contentType;
    }

    @Override
    public String getDisposition() throws MessagingException {
        return getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION);
    }

    @Override
    public String getContentId() throws MessagingException {
        String contentId = getFirstHeader(MimeHeader.HEADER_CONTENT_ID);
        // After trimming, one leading "<" and one trailing ">" are removed, so " <img1> " gives
        // "img1".
        return contentId == null ? null : contentId.trim().replaceAll("^<|>$", "");
    }

    @Override
    public String getMimeType() throws MessagingException {
        // Only the type before the first ';' is kept, so "text/html; charset=utf-8" gives
        // "text/html".
        return MimeUtility.getHeaderParameter(getContentType(), null);
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        return getMimeType().equalsIgnoreCase(mimeType);
    }

    @Override
    public int getSize() throws MessagingException {
        return mSize;
    }

    @Override
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        // Each recipient type is cached on its own. A header changed later through setHeader does
        // not refresh a list that is already cached, but setRecipients does.
        if (type == RecipientType.TO) {
            if (mTo == null) {
                mTo = parseAddresses(getFirstHeader("To"));
            }
            return mTo;
        } else if (type == RecipientType.CC) {
            if (mCc == null) {
                mCc = parseAddresses(getFirstHeader("CC"));
            }
            return mCc;
        } else if (type == RecipientType.BCC) {
            if (mBcc == null) {
                mBcc = parseAddresses(getFirstHeader("BCC"));
            }
            return mBcc;
        }
        // Any other type, including null, is rejected here.
        throw new MessagingException("Unrecognized recipient type.");
    }

    @Override
    public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        // Any type other than TO or CC, including null, is written as BCC here, whereas
        // getRecipients throws for types it does not know.
        final String name = type == RecipientType.TO ? "To" : type == RecipientType.CC ? "CC" : "BCC";
        if (addresses == null || addresses.length == 0) {
            removeHeader(name);
        } else {
            // The second argument to fold counts the "Name: " prefix already on the line; for "To"
            // that is 2 + 2 = 4 columns.
            setHeader(name, MimeUtility.fold(Address.toHeader(addresses), name.length() + 2));
        }
        if (type == RecipientType.TO) {
            // The cache takes the caller's array, so later getRecipients calls return that array
            // rather than reparsing the header.
            mTo = addresses;
        } else if (type == RecipientType.CC) {
            mCc = addresses;
        } else {
            mBcc = addresses;
        }
    }

    /** Parses an address header; with illegal addresses allowed, unparsable text is kept. */
    private Address[] parseAddresses(String header) {
        // Folded lines are joined before parsing, so addresses split across header lines parse as
        // one list.
        String list = MimeUtility.unfold(header);
        Address[] addresses = Address.parse(list);
        // mAllowIllegalAddress is inherited. When it is set and nothing parses from non-blank
        // text, the whole RFC 2047-decoded text becomes one Address, so the sender or recipient is
        // still shown. Otherwise the parsed array, which may be empty, is returned.
        if (addresses.length == 0 && mAllowIllegalAddress && list != null && list.trim().length() > 0) {
            return new Address[] {new Address(MimeUtility.decode(list.trim()))};
        }
        return addresses;
    }

    @Override
    public String getSubject() throws MessagingException {
        // Null when there is no Subject header; otherwise it is unfolded and RFC 2047 encoded
        // words are decoded.
        return MimeUtility.unfoldAndDecode(getFirstHeader("Subject"));
    }

    @Override
    public void setSubject(String subject) throws MessagingException {
        // 9 is the width of "Subject: " on the header line; non-ASCII subjects become UTF-8
        // encoded words before folding.
        setHeader("Subject", MimeUtility.foldAndEncode2(subject, 9));
    }

    @Override
    public Address[] getFrom() throws MessagingException {
        // Falls back to Sender when From is missing or empty. The result is cached even when it is
        // empty, so the headers are not parsed again.
        if (mFrom == null) {
            String list = getFirstHeader("From");
            if (list == null || list.length() == 0) {
                list = getFirstHeader("Sender");
            }
            mFrom = parseAddresses(list);
        }
        return mFrom;
    }

    @Override
    public void setFrom(Address from) throws MessagingException {
        if (from != null) {
            // 6 is the width of "From: " on the header line.
            setHeader("From", MimeUtility.fold(from.toHeader(), 6));
            mFrom = new Address[] {from};
        } else {
            removeHeader("From");
            mFrom = null;
        }
    }

    @Override
    public Address[] getReplyTo() throws MessagingException {
        if (mReplyTo == null) {
            // The lookup uses the name "Reply-to", the same spelling setReplyTo writes.
            mReplyTo = parseAddresses(getFirstHeader("Reply-to"));
        }
        return mReplyTo;
    }

    @Override
    public void setReplyTo(Address[] replyTo) throws MessagingException {
        if (replyTo == null || replyTo.length == 0) {
            removeHeader("Reply-to");
            mReplyTo = null;
        } else {
            // 10 is the width of "Reply-to: " on the header line.
            setHeader("Reply-to", MimeUtility.fold(Address.toHeader(replyTo), 10));
            mReplyTo = replyTo;
        }
    }

    /** The Message-ID; one is made up for a new message that has none. */
    @Override
    public String getMessageId() throws MessagingException {
        String messageId = getFirstHeader("Message-ID");
        // An ID is made up only while mInhibitLocalMessageId is false, that is, for a message that
        // was neither parsed nor had its Message-ID removed. It is stored as a header, so every
        // later call returns the same ID.
        if (messageId == null && !mInhibitLocalMessageId) {
            messageId = generateMessageId();
            setMessageId(messageId);
        }
        return messageId;
    }

    @Override
    public void setMessageId(String messageId) throws MessagingException {
        setHeader("Message-ID", messageId);
    }

    /** The References header, unfolded. */
    public String getReferences() throws MessagingException {
        // Folded lines are joined, but no RFC 2047 decoding is done, since the value is a list of
        // message IDs.
        return MimeUtility.unfold(getFirstHeader("References"));
    }

    @Override
    public Body getBody() throws MessagingException {
        return mBody;
    }

    @Override
    public void setBody(Body body) throws MessagingException {
        mBody = body;
        // Only a Multipart or a TextBody changes the headers; any other body is stored without
        // touching them.
        if (body instanceof Multipart) {
            // A parsed multipart keeps the message's own header fields as they came.
            Multipart multipart = (Multipart) body;
            // Linking the parent lets the multipart reach its containing message.
            multipart.setParent(this);
            // The header is rewritten only when it differs from the multipart's type, so the
            // header text of a parsed message is kept as it arrived.
            if (!multipart.getContentType().equals(getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE))) {
                setHeader(MimeHeader.HEADER_CONTENT_TYPE, multipart.getContentType());
            }
            if (getFirstHeader("MIME-Version") == null) {
                setHeader("MIME-Version", "1.0");
            }
        } else if (body instanceof TextBody) {
            // For text, the current MIME type is kept and the charset is forced to UTF-8 with
            // base64 transfer encoding. "text/html; charset=iso-8859-1" becomes "text/html;"
            // followed by a folded " charset=utf-8" line.
            setHeader(MimeHeader.HEADER_CONTENT_TYPE, String.format("%s;\n charset=utf-8", getMimeType()));
            setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, "base64");
        }
    }

    protected String getFirstHeader(String name) throws MessagingException {
        // Goes through getMimeHeaders, so a read on a fresh message creates the empty header store
        // instead of failing.
        return getMimeHeaders().getFirstHeader(name);
    }

    @Override
    public void addHeader(String name, String value) throws MessagingException {
        getMimeHeaders().addHeader(name, value);
    }

    /**
     * Package-private entry used by parseEntity through addField; it keeps the field exactly as
     * received alongside its parsed name and value.
     */
    void addRawHeader(String name, String value, String raw) {
        getMimeHeaders().addRawHeader(name, value, raw);
    }

    @Override
    public void setHeader(String name, String value) throws MessagingException {
        getMimeHeaders().setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return getMimeHeaders().getHeader(name);
    }

    @Override
    public void removeHeader(String name) throws MessagingException {
        getMimeHeaders().removeHeader(name);
        // Removing Message-ID also sets the flag, so getMessageId and writeTo do not make up a new
        // one afterwards.
        if ("Message-ID".equalsIgnoreCase(name)) {
            mInhibitLocalMessageId = true;
        }
    }

    @Override
    public void setExtendedHeader(String name, String value) throws MessagingException {
        // A null value means removal; when nothing was ever set, there is nothing to do.
        if (value == null) {
            if (mExtendedHeader != null) {
                mExtendedHeader.removeHeader(name);
            }
            return;
        }
        if (mExtendedHeader == null) {
            mExtendedHeader = new MimeHeader();
        }
        // Line breaks are removed rather than replaced, so "a\r\nb" is stored as "ab".
        mExtendedHeader.setHeader(name, END_OF_LINE.matcher(value).replaceAll(""));
    }

    @Override
    public String getExtendedHeader(String name) throws MessagingException {
        return mExtendedHeader == null ? null : mExtendedHeader.getFirstHeader(name);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 1024);
        // Called for its side effect: a new message gets a Message-ID header before the headers
        // are written.
        getMessageId();
        // Headers go straight to out, while the blank line goes through the buffered writer; the
        // flush below pushes that line out before the body is written to out, keeping the bytes in
        // order.
        getMimeHeaders().writeTo(out);
        writer.write("\r\n");
        writer.flush();
        if (mBody != null) {
            // With no body, only the headers and the blank line are written.
            mBody.writeTo(out);
        }
    }

    /** Header bytes as UTF-8 when they are valid UTF-8, else byte for byte. */
    private static String decodeHeaderBytes(byte[] bytes, int offset) {
        try {
            // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8
            // raises the exception.
            return StandardCharsets.UTF_8.newDecoder().decode(
                    java.nio.ByteBuffer.wrap(bytes, offset, bytes.length - offset)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            // ISO-8859-1 maps each byte to one char and cannot fail, so bytes that are not valid
            // UTF-8 are still kept one char per byte.
            return new String(bytes, offset, bytes.length - offset, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Reads one entity of data[start, end) into part: its header fields, then its body, which for
     * a multipart is split at its boundary lines into parts.
     */
    private static void parseEntity(Part part, byte[] data, int start, int end)
            throws IOException, MessagingException {
        // Header phase: each line ends at LF. A line that is empty after dropping CR/LF ends the
        // headers, and pos is moved past it to the first body byte.
        int pos = start;
        StringBuilder field = null;
        while (pos < end) {
            int next = lineEnd(data, pos, end);
            int contentEnd = trimEol(data, pos, next);
            if (contentEnd == pos) {
                pos = next;
                break;
            }
            // ISO-8859-1 keeps one char per byte, so addField can turn the text back into the
            // exact original bytes.
            String line = new String(data, pos, contentEnd - pos, StandardCharsets.ISO_8859_1);
            // A line starting with a space or tab continues the current field and is joined with
            // CRLF. Such a line before any field starts a field of its own.
            if (field != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                field.append("\r\n").append(line);
            } else {
                // A new field closes the one before it; on the first line field is null and
                // addField does nothing.
                addField(part, field);
                field = new StringBuilder(line);
            }
            pos = next;
        }
        // The last field has no following line to close it, so it is added here.
        addField(part, field);
        String contentType = part.getContentType();
        String boundary = MimeUtility.getHeaderParameter(contentType, "boundary");
        // With no blank line after the headers, or nothing after it, the part gets no body at all.
        if (pos >= end) {
            return;
        }
        // A body that is not multipart, or has no boundary, is stored whole. Only the first
        // Content-Transfer-Encoding value is used, trimmed.
        if (boundary == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/")) {
            String[] encoding = part.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
            part.setBody(MimeUtility.decodeBody(new ByteArrayInputStream(data, pos, end - pos),
                    encoding == null ? null : encoding[0].trim()));
            return;
        }
        // The boundary is known to be non-null here, so the MimeMultipart constructor does not
        // throw.
        MimeMultipart multipart = new MimeMultipart(contentType);
        part.setBody(multipart);
        // With boundary "b1", the delimiter is "--b1". Any line that begins with these bytes
        // counts as a boundary line, whatever follows on it.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int partStart = -1;
        int p = pos;
        while (p < end) {
            int next = lineEnd(data, p, end);
            if (startsWith(data, p, next, delimiter)) {
                // The line break before a boundary line belongs to the boundary.
                int bodyEnd = p;
                // Steps back over "\r\n" (2 bytes) or a bare "\n" (1 byte) before the boundary
                // line. The checks against pos keep it from stepping back past the start of the
                // body.
                if (bodyEnd > pos && data[bodyEnd - 1] == '\n') {
                    bodyEnd -= (bodyEnd - 1 > pos && data[bodyEnd - 2] == '\r') ? 2 : 1;
                }
                // Text before the first boundary becomes the preamble, and only when it is not
                // empty.
                if (partStart < 0) {
                    if (bodyEnd > pos) {
                        multipart.setPreamble(new String(data, pos, bodyEnd - pos, StandardCharsets.ISO_8859_1));
                    }
                } else {
                    addBodyPart(multipart, data, partStart, bodyEnd);
                }
                // A delimiter followed by "--", such as "--b1--", closes the multipart; anything
                // after it is dropped.
                if (startsWith(data, p + delimiter.length, next, new byte[] {'-', '-'})) {
                    return;
                }
                // The next part begins on the line after its boundary line.
                partStart = next;
            }
            p = next;
        }
        // Without a closing delimiter, the last part runs to the end of the data; an empty tail
        // adds no part.
        if (partStart >= 0 && partStart < end) {
            addBodyPart(multipart, data, partStart, end);
        }
    }

    private static void addBodyPart(MimeMultipart multipart, byte[] data, int start, int end)
            throws IOException, MessagingException {
        MimeBodyPart bodyPart = new MimeBodyPart();
        // The end can fall before the start when two boundary lines are adjacent: stepping back
        // over the line break lands before partStart. Math.max then turns this into an empty
        // range.
        parseEntity(bodyPart, data, start, Math.max(start, end));
        multipart.addBodyPart(bodyPart);
    }

    /** Adds a header field as received; its value is read as UTF-8 when it is valid UTF-8. */
    private static void addField(Part part, StringBuilder field) {
        if (field == null) {
            return;
        }
        String raw = field.toString();
        // Undoes the ISO-8859-1 step in parseEntity to get the original bytes. Each char is one
        // byte, so the colon's char index is also its byte index.
        byte[] bytes = raw.getBytes(StandardCharsets.ISO_8859_1);
        int colon = raw.indexOf(':');
        // The name is the text before the first colon. A line with no colon becomes a name with an
        // empty value.
        String name = colon < 0 ? raw.trim() : raw.substring(0, colon).trim();
        String value = colon < 0 ? "" : decodeHeaderBytes(bytes, colon + 1).trim();
        // parseEntity is only given a MimeMessage or a MimeBodyPart, so any part that is not a
        // body part is cast to MimeMessage.
        if (part instanceof MimeBodyPart) {
            ((MimeBodyPart) part).addRawHeader(name, value, raw);
        } else {
            ((MimeMessage) part).addRawHeader(name, value, raw);
        }
    }

    /** The index after the line break of the line at pos, or end. */
    private static int lineEnd(byte[] data, int pos, int end) {
        // Only LF ends a line; a CR alone does not.
        for (int i = pos; i < end; i++) {
            if (data[i] == '\n') {
                return i + 1;
            }
        }
        return end;
    }

    private static int trimEol(byte[] data, int pos, int next) {
        // Drops one trailing LF and then one CR, so both "abc\r\n" and "abc\n" end after "c".
        int e = next;
        if (e > pos && data[e - 1] == '\n') {
            e--;
        }
        if (e > pos && data[e - 1] == '\r') {
            e--;
        }
        return e;
    }

    private static boolean startsWith(byte[] data, int pos, int limit, byte[] prefix) {
        // The limit is the end of the line, so a match never runs past the line being tested.
        if (limit - pos < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[pos + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
