/*
 * Serializes a stored message into an RFC 822/MIME byte stream: writeTo writes the header block
 * from writeHeaders, then the body from writeContent. writeContent chooses the text and
 * attachments and wraps them in multipart/mixed when any attachment remains. It passes the text to
 * writeTextWithHeaders, which uses multipart/alternative only when both plain and HTML text exist.
 * Headers go through a UTF-8 Writer and encoded data goes as raw bytes to the stream beneath it,
 * so the Writer is flushed before each raw write to keep the bytes in order.
 */
package com.android.emailcommon.internet;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.AggregationHelper;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Writes a stored message as RFC 822 / MIME, for sending and for upload. */
public class Rfc822Output {
    private static final String TAG = "Rfc822Output";
    /**
     * SimpleDateFormat is not thread-safe, so every use locks on this shared instance.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Writes message to out. The text is the message's own text fields when set, else its stored
     * body; attachments are the message's own when the list is null. With useSmartReply the quoted
     * original and its attachments are left to the server. Bcc is written only with sendBcc. The
     * listener, when given, hears the share of the parts written.
     */
    public static void writeTo(Context context, EmailContent.Message message, OutputStream out,
            boolean useSmartReply, boolean sendBcc, List<EmailContent.Attachment> attachments,
            MessageSendingListenerBridge listener) throws IOException, MessagingException {
        // A null message writes nothing at all, not even headers.
        if (message == null) {
            return;
        }
        writeHeaders(message, out, sendBcc);
        writeContent(context, message, out, useSmartReply, attachments, listener);
    }

