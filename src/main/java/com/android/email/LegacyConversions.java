/*
 * Translates mail between two forms: MIME messages from a server become provider message and
 * attachment rows, and stored rows become MIME messages for upload. updateMessageFields fills an
 * existing provider message from a parsed Message. It assigns the aggregation and chat ids only
 * while they are still empty, so calling it again on a stored row keeps them. makeAttachments
 * turns attachment parts into unsaved attachment rows that carry whatever mId and account key the
 * message has at the call, and it sums their sizes into the message. makeMessage goes the other
 * way and reads the stored body by the message id, so the message row needs its id before the
 * call.
 */
package com.android.email;

import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.internet.MimeBodyPart;
import com.android.emailcommon.internet.MimeHeader;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeMultipart;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.internet.TextBody;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.email.R;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.emailcommon.utility.AggregationHelper;
import com.huawei.emailcommon.sort.SortValuesBuildUtils;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.SubjectFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Converts between the MIME messages of the mail stores and the provider's message rows. */
public class LegacyConversions {
    /**
     * Only static methods are offered; the class is never instantiated.
     */
    private LegacyConversions() {
    }

    /** The mailbox type that a server folder name stands for; TYPE_MAIL for other names. */
    public static int inferMailboxTypeFromName(Context context, String name) {
        if (name == null) {
            return Mailbox.TYPE_MAIL;
        }
        // The name is trimmed and lowercased with the English locale, so matching ignores case and
        // outer spaces and does not depend on the device locale. For example "  Sent Items "
        // becomes "sent items" and gives TYPE_SENT, while "Sent-Items" falls through to TYPE_MAIL.
        switch (name.trim().toLowerCase(Locale.ENGLISH)) {
            case "inbox":
                return Mailbox.TYPE_INBOX;
            case "drafts":
            case "draft":
                return Mailbox.TYPE_DRAFTS;
            case "outbox":
                return Mailbox.TYPE_OUTBOX;
            case "sent":
            case "sent items":
            case "sent messages":
            case "sent mail":
                return Mailbox.TYPE_SENT;
            case "trash":
            case "deleted items":
            case "deleted messages":
                return Mailbox.TYPE_TRASH;
            case "junk":
            case "spam":
            case "junk e-mail":
                return Mailbox.TYPE_JUNK;
            default:
                return Mailbox.TYPE_MAIL;
        }
    }

    /**
     * Copies the header fields of a MIME message into the provider message. In the sent, outbox
     * and drafts mailboxes the name shown is the first recipient's. The message joins its
     * aggregation and chat; fromSync (a sync's batch) lets it match the batch's messages not yet
     * stored, which the sync forgets after each batch.
     */
    public static void updateMessageFields(Context context, EmailContent.Message local,
            Message message, long accountId, long mailboxId, int mailboxType, boolean fromSync)
            throws MessagingException {
        Address[] from = message.getFrom();
        // For mail the user wrote, the sender is the user, so the list shows the first TO
        // recipient instead; with no TO recipient the sender stays as the display name.
        if (mailboxType == Mailbox.TYPE_SENT || mailboxType == Mailbox.TYPE_OUTBOX
                || mailboxType == Mailbox.TYPE_DRAFTS) {
            Address[] to = message.getRecipients(Message.RecipientType.TO);
            if (to != null && to.length > 0) {
                from = to;
            }
        }
        // The Date header is preferred and the server's internal date is the fallback; when both
        // are null the timestamp keeps its earlier value.
        Date date = message.getSentDate() != null ? message.getSentDate()
                : message.getInternalDate();
        if (from != null && from.length > 0) {
            local.mDisplayName = from[0].toFriendly();
        }
        // The real sender is restored here, because from may hold the TO recipients by now; mFrom
        // stores the sender while mDisplayName may show a recipient.
        from = message.getFrom();
        if (date != null) {
            local.mTimeStamp = date.getTime();
        }
        local.mSubject = message.getSubject();
        local.mFlagRead = message.isSet(Flag.SEEN);
        local.mFlagFavorite = message.isSet(Flag.FLAGGED);
        local.mServerId = message.getUid();
        local.mMessageId = message.getMessageId();
        local.mMailboxKey = mailboxId;
        local.mAccountKey = accountId;
        local.mFrom = Address.toHeader(from);
        local.mTo = Address.toHeader(message.getRecipients(Message.RecipientType.TO));
        local.mCc = Address.toHeader(message.getRecipients(Message.RecipientType.CC));
        local.mBcc = Address.toHeader(message.getRecipients(Message.RecipientType.BCC));
        local.mReplyTo = Address.toHeader(message.getReplyTo());
        // The names and subject that the list sorts by (its Sort), as Exchange mail has them.
        SortValuesBuildUtils.buildSortValues(local, mailboxType, new SubjectFilter(
                context.getResources(), R.string.reply_subject_label, R.string.forward_subject_label));
        // X-Priority "1 (Highest)" and 2 are high (1), 4 and 5 low (5), others normal (3).
        String[] priority = message.getHeader("X-Priority");
        // Appending "3" makes an empty header read as normal instead of failing on charAt(0). "1
        // (Highest)" gives '1', an empty value gives "3" and so '3', and "Low" gives 'L', which
        // maps to 3.
        char level = priority == null ? '3' : (priority[0].trim() + "3").charAt(0);
        local.mEmailPriority = level == '1' || level == '2' ? 1 : level == '4' || level == '5' ? 5 : 3;
        // Only a MimeMessage supplies References and an aggregation id; other Message types leave
        // the message's earlier references and aggregation id in place.
        if (message instanceof MimeMessage) {
            local.mReferences = ((MimeMessage) message).getReferences();
            // An aggregation id that is already set is kept, so updating a stored message again
            // does not move it to another aggregation.
            if (TextUtils.isEmpty(local.mAggregationId)) {
                local.mAggregationId = AggregationStrategy.getAggregationId(context,
                        (MimeMessage) message, accountId, fromSync);
            }
        }
        // The chat id follows the same rule: generation runs only when chatId is empty, using the
        // mailbox type and fromSync.
        if (TextUtils.isEmpty(local.chatId)) {
            ChatUtils.generateChatId(context, mailboxType, local, fromSync);
        }
    }

