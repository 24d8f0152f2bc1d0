/*
 * Adds a message's stored attachments as MIME body parts to an outgoing multipart, but only when
 * draft sync is enabled and the message's mailbox has type 3. uploadAttachments checks that gate,
 * loads the attachments by message id and passes each one to addAttachmentBodyPart. That method
 * picks a URI, builds a base64 part that reads from the URI, and sets the part's headers. An
 * attachment with no usable URI is skipped with a warning rather than failing the whole message.
 */
package com.android.email;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.mail.internet.AttachmentBinaryBody;
import com.android.emailcommon.internet.MimeBodyPart;
import com.android.emailcommon.internet.MimeMultipart;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HwUtility;

import java.util.Locale;

public class HwLegacyConversionsExImpl extends HwLegacyConversionsEx {
    @Override
    public void uploadAttachments(Context context, Message localMessage, MimeMultipart multipart) throws MessagingException {
        if (HwUtility.isEnableSyncDraft() && isDraftMailBox(context, localMessage)) {
            // The lookup can return null when nothing is stored, so the loop only runs on a
            // non-null array; an empty array adds no parts.
            Attachment[] attachments = Attachment.restoreAttachmentsWithMessageId(context, localMessage.mId);
            if (attachments != null) {
                for (Attachment attachment : attachments) {
                    addAttachmentBodyPart(context, multipart, attachment);
                }
            }
        }
    }

    public static void addAttachmentBodyPart(Context context, MimeMultipart mimeMultipart, Attachment attachment) throws MessagingException {
        if (context == null || mimeMultipart == null || attachment == null) {
            LogUtils.error("HwLegacyConversionsExImpl", "addAttachmentBodyPart -> context is null or attachment is null or mimeMultipart is null, so return");
            return;
        }
        // The cached file URI is preferred; if it is empty the content URI is used instead, and if
        // both are empty the part is not added.
        String fileUri = attachment.getCachedFileUri();
        if (TextUtils.isEmpty(fileUri)) {
            fileUri = attachment.getContentUri();
        }
        if (TextUtils.isEmpty(fileUri)) {
            LogUtils.warn("HwLegacyConversionsExImpl", "attachment uri is null");
            return;
        }
        MimeBodyPart bp = new MimeBodyPart(new AttachmentBinaryBody(context, Uri.parse(fileUri)));
        bp.setSize((int) attachment.mSize);
        // In Locale.ROOT formatting, %n gives the platform line separator, so the name parameter
        // sits on a folded continuation line.
        bp.setHeader("Content-Type", String.format(Locale.ROOT, "%s;%n name=\"%s\"", new Object[]{attachment.mMimeType, attachment.mFileName}));
        bp.setHeader("Content-Transfer-Encoding", "base64");
        // A non-empty content ID makes the part inline and adds a Content-ID header wrapped in
        // angle brackets; otherwise it is a plain attachment.
        if (!TextUtils.isEmpty(attachment.mContentId)) {
            bp.setHeader("Content-Disposition", "inline;\n filename=\"" + MimeUtility.foldAndEncode2(attachment.mFileName, 11) + "\";\n size=" + Long.toString(attachment.mSize));
            bp.setHeader("Content-ID", " <" + attachment.mContentId + ">");
        } else {
            bp.setHeader("Content-Disposition", "attachment;\n filename=\"" + MimeUtility.foldAndEncode2(attachment.mFileName, 11) + "\";\n size=" + Long.toString(attachment.mSize));
        }
        mimeMultipart.addBodyPart(bp);
    }

    private boolean isDraftMailBox(Context context, Message message) {
        if (message == null) {
            return false;
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, message.mMailboxKey);
        // The result is true only when the mailbox exists and its type is exactly 3; a missing
        // mailbox gives false.
        if (mailbox == null || mailbox.mType != 3) {
            return false;
        }
        return true;
    }
}
