/*
 * Implements the S/MIME fetch hooks: it stores a cached secured message after setting its id from
 * a string, adds the message's security value to a pending update, and copies content IDs from
 * fetched attachments onto stored ones. Those copies are queued as update operations in the
 * caller's list, and the message builder then gets the attachment size and all-inline flag. Each
 * hook returns early when S/MIME was disabled at construction or a required argument is missing.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeCacheTools;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.exchange.Eas;

import java.util.ArrayList;

public class HwItemOperationsFetchParserExImpl extends HwItemOperationsFetchParserEx {

    /**
     * Read once when the object is built.
     */
    private boolean mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();

    @Override
    public void storeCachedMessage(EmailContent.Message message, Context context, String messageId) {
        if (!mIsSmimeEnabled || messageId == null || message == null) {
            return;
        }

        try {
            // messageId must be a decimal long; otherwise the error is logged, mId keeps its old
            // value and nothing is stored.
            message.mId = Long.parseLong(messageId);
            if (message.isSaved() && message.isSecured() && context != null) {
                SmimeCacheTools.storeCachedMessageToContentProvider(context.getContentResolver(), message);
            }
        } catch (NumberFormatException e) {
            LogUtils.error("ItemFetchParserEx", "parse message id failed, msg:" + e.getMessage());
        }
    }

    @Override
    public void updateSecurity(EmailContent.Message message, ContentProviderOperation.Builder builder) {
        if (!mIsSmimeEnabled || builder == null || message == null) {
            return;
        }

        // Only adds the "security" value to the caller's builder; building and applying it are
        // left to the caller.
        builder.withValue("security", message.mSecurity);
    }

    @Override
    public void updateInLineAttachments(Context context, Account account, EmailContent.Message message,
                                        ArrayList<ContentProviderOperation> ops, ContentProviderOperation.Builder builder) {
        if (!mIsSmimeEnabled || account == null || !Eas.isSmimeTrunction(account.getEmailAddress()) ||
            builder == null || message == null) {
            return;
        }

        // Size and inline flag are written only when at least one attachment update was queued;
        // both values are taken from the message as they stand.
        if (updateInLineAttachments(context, message, ops)) {
            builder.withValue("attachmentSize", message.mAttachmentSize);
            builder.withValue("flagAllAttachmentInline", message.mAllAttachmentInline);
        }
    }

    /**
     * Copies the contentIds of the parsed attachments onto the saved attachments of the message
     * that have none yet.
     */
    private boolean updateInLineAttachments(Context context, EmailContent.Message message,
                                            ArrayList<ContentProviderOperation> ops) {
        boolean isInlineAttment = false;
        // Stored and fetched attachments are paired by position, so they must be equal in count
        // and in order.
        EmailContent.Attachment[] oldAttachments = EmailContent.Attachment.restoreAttachmentsWithMessageId(context,
                message.mId);
        ArrayList<EmailContent.Attachment> newAttachments = message.mAttachments;

        // Missing or empty stored attachments, or a count mismatch below, return false without
        // queuing any operation.
        if (oldAttachments == null || newAttachments == null || oldAttachments.length == 0) {
            LogUtils.debug("ItemFetchParserEx", "attachments are empty");
            return false;
        }
        if (oldAttachments.length != newAttachments.size()) {
            LogUtils.warn("ItemFetchParserEx", "attachments are not match");
            return false;
        }
        LogUtils.warn("ItemFetchParserEx", "updateInLineAttachments-> not be here");
        for (int i = 0; i < oldAttachments.length; i++) {
            EmailContent.Attachment newAtt = newAttachments.get(i);
            EmailContent.Attachment oldAtt = oldAttachments[i];
            // Example: stored a.txt and b.png without IDs, fetched a.txt with cid1 and b.png
            // without one, queue a single update for a.txt and return true.
            if (TextUtils.equals(newAtt.mFileName, oldAtt.mFileName) &&
                TextUtils.isEmpty(oldAtt.mContentId) && !TextUtils.isEmpty(newAtt.mContentId)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(EmailContent.Attachment.ATT_CONTENT_URI.buildUpon()
                                .appendPath(Long.toString(oldAtt.mId)).build());
                builder.withValue("contentId", newAtt.mContentId);
                // The MIME type is updated only when it differs from the stored one.
                if (!TextUtils.equals(oldAtt.mMimeType, newAtt.mMimeType)) {
                    builder.withValue("mimeType", newAtt.mMimeType);
                }
                // Operations are added to the caller's list and are not applied here.
                ops.add(builder.build());
                isInlineAttment = true;
                LogUtils.info("ItemFetchParserEx", "update attachment %d contentId", oldAtt.mId);
            }
        }
        return isInlineAttment;
    }
}
