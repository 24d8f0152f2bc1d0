package com.android.email.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.email.LegacyConversions;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.utils.MimeType;

import java.util.ArrayList;
import java.util.List;

/** Stores messages fetched from a server in the provider. */
public class Utilities {
    private Utilities() {
    }

    /** The provider's rows of this message (same server id in the account's mailbox). */
    public static Cursor getProviderMessageByMimeMessage(Context context, Message message,
            Account account, Mailbox mailbox) {
        return context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION,
                "accountKey=? AND mailboxKey=? AND syncServerId=?",
                new String[] { Long.toString(account.mId), Long.toString(mailbox.mId),
                        message.getUid() }, null);
    }

    /**
     * Stores a fetched message in the mailbox, updating the row it already has; a message that
     * can't be read is logged and skipped.
     */
    public static void copyOneMessageToProvider(Context context, Message message, Account account,
            Mailbox mailbox, int loadStatus) {
        EmailContent.Message local = null;
        Cursor c = getProviderMessageByMimeMessage(context, message, account, mailbox);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    local = EmailContent.getContent(context, c, EmailContent.Message.class);
                }
            } finally {
                c.close();
            }
        }
        if (local == null) {
            local = new EmailContent.Message();
        }
        local.mMailboxKey = mailbox.mId;
        local.mAccountKey = account.mId;
        copyOneMessageToProvider(context, message, local, loadStatus, mailbox.mType);
    }

    public static void copyOneMessageToProvider(Context context, Message message,
            EmailContent.Message local, int loadStatus, int mailboxType) {
        try {
            copyOneMessageToProvider(context, message, local, loadStatus, mailboxType, false);
        } catch (MessagingException e) {
            LogUtils.error("Utilities", "copyOneMessageToProvider->failed to store a message", e);
        }
    }

    /**
     * Writes the message's fields, body and attachment rows into local and saves it. With
     * keepAttachments the rows the message already has are kept (the decoded copy of a secured
     * message only replaces its body).
     */
    public static void copyOneMessageToProvider(Context context, Message message,
            EmailContent.Message local, int loadStatus, int mailboxType, boolean keepAttachments)
            throws MessagingException {
        LegacyConversions.updateMessageFields(context, local, message, local.mAccountKey,
                local.mMailboxKey, mailboxType, true);
        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        MimeUtility.collectParts(message, viewables, attachments);
        String[] body = bodyFields(viewables);
        local.mText = body[0];
        local.mHtml = body[1];
        local.mSnippet = local.mHtml != null ? TextUtilities.makeSnippetFromHtmlText(local.mHtml)
                : TextUtilities.makeSnippetFromPlainText(local.mText);
        local.mFlagLoaded = loadStatus;
        local.mFlagAttachment = !attachments.isEmpty();
        if (local.isSaved()) {
            ContentValues cv = local.toContentValues();
            context.getContentResolver().update(ContentUris.withAppendedId(
                    EmailContent.Message.MESSAGE_CONTENT_URI, local.mId), cv, null, null);
            saveBody(context, local);
            if (!keepAttachments) {
                context.getContentResolver().delete(EmailContent.Attachment.ATT_CONTENT_URI,
                        "messageKey=?", new String[] { Long.toString(local.mId) });
                ArrayList<EmailContent.Attachment> atts =
                        LegacyConversions.makeAttachments(attachments, local);
                for (EmailContent.Attachment att : atts) {
                    att.save(context);
                }
                saveAttachmentContents(context, attachments, atts);
            }
        } else {
            local.mAttachments = LegacyConversions.makeAttachments(attachments, local);
            local.save(context);
            // Also without text (save writes none): the list opens a mail without snippet once it has a body row.
            saveBody(context, local);
            saveAttachmentContents(context, attachments, local.mAttachments);
        }
        LogUtils.debug("Utilities", "copyOneMessageToProvider->id:" + local.mId + " type:"
                + mailboxType + " loaded:" + loadStatus);
    }

    /** The text and the HTML of a message's viewable parts, {text, html}: the texts joined by lines. */
    public static String[] bodyFields(List<Part> viewables) throws MessagingException {
        StringBuilder text = null;
        StringBuilder html = null;
        for (Part part : viewables) {
            String content = MimeUtility.getTextFromPart(part);
            if (content == null) {
                continue;
            }
            if (part.isMimeType("text/html")) {
                html = html == null ? new StringBuilder(content) : html.append(content);
            } else {
                text = text == null ? new StringBuilder(content)
                        : text.append('\n').append(content);
            }
        }
        return new String[] { text == null ? null : text.toString(), html == null ? null : html.toString() };
    }

    /** Stores the content of each attachment part that was fetched with the message. */
    private static void saveAttachmentContents(Context context, ArrayList<Part> parts,
            ArrayList<EmailContent.Attachment> atts) {
        for (int i = 0; i < parts.size(); i++) {
            try {
                Body body = parts.get(i).getBody();
                if (body == null) {
                    continue;
                }
                AttachmentUtilities.saveAttachment(context, body.getInputStream(), atts.get(i));
                if (MimeType.isCalendar(atts.get(i).mMimeType)) {
                    // As after a download, the account's service makes the invitation's card and
                    // imports its events.
                    EmailServiceUtils.getServiceForAccount(context, atts.get(i).mAccountKey).loadAttachment(
                            new IEmailServiceCallback.Stub() {
                                @Override
                                public void loadAttachmentStatus(long messageId, long id, int status, int progress) {
                                }
                            }, atts.get(i).mAccountKey, atts.get(i).mId, true);
                }
            } catch (MessagingException | RemoteException e) {
                LogUtils.error("Utilities", "saveAttachmentContents->attachment not stored", e);
            }
        }
        // The message's attachmentSize, that the list sorts by: its rows' sizes, a stored content's own.
        if (!atts.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("attachmentSize", atts.stream().mapToLong(att -> att.mSize).sum());
            context.getContentResolver().update(ContentUris.withAppendedId(
                    EmailContent.Message.MESSAGE_CONTENT_URI, atts.get(0).mMessageKey), cv, null, null);
        }
    }

    private static void saveBody(Context context, EmailContent.Message local) {
        ContentValues cv = new ContentValues();
        cv.put("textContent", local.mText);
        cv.put("htmlContent", local.mHtml);
        int rows = context.getContentResolver().update(EmailContent.Body.BODY_CONTENT_URI, cv,
                "messageKey=?", new String[] { Long.toString(local.mId) });
        if (rows == 0) {
            cv.put("messageKey", local.mId);
            context.getContentResolver().insert(EmailContent.Body.BODY_CONTENT_URI, cv);
        }
    }

    /** A snippet as the chat view shows it: line breaks kept, other runs of spaces as one. */
    public static String initMsgFormat(String snippet) {
        if (snippet == null) {
            return null;
        }
        return snippet.replace("\r\n", "\n").replaceAll("[ \\t\\x0B\\f]+", " ")
                .replaceAll("\n{3,}", "\n\n").trim();
    }

    /** Whether invitations received in this mailbox are put into the calendar: the inbox only. */
    public static boolean isNeedImportToCalendar(Context context, String emailAddress,
            int mailboxType) {
        return mailboxType == Mailbox.TYPE_INBOX && emailAddress != null;
    }
}
