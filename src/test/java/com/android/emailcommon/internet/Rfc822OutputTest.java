/*
 * Builds stored messages, writes them as RFC 822 with Rfc822Output.writeTo, and parses the bytes
 * back with MimeMessage. The tests check the headers, the alternative text and HTML, a binary
 * attachment with a non-ASCII name, that Bcc is written only on request, and the sending
 * notification's Cancel action. newMessage supplies the shared header fields, and writeAndParse
 * runs the write and the read-back for the tests that check content.
 */
package com.android.emailcommon.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.Message.RecipientType;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;

import androidx.core.app.NotificationCompat;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Outgoing MIME: a stored message written by Rfc822Output, read back by MimeMessage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Rfc822OutputTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Sets the temp directory before each test writes or parses MIME.
        TempDirectory.setTempDirectory(mContext);
    }

    /**
     * Builds a fresh message on each call, so tests that change its text or attachments share no
     * state. The subject is long and non-ASCII, so it has to be encoded and folded on the way out.
     */
    private static EmailContent.Message newMessage() {
        EmailContent.Message message = new EmailContent.Message();
        // 1700000000000 ms is a whole number of seconds, so a Date header with second precision
        // can read back as exactly this value.
        message.mTimeStamp = 1700000000000L;
        message.mSubject = "R\u00e9sum\u00e9 for the quarterly review of all the teams \u2014 final";
        message.mMessageId = "<id-1@example.com>";
        message.mFrom = "Me <me@example.com>";
        message.mTo = "you@example.com";
        message.mBcc = "hidden@example.com";
        // Starts empty; the attachment test adds its one attachment here.
        message.mAttachments = new ArrayList<>();
        return message;
    }

    private MimeMessage writeAndParse(EmailContent.Message message, boolean sendBcc)
            throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only sendBcc varies between callers. The last argument, where another test passes the
        // sending bridge, is null here.
        Rfc822Output.writeTo(mContext, message, out, false, sendBcc, null, null);
        return new MimeMessage(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void messageWithAlternativeTextAndAttachmentReadsBack() throws Exception {
        File file = new File(mContext.getCacheDir(), "data.bin");
        byte[] data = new byte[300];
        // The (byte) cast wraps after 255, so indexes 256 to 299 repeat 0 to 43 and every byte
        // value appears. The read-back compares all 300 bytes.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(file.toPath(), data);
        EmailContent.Message message = newMessage();
        // A line holding a space and a dot, then a newline and an é: the plain part must return
        // this text exactly.
        message.mText = "Hello .\nsecond line \u00e9";
        message.mHtml = "<b>Hello</b>";
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.mFileName = "data \u00fc.bin";
        attachment.mMimeType = "application/octet-stream";
        attachment.mSize = data.length;
        // The attachment's bytes are read from this file URI during the write.
        attachment.mContentUri = Uri.fromFile(file).toString();
        message.mAttachments.add(attachment);

        MimeMessage parsed = writeAndParse(message, false);
        assertEquals(message.mSubject, parsed.getSubject());
        // getSentDate must give back mTimeStamp to the millisecond.
        assertEquals(message.mTimeStamp, parsed.getSentDate().getTime());
        assertEquals("me@example.com", parsed.getFrom()[0].getAddress());
        assertEquals("you@example.com", parsed.getRecipients(RecipientType.TO)[0].getAddress());
        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        MimeUtility.collectParts(parsed, viewables, attachments);
        // With both text and HTML set, the shown part is the HTML.
        assertEquals("<b>Hello</b>", MimeUtility.getTextFromPart(viewables.get(0)));
        Part alternative = ((MimeMultipart) parsed.getBody()).getBodyPart(0);
        Part plain = ((MimeMultipart) alternative.getBody()).getBodyPart(0);
        assertEquals(message.mText, MimeUtility.getTextFromPart(plain));
        assertEquals(1, attachments.size());
        // Unlike the received message's plain filename, this one is written encoded, so it is
        // decoded before comparing.
        assertEquals("data \u00fc.bin", MimeUtility.unfoldAndDecode(MimeUtility.getHeaderParameter(
                attachments.get(0).getDisposition(), "filename")));
        assertArrayEquals(data, IOUtils.toByteArray(attachments.get(0).getBody().getInputStream()));
    }

    @Test
    public void sendingNotificationOffersCancelWhileTextOnlyMessageIsWritten() throws Exception {
        NotificationCompat.Builder sending = new NotificationCompat.Builder(mContext, "send")
                .addAction(0, "Cancel", PendingIntent.getService(mContext, 0,
                        new Intent("cancel"), PendingIntent.FLAG_IMMUTABLE));
        MessageSendingListenerBridge bridge = new MessageSendingListenerBridge(mContext, 1L, 5L,
                sending, "me", 1, 1, false, 0, android.R.string.cancel, false);
        bridge.loadSendingProgress(1); // connecting: no Cancel yet
        EmailContent.Message message = newMessage();
        message.mText = "t";

        // The same write as in the other tests, now with the bridge passed as the last argument.
        Rfc822Output.writeTo(mContext, message, new ByteArrayOutputStream(), false, false, null,
                bridge);
        // Fetches the notification the test expects under id 1005 once the write has finished.
        Notification shown = Shadows.shadowOf(mContext.getSystemService(NotificationManager.class))
                .getNotification(1005);
        // Exactly one action is expected after the bridge showed none while connecting: writing
        // the message put the Cancel action in place.
        assertEquals(1, shown.actions.length);
    }

    @Test
    public void bccIsWrittenOnlyWhenAsked() throws Exception {
        EmailContent.Message message = newMessage();
        message.mText = "t";
        // With sendBcc false, no Bcc header is present at all. With true, the stored address comes
        // back as the BCC recipient.
        assertNull(writeAndParse(message, false).getHeader("Bcc"));
        assertEquals("hidden@example.com",
                writeAndParse(message, true).getRecipients(RecipientType.BCC)[0].getAddress());
    }
}
