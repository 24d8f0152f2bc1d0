/*
 * Represents one MIME part in memory: an ordered header, an optional side header for local values
 * and a body. setBody keeps Content-Type, and for text the transfer encoding, in line with the
 * body it receives. The getters derive type, disposition and id from the header. writeTo sends the
 * header fields, a blank line and then the body straight to the stream; the side header is never
 * written.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.BodyPart;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Multipart;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

/** A part of a multipart: headers, local extended headers and a body. */
public class MimeBodyPart extends BodyPart {
    /**
     * Matches CRLF or a bare LF; used to strip line breaks from extended header values.
     */
    private static final Pattern END_OF_LINE = Pattern.compile("\r?\n");

    protected MimeHeader mHeader = new MimeHeader();
    protected MimeHeader mExtendedHeader;
    protected Body mBody;
    /**
     * Set only through setSize; stays 0 if it is never set.
     */
    protected int mSize;

    public MimeBodyPart() throws MessagingException {
        this(null);
    }

    public MimeBodyPart(Body body) throws MessagingException {
        this(body, null);
    }

    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        // The type is set before setBody so that a TextBody builds its Content-Type from this MIME
        // type.
        if (mimeType != null) {
            setHeader(MimeHeader.HEADER_CONTENT_TYPE, mimeType);
        }
        setBody(body);
    }

    protected String getFirstHeader(String name) {
        return mHeader.getFirstHeader(name);
    }

    @Override
    public void addHeader(String name, String value) throws MessagingException {
        mHeader.addHeader(name, value);
    }

    void addRawHeader(String name, String value, String raw) {
        mHeader.addRawHeader(name, value, raw);
    }

    @Override
    public void setHeader(String name, String value) throws MessagingException {
        mHeader.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return mHeader.getHeader(name);
    }

    @Override
    public void removeHeader(String name) throws MessagingException {
        mHeader.removeHeader(name);
    }

    @Override
    public Body getBody() throws MessagingException {
        return mBody;
    }

    @Override
    public void setBody(Body body) throws MessagingException {
        mBody = body;
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            multipart.setParent(this);
            // setHeader replaces every Content-Type field, so the part ends up with exactly the
            // multipart's type.
            if (!multipart.getContentType().equals(getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE))) {
                setHeader(MimeHeader.HEADER_CONTENT_TYPE, multipart.getContentType());
            }
        } else if (body instanceof TextBody) {
            // With Content-Type text/html plus a name parameter, this yields text/html, a line
            // break and charset=utf-8, followed by the name. Any earlier charset is dropped, and
            // with no header at all it starts from text/plain.
            String contentType = String.format("%s;\n charset=utf-8", getMimeType());
            String name = MimeUtility.getHeaderParameter(getContentType(), "name");
            if (name != null) {
                contentType += String.format(";\n name=\"%s\"", name);
            }
            setHeader(MimeHeader.HEADER_CONTENT_TYPE, contentType);
            // Any earlier transfer encoding is replaced by base64.
            setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, "base64");
        }
    }

    @Override
    public String getContentType() throws MessagingException {
        String contentType = getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE);
        // A missing header counts as text/plain, which getMimeType, isMimeType and the TextBody
        // branch of setBody rely on.
        return contentType == null ? "text/plain" : contentType;
    }

    @Override
    public String getDisposition() throws MessagingException {
        return getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION);
    }

    @Override
    public String getContentId() throws MessagingException {
        String contentId = getFirstHeader(MimeHeader.HEADER_CONTENT_ID);
        if (contentId == null) {
            return null;
        }
        // Trims spaces and strips one leading < and one trailing >, so " <img1@x> " gives img1@x.
        return contentId.trim().replaceAll("^<|>$", "");
    }

    @Override
    public String getMimeType() throws MessagingException {
        return MimeUtility.getHeaderParameter(getContentType(), null);
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        // The comparison is case-insensitive.
        return getMimeType().equalsIgnoreCase(mimeType);
    }

    public void setSize(int size) {
        mSize = size;
    }

    @Override
    public int getSize() throws MessagingException {
        return mSize;
    }

    /** Sets a local header, kept apart from the MIME headers and never written out. */
    @Override
    public void setExtendedHeader(String name, String value) throws MessagingException {
        // A null value removes the field; if no extended header exists yet, nothing happens.
        if (value == null) {
            if (mExtendedHeader != null) {
                mExtendedHeader.removeHeader(name);
            }
            return;
        }
        if (mExtendedHeader == null) {
            mExtendedHeader = new MimeHeader();
        }
        // Line breaks are removed so the value stays on one line: a, CRLF, b becomes ab.
        mExtendedHeader.setHeader(name, END_OF_LINE.matcher(value).replaceAll(""));
    }

    @Override
    public String getExtendedHeader(String name) throws MessagingException {
        return mExtendedHeader == null ? null : mExtendedHeader.getFirstHeader(name);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 1024);
        // The header bytes go straight to out, and the writer only adds the blank separator line.
        // Its flush puts that line on the stream before the body is written, giving the order
        // header, CRLF, body.
        mHeader.writeTo(out);
        writer.write("\r\n");
        writer.flush();
        if (mBody != null) {
            mBody.writeTo(out);
        }
    }
}
