package com.android.email.service;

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
import com.android.emailcommon.security.SmimeUtilities;
import com.huawei.mail.utils.AttachmentOperationUtils;

import java.util.ArrayList;

public class HwImapServiceSmimeExImpl extends HwImapServiceSmimeEx {

    /**
     * This is read once at construction, so later changes to the S/MIME setting are not seen by
     * this instance.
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

        if (messages == null || messages.isEmpty() || folder == null) {
            return;
        }

        int size = messages.size();
        LogUtils.info("HwImapServiceSmimeExImpl", "loadSmimeMessages, size: " + size);
        FetchProfile fetchProfile = new FetchProfile();
        // Each message is fetched on its own. The profile is cleared first, so only BODY is
        // requested.
        for (int index = 0; index < size; index++) {
            fetchProfile.clear();
            fetchProfile.add(FetchProfile.Item.BODY);
            folder.fetch(new Message[]{messages.get(index)}, fetchProfile, new Folder.MessageRetrievalListener() {

                @Override
                public void loadAttachmentProgress(int progress) {
                    // nothing to do
                }

                @Override
                public void messageRetrieved(Message message) {
                    // Only messages that already have a local row get updated. A message with no
                    // matching row is skipped.
                    Cursor localMsgCursor = null;
                    try {
                        localMsgCursor = Utilities
                                .getProviderMessageByMimeMessage(context,
                                        message, account, mailbox);

                        if (localMsgCursor != null && localMsgCursor.moveToNext()) {
                            EmailContent.Message localMessage = EmailContent
                                    .getContent(context, localMsgCursor,
                                            EmailContent.Message.class);
                            // The keys are taken from the arguments so that the updated row stays
                            // in this account and mailbox.
                            localMessage.mMailboxKey = mailbox.mId;
                            localMessage.mAccountKey = account.mId;
                            Utilities.copyOneMessageToProvider(context,
                                    message, localMessage,
                                    1, mailbox.mType);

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

}
