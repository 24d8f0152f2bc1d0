/*
 * Decides what happens to outbox messages that fail to send over EAS: retry them, move them back
 * to the drafts mailbox, or report a failure, depending on two setting flags read once at
 * construction. dealWithSendTooLarge, moveTooLargeMailToDraft, scheduleRetryOrMoveBackToDraft and
 * moveLargeFaliedMessageToDraft turn server results into the status codes 257, 258 or 514.
 * needRetrySent, notBlockSyncOutBox and setExitCodeFromResult then read those codes. A message's
 * retry count is kept as a number in its syncServerId column, and getNotSendRetryFailedSelect uses
 * that column to skip messages that have used up their retries.
 */
package com.android.exchange.eas;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.cust.HwCustUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;

public class EasOutboxSyncController {
    /**
     * The three status codes the controller produces; 514 means send again, 258 means retries are
     * used up, and 257 means the message was too large for the server.
     */
    private static final int SEND_NEED_RETRY = 514;
    private static final int SEND_RETRY_FAILED = 258;
    private static final int SEND_TOO_LARGE_MAIL_FAIL = 257;
    private static final String SHOW_SEND_MAIL_FAIL = "showSendMailfailToast";
    private static final String TAG = "EasOutboxSyncController";
    /**
     * May be null if createObj yields nothing; every use checks for null and treats it as "draft
     * move not restricted".
     */
    private HwCustEasOutboxSyncHandler mCustSyncHandler;
    private boolean mIsEnableSendRetryFail = false;
    private boolean mIsEnableSendTooLarge = false;

    public EasOutboxSyncController() {
        // Only the exact string "true" enables a flag; an absent or other value leaves it false
        // for this object's lifetime.
        this.mIsEnableSendTooLarge = "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(), SHOW_SEND_MAIL_FAIL));
        this.mIsEnableSendRetryFail = "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "email_send_retry"));
        this.mCustSyncHandler = (HwCustEasOutboxSyncHandler) HwCustUtils.createObj(HwCustEasOutboxSyncHandler.class, new Object[0]);
    }

    /**
     * Replaces the caller's selection with one that skips messages whose syncServerId is 3, the
     * value scheduleRetryOrMoveBackToDraft writes after a final failure when draft moves are
     * restricted. The replacement has one placeholder, so the caller must pass the mailbox key as
     * its only argument.
     */
    public String getNotSendRetryFailedSelect(String select) {
        if (isEnableSendRetryFail() && this.mCustSyncHandler != null && this.mCustSyncHandler.isDraftMoveRestricted()) {
            return "mailboxKey=? and (syncServerId is null or syncServerId!=3)";
        }
        return select;
    }

    /**
     * For example, with the flag on, 500 moves the message to drafts and returns 257, 503 returns
     * 21, and 404 returns defaultExitCode unchanged.
     */
    public int dealWithSendTooLarge(int sendCmdStatus, Context context, long accountId, long emailId, int defaultExitCode) {
        if (!isEnableSendTooLarge() || !isServerError(sendCmdStatus)) {
            LogUtils.info(TAG, "dealWithSendTooLarge->!isEnableSendTooLarge()  or !isServerError(code) directly return defaultResult =" + defaultExitCode);
            return defaultExitCode;
        } else if (sendCmdStatus != 500) {
            LogUtils.info(TAG, "dealWithSendTooLarge-> return EmailServiceStatus.REMOTE_EXCEPTION");
            // The log names this value as REMOTE_EXCEPTION.
            return 21;
        } else {
            LogUtils.info(TAG, "dealWithSendTooLarge->code is SC_INTERNAL_SERVER_ERROR requireMoveMessageToDraft msgId : " + String.valueOf(emailId) + " return SEND_TOO_LARGE_MAIL_FAIL");
            requireMoveMessageToDraft(context, accountId, emailId);
            return SEND_TOO_LARGE_MAIL_FAIL;
        }
    }

    public boolean isEnableSendTooLarge() {
        return this.mIsEnableSendTooLarge;
    }

    public boolean isEnableSendRetryFail() {
        return this.mIsEnableSendRetryFail;
    }

    /**
     * The cursor must already be on a row: column 0 is the message id and column 9 is the retry
     * count as text. A null or unparsable count counts as 0. Trace: "0" is written as 1 and
     * returns 514; "1" is written as 2 and returns 514; "2" ends the retries and returns 258.
     */
    public int scheduleRetryOrMoveBackToDraft(Context context, Cursor c) {
        if (c == null) {
            LogUtils.error(TAG, "scheduleRetryOrMoveBackToDraft -> failed because of cursor == null");
            return SEND_RETRY_FAILED;
        }
        long emailId = c.getLong(0);
        String count = c.getString(9);
        int retryTime = 0;
        if (count != null) {
            try {
                retryTime = Integer.parseInt(count);
            } catch (NumberFormatException e) {
                LogUtils.error(TAG, "Parse Error requireMoveMessageToDraft");
            }
        }
        if (retryTime < 2) {
            retryTime++;
            ContentValues cv = new ContentValues();
            cv.put("syncServerId", Integer.valueOf(retryTime));
            EmailContent.update(context, EmailContent.Message.MESSAGE_CONTENT_URI, emailId, cv);
            LogUtils.info(TAG, "scheduleRetryOrMoveBackToDraft -> SC_INTERNAL_SERVER_ERROR requireMoveMessageToDraftand return SEND_NEED_RETRY");
            return SEND_NEED_RETRY;
        }
        ContentValues cv = new ContentValues();
        // On final failure the count is reset to 0 when drafts are unrestricted; otherwise 3 is
        // stored, which marks the message for getNotSendRetryFailedSelect to skip.
        if (this.mCustSyncHandler == null || !this.mCustSyncHandler.isDraftMoveRestricted()) {
            cv.put("syncServerId", Integer.valueOf(0));
        } else {
            cv.put("syncServerId", Integer.valueOf(retryTime + 1));
        }
        LogUtils.info(TAG, "scheduleRetryOrMoveBackToDraft->retryTime : " + String.valueOf(retryTime) + " and return SEND_RETRY_FAILED");
        EmailContent.update(context, EmailContent.Message.MESSAGE_CONTENT_URI, emailId, cv);
        return SEND_RETRY_FAILED;
    }

