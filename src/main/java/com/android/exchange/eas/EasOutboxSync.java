/*
 * Sends one outbox message and records why the server refused it; sendMessages loops over an
 * account's outbox, creating one instance per message. The constructor decides whether a source
 * message can be used; mSource then picks SendMail or SmartReply/SmartForward in getCommand, the
 * query and the WBXML body. getRequestEntity writes the MIME into a temp file in the cache
 * directory, which performOperation deletes in its finally block. handleResponse sets mSendStatus,
 * which sendMessages passes to EasOutboxSyncController to pick drafts, a retry, the exit code and
 * the failure notice.
 */
package com.android.exchange.eas;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;
import com.huawei.exchange.utility.HwCustEasUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends one message of the outbox: SendMail, or SmartReply/SmartForward for a reply or forward
 * whose original the server holds and whose quoted text was not edited. Below protocol 16.0 the
 * MIME is the request body and the command's options ride in the query (SaveInSent=T, ItemId,
 * CollectionId); from 16.0 on it goes in a WBXML ComposeMail request. sendMessages sends the
 * whole outbox of an account as its sync.
 */
public class EasOutboxSync extends EasOperation {
    private static final String TAG = "EasOutboxSync";
    // ComposeMail code page (21)
    private static final int COMPOSE_SEND_MAIL = 0x545;
    private static final int COMPOSE_SMART_FORWARD = 0x546;
    private static final int COMPOSE_SMART_REPLY = 0x547;
    private static final int COMPOSE_SAVE_IN_SENT_ITEMS = 0x548;
    private static final int COMPOSE_SOURCE = 0x54B;
    private static final int COMPOSE_FOLDER_ID = 0x54C;
    private static final int COMPOSE_ITEM_ID = 0x54D;
    private static final int COMPOSE_MIME = 0x550;
    private static final int COMPOSE_CLIENT_ID = 0x551;
    private static final int COMPOSE_STATUS = 0x552;

    /**
     * Bits of the message's mFlags; any of the first three makes a message a reply or forward.
     */
    private static final int FLAG_TYPE_REPLY = 1;
    private static final int FLAG_TYPE_FORWARD = 2;
    private static final int FLAG_TYPE_REPLY_WITH_ATTACHMENTS = 0x8000000;
    private static final int FLAGS_NO_SUPPORTS_SMART_FORWARD = 0x2000000;

    /** Column 9 is the send-retry counter that EasOutboxSyncController reads. */
    private static final String[] OUTBOX_PROJECTION = { "_id", "subject", "displayName", "flags",
            "timeStamp", "mailboxKey", "accountKey", "flagLoaded", "security", "syncServerId" };

    /**
     * The message being sent; its mId and mTimeStamp also build the ComposeMail ClientId.
     */
    private final EmailContent.Message mMessage;
    private final File mCacheDir;
    /**
     * Non-null only when the original and its mailbox both have server ids; null means SendMail.
     */
    private EmailContent.Message mSource;
    private String mSourceCollectionId;
    /**
     * Created on the first getRequestEntity call and reused after that.
     */
    private File mMimeFile;
    /**
     * Stays 0 unless handleResponse sees a refusal.
     */
    private int mSendStatus;

