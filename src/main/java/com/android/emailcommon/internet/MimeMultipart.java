/*
 * Holds the body parts of a multipart together with the boundary that separates them and an
 * optional preamble, and writes them out in MIME form. A multipart created empty gets a random
 * boundary and the type multipart/mixed until setSubType changes it. One built from a parsed
 * Content-Type takes its subtype and boundary from that header. writeTo writes the preamble, then
 * each part after a delimiter line, then the closing delimiter.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.BodyPart;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Multipart;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

/** A multipart body with its boundary, preamble and parts. */
public class MimeMultipart extends Multipart {
    protected String mPreamble;
    protected String mContentType;
    protected String mBoundary;
    protected String mSubType;

    public MimeMultipart() throws MessagingException {
        // The UUID hex makes the boundary distinct per instance. It must be set before setSubType,
        // which embeds it in the Content-Type.
        mBoundary = "--_com.android.email_" + UUID.randomUUID().toString().replace("-", "");
        setSubType(null);
    }

    public MimeMultipart(String contentType) throws MessagingException {
        mContentType = contentType;
        // The subtype is the text after "/", so "multipart/alternative; boundary=x" gives
        // "alternative".
        mSubType = MimeUtility.getHeaderParameter(contentType, null).split("/")[1];
        mBoundary = MimeUtility.getHeaderParameter(contentType, "boundary");
        // The boundary parameter is required, because parts cannot be separated without it.
        if (mBoundary == null) {
            throw new MessagingException("MultiPart does not contain boundary: " + contentType);
        }
    }

    public void setPreamble(String preamble) {
        mPreamble = preamble;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    /** Sets the subtype (mixed when null) and with it the Content-Type. */
    public void setSubType(String subType) {
        mSubType = subType == null ? "mixed" : subType;
        mContentType = String.format("multipart/%s; boundary=\"%s\"", mSubType, mBoundary);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 1024);
        if (mPreamble != null) {
            // CRLF ends the preamble so the first delimiter starts on its own line.
            writer.write(mPreamble + "\r\n");
        }
        for (int i = 0, count = mParts.size(); i < count; i++) {
            BodyPart bodyPart = mParts.get(i);
            writer.write("--" + mBoundary + "\r\n");
            // Flushing before the part writes straight to out keeps the delimiter ahead of the
            // part's bytes.
            writer.flush();
            bodyPart.writeTo(out);
            // This CRLF ends the part's content; when the message is read back, the break before a
            // boundary line is counted as part of the boundary.
            writer.write("\r\n");
        }
        writer.write("--" + mBoundary + "--\r\n");
        writer.flush();
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        return null;
    }
}