    public void requireMoveMessageToDraft(Context context, long accountId, long emailId) {
        // -1 is treated as "no message id", and nothing is moved.
        if (emailId == -1) {
            LogUtils.error(TAG, "Error in requireMoveMessageToDraft,messageId error");
        } else if (this.mCustSyncHandler == null || !this.mCustSyncHandler.isDraftMoveRestricted()) {
            requireMoveMessageToDraft(context, accountId, emailId, false);
        } else {
            LogUtils.info(TAG, "requireMoveMessageToDraft->Cancelled moveToDraft");
        }
    }

    /**
     * Moves the message by pointing its mailboxKey at the account's mailbox of type 3, the drafts
     * mailbox per the log. When hasMarkedAsLoaded is true it also sets flagLoaded to 1.
     */
    public void requireMoveMessageToDraft(Context context, long accountId, long emailId, boolean hasMarkedAsLoaded) {
        if (context == null) {
            LogUtils.error(TAG, "requireMoveMessageToDraft-> context == null");
            return;
        }
        // The id found here is used as is; it is not checked before the update.
        long draftMailboxId = Mailbox.findMailboxOfType(context, accountId, 3);
        LogUtils.info(TAG, "requireMoveMessageToDraft-> move message of outbox to draft");
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("mailboxKey", Long.valueOf(draftMailboxId));
        if (hasMarkedAsLoaded) {
            cv.put("flagLoaded", Integer.valueOf(1));
        }
        resolver.update(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, emailId), cv, null, null);
    }

    /**
     * Only result -4 with the retry flag on is handled; other results pass through unchanged. When
     * scheduling returns 258, including when the cursor is null, the message is also sent to
     * drafts, which is skipped again if draft moves are restricted.
     */
    public int moveLargeFaliedMessageToDraft(Context context, int result, long accountId, long emailId, Cursor c) {
        if (isEnableSendRetryFail() && result == -4) {
            result = scheduleRetryOrMoveBackToDraft(context, c);
            if (result == SEND_RETRY_FAILED) {
                requireMoveMessageToDraft(context, accountId, emailId);
            }
        }
        return result;
    }

    public int moveTooLargeMailToDraft(Context context, int status, int defaultStatus, long accountId, long emailId) {
        // The log names 110 as SERVER_STATUS_ERROR_CODE.
        if (isEnableSendTooLarge() && status == 110) {
            LogUtils.info(TAG, "moveTooLargeMailToDraft->status is SERVER_STATUS_ERROR_CODE msgId : " + String.valueOf(emailId));
            requireMoveMessageToDraft(context, accountId, emailId);
            return SEND_TOO_LARGE_MAIL_FAIL;
        }
        return defaultStatus;
    }

    public boolean needRetrySent(int sendStatus) {
        if (!isEnableSendRetryFail() || sendStatus != SEND_NEED_RETRY) {
            return false;
        }
        LogUtils.info(TAG, "need retry sent");
        return true;
    }

    public boolean notBlockSyncOutBox(Context context, long accountId, int result, int sendStatus, int sendCmdStatus) {
        // With the too-large flag on, a zero result blocks before sendStatus is looked at.
        if (isEnableSendTooLarge() && result == 0) {
            return false;
        }
        switch (sendStatus) {
            // Final failures also notify the email app of the send failure before syncing
            // continues; 514 continues without a notice.
            case SEND_TOO_LARGE_MAIL_FAIL /*257*/:
            case SEND_RETRY_FAILED /*258*/:
                EasUtils.notifySendMessageFailedToEmail(context, accountId, EasUtils.getExitStatusCode(sendCmdStatus), false);
                LogUtils.info(TAG, "notBlockSyncOutBox-> final retry fail(SEND_RETRY_FAILED) orlarge fail(SEND_TOO_LARGE_MAIL_FAIL), continue sync");
                return true;
            case SEND_NEED_RETRY /*514*/:
                LogUtils.info(TAG, "notBlockSyncOutBox retry fail(SEND_NEED_RETRY), continue sync");
                return true;
            default:
                return false;
        }
    }

    /**
     * Inclusive range, so 500 and 507 both count.
     */
    public boolean isServerError(int code) {
        return code >= 500 && code <= 507;
    }

    /**
     * Keeps the controller's own three codes so they reach the caller, and leaves every other
     * exitCode unchanged.
     */
    public int setExitCodeFromResult(int sendStatus, int exitCode) {
        switch (sendStatus) {
            case SEND_TOO_LARGE_MAIL_FAIL /*257*/:
                return SEND_TOO_LARGE_MAIL_FAIL;
            case SEND_RETRY_FAILED /*258*/:
                return SEND_RETRY_FAILED;
            case SEND_NEED_RETRY /*514*/:
                return SEND_NEED_RETRY;
            default:
                return exitCode;
        }
    }
}