    /**
     * Makes an attachment row for each attachment part, with the part's transfer encoding; the
     * content of a part that was fetched is stored once the row is saved.
     */
    public static ArrayList<EmailContent.Attachment> makeAttachments(ArrayList<Part> parts,
            EmailContent.Message local) throws MessagingException {
        ArrayList<EmailContent.Attachment> result = new ArrayList<>();
        long size = 0;
        for (Part part : parts) {
            String contentType = MimeUtility.unfoldAndDecode(part.getContentType());
            String name = MimeUtility.getHeaderParameter(contentType, "name");
            // When Content-Type has no name parameter, the Content-Disposition filename is tried,
            // and its result is used as it is, even if that is empty.
            if (TextUtils.isEmpty(name)) {
                name = MimeUtility.getHeaderParameter(
                        MimeUtility.unfoldAndDecode(part.getDisposition()), "filename");
            }
            EmailContent.Attachment att = new EmailContent.Attachment();
            att.mFileName = name;
            att.mMimeType = part.getMimeType();
            // A negative part size counts as 0, so an unknown size never shows as negative and
            // never lowers the message total.
            att.mSize = Math.max(part.getSize(), 0);
            att.mContentId = part.getContentId();
            att.mLocation = part.getExtendedHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA);
            att.mMessageKey = local.mId;
            att.mAccountKey = local.mAccountKey;
            String[] encoding = part.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
            // Without a Content-Transfer-Encoding header the MIME default 7bit is assumed; a value
            // like " Base64 " is stored as "base64".
            att.mEncoding = encoding == null ? "7bit" : encoding[0].trim().toLowerCase(Locale.US);
            result.add(att);
            size += att.mSize;
        }
        // This replaces the message's attachment size rather than adding to it: parts reporting
        // 1200 and -1 bytes give 1200.
        local.mAttachmentSize = size;
        return result;
    }

    /** Builds the MIME message to upload from a stored message, with its body and attachments. */
    public static Message makeMessage(Context context, EmailContent.Message local)
            throws MessagingException {
        MimeMessage message = new MimeMessage();
        // A null subject becomes the empty string, so the subject that is set is never null.
        message.setSubject(local.mSubject == null ? "" : local.mSubject);
        Address[] from = Address.fromHeader(local.mFrom);
        // Only the first address of the stored From is used; when there is none, no From is set.
        if (from.length > 0) {
            message.setFrom(from[0]);
        }
        // mTimeStamp holds milliseconds since the epoch, as updateMessageFields stores it from the
        // sent or internal date.
        message.setSentDate(new Date(local.mTimeStamp));
        message.setUid(local.mServerId);
        message.setFlag(Flag.SEEN, local.mFlagRead);
        message.setFlag(Flag.FLAGGED, local.mFlagFavorite);
        message.setRecipients(Message.RecipientType.TO, Address.fromHeader(local.mTo));
        message.setRecipients(Message.RecipientType.CC, Address.fromHeader(local.mCc));
        message.setRecipients(Message.RecipientType.BCC, Address.fromHeader(local.mBcc));
        message.setReplyTo(Address.fromHeader(local.mReplyTo));
        if (!TextUtils.isEmpty(local.mMessageId)) {
            message.setMessageId(local.mMessageId);
        }
        // The stored number is written as it stands; for example 1 gives "1", which
        // updateMessageFields reads back as high priority.
        message.setHeader("X-Priority", String.valueOf(local.mEmailPriority));
        // A reply's references end with the id of the message it answers.
        String[] references = AggregationHelper.getMembersFromReferences(local.mReferences);
        // With no references neither header is written, so a new message is not marked as a reply.
        if (references.length > 0) {
            message.setHeader("In-Reply-To", references[references.length - 1]);
            message.setHeader("References", local.mReferences);
        }
        // The body is always a multipart/mixed, even with no text parts, so that every later part
        // goes into one container.
        MimeMultipart mp = new MimeMultipart();
        mp.setSubType("mixed");
        message.setBody(mp);
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, local.mId);
        // With no stored body the multipart starts empty; the text and HTML parts each go in only
        // when present, plain text first.
        if (body != null) {
            if (body.mTextContent != null) {
                mp.addBodyPart(new MimeBodyPart(new TextBody(body.mTextContent), "text/plain"));
            }
            if (body.mHtmlContent != null) {
                mp.addBodyPart(new MimeBodyPart(new TextBody(body.mHtmlContent), "text/html"));
            }
        }
        // This call receives the multipart after the text parts, so any parts it appends come
        // after them.
        HwLegacyConversionsEx.getInstance().uploadAttachments(context, local, mp);
        return message;
    }
}