    /** Writes the message's own headers, up to and with MIME-Version; its content follows them. */
    public static void writeHeaders(EmailContent.Message message, OutputStream out, boolean sendBcc)
            throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        String date;
        synchronized (DATE_FORMAT) {
            // mTimeStamp is taken as epoch milliseconds.
            date = DATE_FORMAT.format(new Date(message.mTimeStamp));
        }
        writeHeader(writer, "Date", date);
        writeEncodedHeader(writer, "Subject", message.mSubject);
        writeHeader(writer, "Message-ID", message.mMessageId);
        // Unlike the other headers, this one is always written, because String.valueOf never
        // yields an empty string.
        writeHeader(writer, "X-Priority", String.valueOf(message.mEmailPriority));
        writeAddressHeader(writer, "From", message.mFrom);
        writeAddressHeader(writer, "To", message.mTo);
        writeAddressHeader(writer, "Cc", message.mCc);
        if (sendBcc) {
            writeAddressHeader(writer, "Bcc", message.mBcc);
        }
        writeAddressHeader(writer, "Reply-To", message.mReplyTo);
        // A reply's references end with the id of the message it answers.
        String[] references = AggregationHelper.getMembersFromReferences(message.mReferences);
        if (references.length > 0) {
            writeHeader(writer, "In-Reply-To", references[references.length - 1]);
            // The offset 12 is the width of "References: ", so folded lines fit after the header
            // name.
            writeHeader(writer, "References", MimeUtility.fold(message.mReferences.trim(), "References".length() + 2));
        }
        // This header ends the header block without a blank line; writeContent's Content-Type and
        // its blank line complete the block.
        writeHeader(writer, "MIME-Version", "1.0");
        writer.flush();
    }

    /**
     * Writes the message's content as one MIME entity, its Content-Type first: the text, and the
     * attachments (the message's own when the list is null) with it in a multipart/mixed; with
     * useSmartReply without the quoted original and its attachments.
     */
    public static void writeContent(Context context, EmailContent.Message message, OutputStream out,
            boolean useSmartReply, List<EmailContent.Attachment> attachments,
            MessageSendingListenerBridge listener)
            throws IOException, MessagingException {
        // The Writer and the raw base64 writes share this buffer, so their bytes interleave in
        // call order once the Writer is flushed.
        OutputStream stream = new BufferedOutputStream(out, 1024);
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        String text = message.mText;
        String html = message.mHtml;
        // The stored body is loaded only when both fields are null; an empty string counts as set
        // and is used as is.
        if (text == null && html == null) {
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, message.mId);
            text = body == null ? null : body.mTextContent;
            html = body == null ? null : body.mHtmlContent;
            // A smart reply or forward sends only the new text: the server appends the original.
            if (useSmartReply && html != null && body.mQuotedTextStartPos >= 0
                    && body.mQuotedTextStartPos <= html.length()) {
                html = html.substring(0, body.mQuotedTextStartPos);
            }
        }
        // Attachments come from the first non-null source: the argument, then the message's list,
        // then the stored rows.
        if (attachments == null) {
            attachments = message.mAttachments;
        }
        if (attachments == null) {
            EmailContent.Attachment[] own =
                    EmailContent.Attachment.restoreAttachmentsWithMessageId(context, message.mId);
            attachments = own == null ? null : java.util.Arrays.asList(own);
        }
        if (useSmartReply && attachments != null) {
            // Attachments of the original (marked for smart send) are the server's to add.
            List<EmailContent.Attachment> own = new java.util.ArrayList<>();
            for (EmailContent.Attachment attachment : attachments) {
                // Attachments with flag bit 0x100 set are dropped.
                if ((attachment.mFlags & 0x100) == 0) {
                    own.add(attachment);
                }
            }
            attachments = own;
        }
        // An empty list is treated like no list: no multipart wrapper, and the text part's
        // Content-Type becomes the message's own.
        boolean multipart = attachments != null && !attachments.isEmpty();
        String boundary = null;
        if (multipart) {
            boundary = getNextBoundary();
            writeHeader(writer, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            // This blank line ends the message header block before the first boundary.
            writer.write("\r\n");
            writeBoundary(writer, boundary, false);
        }
        writeTextWithHeaders(writer, stream, text, html);
        // The share of the parts written: the text, each attachment, and the end of the data.
        int parts = (multipart ? attachments.size() : 0) + 2;
        int done = 1;
        if (listener != null) {
            listener.loadSendingProgress(100 * done / parts);
        }
        if (multipart) {
            for (EmailContent.Attachment attachment : attachments) {
                writeBoundary(writer, boundary, false);
                writeOneAttachment(context, writer, stream, attachment);
                // The encoded data ends without a line break; the boundary must start a line.
                writer.write("\r\n");
                done++;
                if (listener != null) {
                    listener.loadSendingProgress(100 * done / parts);
                }
            }
            // The closing boundary adds the trailing "--" that ends the multipart.
            writeBoundary(writer, boundary, true);
        }
        writer.flush();
        out.flush();
    }

    private static void writeTextWithHeaders(Writer writer, OutputStream out, String text,
            String html) throws IOException {
        // Both texts must be non-empty for an alternative wrapper; otherwise exactly one part is
        // written.
        boolean alternative = !TextUtils.isEmpty(text) && !TextUtils.isEmpty(html);
        String boundary = null;
        if (alternative) {
            boundary = getNextBoundary();
            writeHeader(writer, "Content-Type", "multipart/alternative; boundary=\"" + boundary + "\"");
            writer.write("\r\n");
            writeBoundary(writer, boundary, false);
        }
        // Plain text is written when it has content, or when HTML is empty too; so a message with
        // neither text gets an empty text/plain part.
        if (!TextUtils.isEmpty(text) || TextUtils.isEmpty(html)) {
            writeTextPart(writer, out, "text/plain", text == null ? "" : text);
        }
        if (alternative) {
            writeBoundary(writer, boundary, false);
        }
        if (!TextUtils.isEmpty(html)) {
            writeTextPart(writer, out, "text/html", html);
        }
        if (alternative) {
            writeBoundary(writer, boundary, true);
        }
    }

    private static void writeTextPart(Writer writer, OutputStream out, String mimeType,
            String text) throws IOException {
        writeHeader(writer, "Content-Type", mimeType + "; charset=utf-8");
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        // The blank line ends this part's headers and, when no multipart wrapper exists, the
        // message's header block.
        writer.write("\r\n");
        // The headers sit in the Writer until this flush; without it the base64 bytes written
        // straight to out would land before them.
        writer.flush();
        // The encoded text ends with its own line break.
        out.write(Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.CRLF));
        out.flush();
    }

    private static void writeOneAttachment(Context context, Writer writer, OutputStream out,
            EmailContent.Attachment attachment) throws IOException, MessagingException {
        // The encoded name is used both as the Content-Type name and the Content-Disposition
        // filename.
        String name = MimeUtility.foldAndEncode2(attachment.mFileName, 11);
        writeHeader(writer, "Content-Type", attachment.mMimeType + ";\n name=\"" + name + "\"");
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        // An attachment with a content id is marked inline and given a Content-ID so that HTML can
        // reference it; otherwise it is a plain attachment.
        if (TextUtils.isEmpty(attachment.mContentId)) {
            writeHeader(writer, "Content-Disposition", "attachment;\n filename=\"" + name
                    + "\";\n size=" + attachment.mSize);
        } else {
            writeHeader(writer, "Content-Disposition", "inline;\n filename=\"" + name
                    + "\";\n size=" + attachment.mSize);
            writeHeader(writer, "Content-ID", "<" + attachment.mContentId + ">");
        }
        writer.write("\r\n");
        writer.flush();
        // A cached local copy is read in preference to the content URI.
        String uri = attachment.getCachedFileUri();
        if (TextUtils.isEmpty(uri)) {
            uri = attachment.getContentUri();
        }
        if (TextUtils.isEmpty(uri)) {
            // The part's headers are already written, so the part is left with no data rather than
            // the message failing.
            LogUtils.warn(TAG, "attachment has no data: " + attachment.mId);
            return;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (in == null) {
                throw new MessagingException("Unable to open attachment " + attachment.mId);
            }
            // NO_CLOSE lets close() flush the final encoded bytes and padding without closing the
            // shared stream that later parts still need.
            Base64OutputStream base64Out = new Base64OutputStream(out, Base64.CRLF | Base64.NO_CLOSE);
            IOUtils.copy(in, base64Out);
            base64Out.close();
        } catch (SecurityException se) {
            throw new MessagingException("Permission Denial: " + uri, se);
        } finally {
            // The input stream is closed on every path, including the null and exception paths.
            IOUtils.closeQuietly(in);
        }
    }

    private static void writeBoundary(Writer writer, String boundary, boolean end)
            throws IOException {
        // The delimiter line is "--" plus the boundary; the final one also ends with "--".
        writer.write("--");
        writer.write(boundary);
        if (end) {
            writer.write("--");
        }
        writer.write("\r\n");
    }

    private static void writeHeader(Writer writer, String name, String value) throws IOException {
        // Null or empty values produce no header line at all.
        if (value != null && value.length() > 0) {
            writer.append(name).append(": ").append(value).append("\r\n");
        }
    }

    private static void writeEncodedHeader(Writer writer, String name, String value)
            throws IOException {
        if (value != null && value.length() > 0) {
            // The name length plus 2 accounts for the ": " already on the line, so folding starts
            // at the right column.
            writer.append(name).append(": ").append(MimeUtility.foldAndEncode2(value, name.length() + 2))
                    .append("\r\n");
        }
    }

    private static void writeAddressHeader(Writer writer, String name, String value)
            throws IOException {
        if (value != null && value.length() > 0) {
            // The stored value, packed or RFC 822, is re-parsed into header form; when no address
            // survives parsing, toHeader returns null and the header is skipped.
            String header = Address.toHeader(Address.fromHeader(value));
            if (header != null) {
                writer.append(name).append(": ").append(MimeUtility.fold(header, name.length() + 2))
                        .append("\r\n");
            }
        }
    }

    private static String getNextBoundary() {
        // The nanosecond clock makes the nested alternative boundary differ from the outer mixed
        // boundary.
        return "--_com.android.email_" + System.nanoTime();
    }
}
