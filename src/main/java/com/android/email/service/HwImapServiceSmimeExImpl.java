/*
 * Fetches the full body of S/MIME messages in an IMAP folder and stores each one in its local row
 * as a secured message. loadSmimeMessages fetches the messages one at a time. For each one, the
 * retrieval callback finds the matching local row, copies the fetched message over it with the
 * account and mailbox keys, then keepSecured caches its MIME text, sets its security bits and
 * drops its attachment rows, and finally the attachment status is updated. Nothing runs when
 * S/MIME was off when the instance was built.
 */
package com.android.email.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.baseutils.LogUtils;
import com.android.email.provider.Utilities;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.security.SmimeCacheTools;
import com.android.emailcommon.security.SmimeUtilities;
import com.huawei.mail.utils.AttachmentOperationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HwImapServiceSmimeExImpl extends HwImapServiceSmimeEx {

    /**
     * Read once at construction, so a later change of the setting is not seen by this instance.
     */
    private boolean mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();

    @Override
    public boolean isSmimeMessage(Message message) {
        return mIsSmimeEnabled && SmimeUtilities.isSmime(message);
    }

    @Override
    public void loadSmimeMessages(final Context context, final Account account, final Mailbox mailbox, final Folder folder,
            final ArrayList<Message> messages) throws MessagingException {
        if (!mIsSmimeEnabled) {
            return;
        }

        // A null or empty list, or no folder, does nothing.
        if (messages == null || messages.isEmpty() || folder == null) {
            return;
        }

        int size = messages.size();
        LogUtils.info("HwImapServiceSmimeExImpl", "loadSmimeMessages, size: " + size);
        FetchProfile fetchProfile = new FetchProfile();
        for (int index = 0; index < size; index++) {
            // One profile is reused, so it is cleared and refilled for each fetch.
            fetchProfile.clear();
            fetchProfile.add(FetchProfile.Item.BODY);
            // One message per fetch, so each callback deals with a single message; a
            // MessagingException from fetch aborts the remaining messages.
            folder.fetch(new Message[]{messages.get(index)}, fetchProfile, new Folder.MessageRetrievalListener() {

                @Override
                public void loadAttachmentProgress(int progress) {
                    // nothing to do
                }

                @Override
                public void messageRetrieved(Message message) {
                    Cursor localMsgCursor = null;
                    try {
                        localMsgCursor = Utilities
                                .getProviderMessageByMimeMessage(context,
                                        message, account, mailbox);

                        // Only the first matching local row is used, and a message with no local
                        // row is skipped.
                        if (localMsgCursor != null && localMsgCursor.moveToNext()) {
                            EmailContent.Message localMessage = EmailContent
                                    .getContent(context, localMsgCursor,
                                            EmailContent.Message.class);
                            // The keys are set before the copy so the rewritten row stays in this
                            // mailbox and account.
                            localMessage.mMailboxKey = mailbox.mId;
                            localMessage.mAccountKey = account.mId;
                            Utilities.copyOneMessageToProvider(context,
                                    message, localMessage,
                                    1, mailbox.mType);
                            // Runs after the copy so that the secured fields it writes are not
                            // overwritten by it.
                            keepSecured(context, message, localMessage);

                            AttachmentOperationUtils.updateAttachmentStatusIfNeeded(
                                    context, message, account, mailbox,
                                    1);
                        }
                    } finally {
                        if (localMsgCursor != null) {
                            localMsgCursor.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * A signed or encrypted message stays secured, as the Exchange sync keeps it: its MIME form
     * goes to the S/MIME store, where the conversation view verifies or decrypts it, and its
     * security tells which it is; its .p7s or .p7m is no attachment of its own.
     */
    private static void keepSecured(Context context, Message message,
            EmailContent.Message localMessage) {
        try {
            ByteArrayOutputStream mime = new ByteArrayOutputStream();
            // The whole MIME message is written out and cached as UTF-8 text for this local row.
            message.writeTo(mime);
            SmimeCacheTools.cacheMessage(mime.toString("UTF-8"), localMessage);
            localMessage.mSecurity |= SmimeUtilities.isEnvelopedData(message) ? 0x10 : 2;
            localMessage.mFlagAttachment = false;
            // The S/MIME store takes the file of a secured row only.
            ContentValues values = new ContentValues();
            values.put("security", localMessage.mSecurity);
            // Clears the attachment flag in the provider as well, to match the field set above.
            values.put("flagAttachment", 0);
            context.getContentResolver().update(ContentUris.withAppendedId(
                    EmailContent.Message.MESSAGE_CONTENT_URI, localMessage.mId), values, null, null);
            SmimeCacheTools.storeCachedMessageToContentProvider(context.getContentResolver(),
                    localMessage);
            // Deletes every attachment row keyed to this message.
            context.getContentResolver().delete(EmailContent.Attachment.ATT_CONTENT_URI,
                    "messageKey=?", new String[] {Long.toString(localMessage.mId)});
        } catch (IOException | MessagingException e) {
            // The failure is logged and swallowed, so the callback returns normally and
            // loadSmimeMessages goes on to its next message.
            LogUtils.warn("HwImapServiceSmimeExImpl", "keepSecured->failed: " + e);
        }
    }
}
