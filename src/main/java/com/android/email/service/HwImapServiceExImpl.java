/*
 * Applies draft syncing when HwUtility.isEnableSyncDraft is on: it gives drafts folders the DRAFTS
 * role, allows illegal addresses in a message, and allows a message upload only when every
 * attachment has a content URI.
 */
package com.android.email.service;

import android.content.Context;

import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.HwUtility;

public class HwImapServiceExImpl extends HwImapServiceEx {

    @Override
    public void setDraftFolderRole(Folder folder, Folder.FolderRole role, boolean isDraftsFolder) {
        // With the feature off, or for a folder that is not drafts, the role is left unchanged.
        if (HwUtility.isEnableSyncDraft()) {
            if (isDraftsFolder) {
                folder.setRole(Folder.FolderRole.DRAFTS);
            }
        }
    }

    @Override
    public void setAllowIllegal(Message message) {
        if (HwUtility.isEnableSyncDraft()) {
            message.setAllowIllegalAddress(true);
        }
    }

    @Override
    public boolean canUpSync(final Context context, final long messageId) {
        if (!HwUtility.isEnableSyncDraft()) {
            return false;
        }
        // A message with no attachments can be uploaded.
        boolean canUpSync = true;
        EmailContent.Attachment[] attachments =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(context, messageId);
        if (attachments != null && attachments.length > 0) {
            for (EmailContent.Attachment attachment : attachments) {
                // Any attachment without a content URI blocks the upload, e.g. three attachments
                // with one null URI give false.
                if (attachment.mContentUri == null) {
                    canUpSync = false;
                }
            }
        }
        return canUpSync;
    }
}
