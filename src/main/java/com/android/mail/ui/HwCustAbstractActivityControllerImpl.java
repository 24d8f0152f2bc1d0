/*
 * Overrides the menu hook so that the edit item moves the conversation's message row into the
 * account's drafts mailbox and then opens it in the compose screen. handleCustomizedMenuItems
 * filters the click. handleMoveToDraft then takes the account id from the account URI, looks up
 * the drafts mailbox and the message, and updates the row through the content resolver. It opens
 * the draft editor only after the update succeeds and only when a message was found.
 */
package com.android.mail.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Message;
import com.android.mail.utils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.CommonHelper;

public class HwCustAbstractActivityControllerImpl extends HwCustAbstractActivityController {

    private static final String TAG = "HwCustAbstractActivityControllerImpl";

    @Override
    public void handleCustomizedMenuItems(Context context, Conversation conversation, Account account, int id) {
        // Both cases get the same handling: an outbox message still being sent, or any menu id
        // other than edit, only writes a log line and moves nothing.
        if (HwUtils.isOutboxAndSending() || id != R.id.edit) {
            LogUtils.i(TAG, "handleCustomizedMenuItems->Click is not allowed while sending pending message");
        } else {
            handleMoveToDraft(context, conversation, account);
        }
    }

    private void handleMoveToDraft(Context context, Conversation conversation, Account oldAccount) {
        // The account id is read from the URI's last path segment, so a missing argument or a
        // non-numeric segment ends the method before parsing; for example, a URI ending in /5
        // gives account id 5.
        if (context == null || conversation == null || oldAccount == null || oldAccount.uri == null
                || !TextUtils.isDigitsOnly(oldAccount.uri.getLastPathSegment())) {
            return;
        }
        long accountId = Long.parseLong(oldAccount.uri.getLastPathSegment());

        long draftFolderId = Mailbox.findMailboxOfType(context, accountId, Mailbox.TYPE_DRAFTS);
        // The message is fetched before the row is moved and is used only afterward, to open the
        // compose screen on its id.
        Message message = CommonHelper.getMessageByConversation(context, conversation);
        // The conversation id serves as the message row id in the update URI built below.
        long id = conversation.id;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues updateValues = new ContentValues();
            updateValues.put(EmailContent.MessageColumns.MAILBOX_KEY, draftFolderId);
            // The server id column is set to 0 in the same update that moves the row into the
            // drafts mailbox.
            updateValues.put(EmailContent.SyncColumns.SERVER_ID, 0);
            Uri syncedUri = ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, id);
            resolver.update(syncedUri, updateValues, null, null);
        } catch (Exception e) {
            // Any failure during the update stops the method here, so the compose screen never
            // opens for a message that was not moved.
            LogUtils.e(TAG, "Error requireMoveMessageToDraft");
            return;
        }
        // With no message found, the row has still been moved, but there is no draft id to open.
        if (message != null) {
            LogUtils.i(TAG, "handleDraftMsg->start jump to message compose");
            ComposeActivity.editDraft(context, oldAccount, message.id);
        }
    }
}