    public EasOutboxSync(Context context, Account account, EmailContent.Message message) {
        super(context, account);
        mMessage = message;
        mCacheDir = context.getCacheDir();
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, message.mId);
        // Without a body row the source key is 0, so the message goes as SendMail.
        long sourceKey = body == null ? 0 : body.mSourceKey;
        if (sourceKey > 0 && isSmartSendable(message)) {
            mSource = EmailContent.Message.restoreMessageWithId(context, sourceKey);
            Mailbox box = mSource == null ? null : Mailbox.restoreMailboxWithId(context, mSource.mMailboxKey);
            mSourceCollectionId = box == null ? null : box.mServerId;
            // The server-side item id and collection id are both sent, so a source missing either
            // falls back to SendMail.
            if (mSource == null || TextUtils.isEmpty(mSource.mServerId) || mSourceCollectionId == null) {
                mSource = null;
            }
        }
    }

    /**
     * A reply or forward may leave the original to the server unless compose marked it as not
     * smart-sendable, its quoted text was edited, or it goes signed or encrypted.
     */
    private boolean isSmartSendable(EmailContent.Message message) {
        // For example flags 0x2000001 mark a reply, but the 0x2000000 bit makes it not
        // smart-sendable, so it goes as SendMail.
        return (message.mFlags & (FLAG_TYPE_REPLY | FLAG_TYPE_FORWARD | FLAG_TYPE_REPLY_WITH_ATTACHMENTS)) != 0
                && (message.mFlags & FLAGS_NO_SUPPORTS_SMART_FORWARD) == 0
                && !EasUtils.hasDirtyFlag(mContext, message.mId)
                && !HwEasOutboxSyncEx.getInstance().isDirty(message);
    }

    private boolean isForward() {
        // Only the forward bit is tested, so a reply with attachments becomes SmartReply.
        return (mMessage.mFlags & FLAG_TYPE_FORWARD) != 0;
    }

    private boolean isWbxmlRequest() {
        // The same test picks query parameters or a WBXML body, so both stay in step.
        return Eas.isProtocolEas16OrLater(mAccount.mProtocolVersion);
    }

    /** The ActiveSync status of a refused send (0 when it went through or had none). */
    public int getSendStatus() {
        return mSendStatus;
    }

    @Override
    protected String getCommand() {
        if (mSource == null) {
            return "SendMail";
        }
        return isForward() ? "SmartForward" : "SmartReply";
    }

    @Override
    protected void addQueryParameters(Uri.Builder uri) {
        // From 16.0 on, SaveInSentItems and Source travel inside the WBXML body instead.
        if (isWbxmlRequest()) {
            return;
        }
        if (mSource != null) {
            uri.appendQueryParameter("ItemId", mSource.mServerId)
                    .appendQueryParameter("CollectionId", mSourceCollectionId);
        }
        uri.appendQueryParameter("SaveInSent", "T");
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        // The file is written only once, so a repeated call reuses the same MIME.
        if (mMimeFile == null) {
            mMimeFile = File.createTempFile("eas_", "tmp", mCacheDir);
            try (FileOutputStream out = new FileOutputStream(mMimeFile)) {
                // Plain RFC 822 output is written only when the S/MIME writer returns false.
                if (!HwEasOutboxSyncEx.getInstance().writeSmimeMessage(mContext, mMessage, out)) {
                    Rfc822Output.writeTo(mContext, mMessage, out, mSource != null, true, null, null);
                }
            } catch (MessagingException e) {
                // A message that cannot be rendered is reported as MessageInvalidException rather
                // than an IO failure.
                throw new MessageInvalidException(e.getMessage());
            }
        }
        if (!isWbxmlRequest()) {
            // Below 16.0 the raw MIME file is the whole request body.
            return new FileEntity(mMimeFile, "message/rfc822");
        }
        Serializer s = new Serializer();
        int command = mSource == null ? COMPOSE_SEND_MAIL
                : isForward() ? COMPOSE_SMART_FORWARD : COMPOSE_SMART_REPLY;
        // For message 42 with timestamp 1700 the ClientId is "SendMail-42-1700", whichever command
        // is used.
        s.start(command).data(COMPOSE_CLIENT_ID, "SendMail-" + mMessage.mId + "-" + mMessage.mTimeStamp);
        s.tag(COMPOSE_SAVE_IN_SENT_ITEMS);
        if (mSource != null) {
            s.start(COMPOSE_SOURCE).data(COMPOSE_FOLDER_ID, mSourceCollectionId)
                    .data(COMPOSE_ITEM_ID, mSource.mServerId).end();
        }
        try (InputStream in = new FileInputStream(mMimeFile)) {
            // The MIME bytes are copied in as opaque data, sized by the file length.
            s.start(COMPOSE_MIME).opaque(in, (int) mMimeFile.length()).end();
        }
        // Closes the command element opened with start(command).
        s.end().done();
        return makeEntity(s);
    }

    /** A sent mail gets an empty reply; a refused one a ComposeMail reply with its Status. */
    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        int status = response.getStatus();
        // mSendStatus then holds the HTTP code, for example 500, not an ActiveSync status.
        if (status != 200) {
            mSendStatus = status;
            return RESULT_OTHER_FAILURE;
        }
        if (response.isEmpty()) {
            return RESULT_SUCCESS;
        }
        // A one-element array lets the anonymous parser write it; 1 stays when no Status tag
        // appears, which counts as sent.
        int[] sendStatus = {1};
        new Parser(response.getInputStream()) {
            @Override
            public boolean parse() throws IOException {
                // Every tag is scanned, so if several Status tags come, the last one wins.
                while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                    if (tag == COMPOSE_STATUS) {
                        sendStatus[0] = getValueInt();
                    }
                }
                return true;
            }
        }.parse();
        if (sendStatus[0] == 1) {
            return RESULT_SUCCESS;
        }
        LogUtils.warn(TAG, "%s refused with status %d", getCommand(), sendStatus[0]);
        mSendStatus = sendStatus[0];
        return RESULT_OTHER_FAILURE;
    }

    @Override
    public int performOperation() {
        try {
            return super.performOperation();
        } finally {
            // Runs after success, failure or an exception, so no temp file is left in the cache
            // directory.
            if (mMimeFile != null && !mMimeFile.delete()) {
                LogUtils.warn(TAG, "cannot delete the temp file");
            }
        }
    }

    /**
     * Sends the messages waiting in the account's outbox, one by one. A sent message leaves the
     * outbox (the server saved it in Sent Items, whose sync is requested); a refused one stays, or
     * goes back to the drafts where the controller says so, and the user is told.
     */
    public static int sendMessages(Context context, Account account, Mailbox outbox, Bundle syncExtras) {
        EasOutboxSyncController controller = new EasOutboxSyncController();
        // The controller extends the plain outbox selection; its argument is filled with the
        // outbox id.
        String selection = controller.getNotSendRetryFailedSelect("mailboxKey=?");
        int exitCode = RESULT_SUCCESS;
        int sent = 0;
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                OUTBOX_PROJECTION, selection, new String[] {Long.toString(outbox.mId)}, null)) {
            // A null cursor sends nothing; the notification is still cancelled and RESULT_SUCCESS
            // is returned.
            while (c != null && c.moveToNext()) {
                long messageId = c.getLong(0);
                EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
                // The row may have been deleted since the query ran; it is skipped.
                if (message == null) {
                    continue;
                }
                EasOutboxSync op = new EasOutboxSync(context, account, message);
                Bundle progress = new Bundle();
                progress.putBoolean("exchange_call_provider", true);
                progress.putLong("sending_message_id", messageId);
                progress.putLong("sending_message_account_id", account.mId);
                progress.putString("sending_message_diaplay_name", message.mDisplayName);
                // For the third of five queued messages this gives a count of 5 and an index of 3.
                progress.putInt("all_message_count", c.getCount());
                progress.putInt("curent_message_index", c.getPosition() + 1);
                // The sending notification runs while the message goes.
                context.getContentResolver().call(EmailContent.CONTENT_URI, "StartTimer", null, progress);
                int result = op.performOperation();
                context.getContentResolver().call(EmailContent.CONTENT_URI, "StopTimer", null, progress);
                LogUtils.info(TAG, "send message %d: %d", messageId, result);
                // On success the retry timer is cancelled and the message row deleted, so it
                // leaves the outbox.
                if (result == RESULT_SUCCESS) {
                    HwCustEasUtils.getInstance().cancelRetryTimer(context, messageId, outbox.mId,
                            syncExtras);
                    context.getContentResolver().delete(ContentUris.withAppendedId(
                            EmailContent.Message.MESSAGE_CONTENT_URI, messageId), null, null);
                    EasUtils.notifySendMessageSucceedToEmail(context, account.mId, message.mSubject);
                    sent++;
                    continue;
                }
                // sendStatus is threaded through three controller steps, each taking the previous
                // value, before the exit code is set from it.
                int sendStatus = controller.moveLargeFaliedMessageToDraft(context, result, account.mId,
                        messageId, c);
                sendStatus = controller.moveTooLargeMailToDraft(context, op.getSendStatus(), sendStatus,
                        account.mId, messageId);
                sendStatus = controller.dealWithSendTooLarge(op.getSendStatus(), context, account.mId,
                        messageId, sendStatus);
                // exitCode keeps the last failure; a later success does not reset it.
                exitCode = controller.setExitCodeFromResult(sendStatus, result);
                // A retry is scheduled only when the controller asks for one.
                if (controller.needRetrySent(sendStatus)) {
                    HwCustEasUtils.getInstance().scheduleRetryTimer(context, account.mId, outbox.mId,
                            EasUtils.getExitStatusCode(exitCode), false);
                }
                // When the controller says the outbox is not blocked, the failure notice is
                // skipped and the loop moves on.
                if (controller.notBlockSyncOutBox(context, account.mId, result, sendStatus, op.getSendStatus())) {
                    continue;
                }
                EasUtils.notifySendMessageFailedToEmail(context, account.mId,
                        HwCustEasUtils.getInstance().getExitStatusForFailedLargeMail(sendStatus,
                                EasUtils.getExitStatusCode(result)), false);
                // A refused message does not hold up the next one; a network, sign-in or policy
                // failure does.
                if (result != RESULT_OTHER_FAILURE && result != RESULT_HARD_DATA_FAILURE) {
                    break;
                }
            }
        }
        // As the sending notification does when its progress completes.
        HwUtils.cancelSendingNotificationDelayed(context, account.mId);
        long sentId = Mailbox.findMailboxOfType(context, account.mId, Mailbox.TYPE_SENT);
        // Sent Items is synced only when at least one message went and that mailbox exists
        // locally.
        if (sent > 0 && sentId != Mailbox.NO_MAILBOX) {
            ContentResolver.requestSync(new android.accounts.Account(account.mEmailAddress,
                    "com.android.email.exchange"), EmailContent.AUTHORITY, Mailbox.createSyncBundle(sentId));
        }
        return exitCode;
    }
}
