/*
 * Changes outbox send handling based on a system property and two settings flags. With the
 * too-large flag on, server status 500 and status 110 move the message to the drafts mailbox and
 * yield 257. With the retry flag on, result -4 increments a retry counter stored in the
 * syncServerId column; after the last retry the result is 258 and the message moves to drafts
 * unless draft moves are restricted. The codes 257, 258 and SEND_NEED_RETRY are then passed
 * through by setExitCodeFromResult and tested by needRetrySent and isContinueSyncOutBox.
 */
package com.android.exchange.eas;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;

public class HwCustEasOutboxSyncHandlerImpl extends HwCustEasOutboxSyncHandler {
    public static final String TAG = "HwCustEasOutboxSyncHandlerImpl";
    /**
     * Result of scheduleRetryOrMoveBackToDraft while retries remain; needRetrySent,
     * isContinueSyncOutBox and setExitCodeFromResult all test for it.
     */
    public static final int SEND_NEED_RETRY = 514;
    private static final int SEND_RETRY_FAILED = 3;
    /**
     * Read once when the class loads; only the exact string "true" enables the restriction.
     */
    private final static boolean IS_RESTRICT_DRAFT_MOVE = "true".equals(HwUtility.
            operateSystemPropertiesString("ro.config.restrict_draft_move", "false", "get"));
    private static final String STRING_TRUE = "true";
    /**
     * Both flags are read from settings when the object is built, so later changes to those
     * settings do not reach this object.
     */
    private boolean mIsEnableSendTooLarge = STRING_TRUE.equals(
            HwUtility.settingExGetString(HwUtils.getAppContext(), "showSendMailfailToast"));
    private boolean mIsEnableSendRetryFail = STRING_TRUE.equals(
            HwUtility.settingExGetString(HwUtils.getAppContext(), "email_send_retry"));
    /**
     * Leaves out rows whose counter equals 3, the value the restricted branch of
     * scheduleRetryOrMoveBackToDraft writes after the last retry.
     */
    private static final String
            MAILBOX_KEY_AND_NOT_SEND_RETRY_FAILED = "mailboxKey=? and "
            + "(syncServerId is null or syncServerId!=3)";

    @Override
    public String getNotSendRetryFailedSelect(String sqlSelection) {
        if (isEnableSendRetryFail()) {
            sqlSelection = MAILBOX_KEY_AND_NOT_SEND_RETRY_FAILED;
        }
        return sqlSelection;
    }

    @Override
    public int dealWithSendTooLarge(int statusCode, Context context, long accountId, long msgId,
            int result) {
        if (isEnableSendTooLarge()) {
            // With the flag on, 500 moves the message and gives 257, 501 to 507 give 21, and any
            // other code keeps the result; with the flag off the result is returned unchanged.
            if (isServerError(statusCode) && statusCode == 500) {
                LogUtils.debug(TAG, "SC_INTERNAL_SERVER_ERROR requireMoveMessageToDraft msgId : "
                        + String.valueOf(msgId));
                requireMoveMessageToDraft(context, accountId, msgId);
                result = 257;
            } else if (isServerError(statusCode)) {
                result = 21;
            }
        }
        return result;
    }

    public boolean isEnableSendTooLarge() {
        return mIsEnableSendTooLarge;
    }

    public boolean isEnableSendRetryFail() {
        return mIsEnableSendRetryFail;
    }

    /**
     * Expects the cursor on a message row: column 0 is the id and column 9 the retry count as
     * text, where null or unparsable text counts as 0. Counts 0 and 1 are raised to 1 and 2 and
     * return SEND_NEED_RETRY; count 2 returns 258.
     */
    public int scheduleRetryOrMoveBackToDraft(Context context, Cursor c) {
        int result = 0;
        long msgId = c.getLong(0);
        String value = c.getString(9);
        int retryTime = 0;
        if (value != null) {
            try {
                retryTime = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LogUtils.error(TAG, "Parse Error requireMoveMessageToDraft");
            }
        }

        //only retry 3 times
        if (retryTime < 2) {
            retryTime += 1;
            ContentValues cv = new ContentValues();
            cv.put("syncServerId", retryTime);
            EmailContent.update(context, Message.MESSAGE_CONTENT_URI, msgId, cv);

            result = SEND_NEED_RETRY;
            LogUtils.debug(TAG, "SC_INTERNAL_SERVER_ERROR requireMoveMessageToDraft");
        } else {
            ContentValues cv = new ContentValues();
            // Under restriction the count becomes 3 so the selection above skips the message;
            // otherwise it is reset to 0.
            if (isDraftMoveRestricted()) {
                cv.put("syncServerId", retryTime + 1);
            } else {
                cv.put("syncServerId", 0);
            }
            LogUtils.debug(TAG,
                    "scheduleRetryOrMoveBackToDraft retryTime : " + String.valueOf(retryTime));
            EmailContent.update(context, Message.MESSAGE_CONTENT_URI, msgId, cv);

            result = 258;
        }
        return result;
    }

    /**
     * Does nothing for a null context, message id -1, or when draft moves are restricted;
     * otherwise it sets the message's mailbox key to the account's drafts mailbox id.
     */
    public void requireMoveMessageToDraft(Context context, long accountId, long messageId) {
        if (null == context) {
            LogUtils.warn(TAG, "requireMoveMessageToDraft->context is null and return");
            return;
        }

        if (-1 == messageId) {
            LogUtils.error(TAG, "Error in requireMoveMessageToDraft,messageId error");
            return;
        }

        // Check draft move isRestricted
        if (isDraftMoveRestricted()) {
            LogUtils.info(TAG, "requireMoveMessageToDraft->Cancelled moveToDraft");
            return;
        }
        long draftId = Mailbox.findMailboxOfType(context, accountId, Mailbox.TYPE_DRAFTS);
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(Message.MAILBOX_KEY, draftId);
        Uri uri = ContentUris.withAppendedId(Message.MESSAGE_CONTENT_URI, messageId);
        resolver.update(uri, cv, null, null);
    }

    @Override
    public int moveLargeFaliedMessageToDraft(Context context, int result, long accountId,
            long msgId, Cursor c) {
        if (isEnableSendRetryFail()) {
            // Only result -4 starts retry handling; any other result is returned as given.
            if (-4 == result) {
                result = scheduleRetryOrMoveBackToDraft(context, c);
                // Only 258 moves the message; SEND_NEED_RETRY leaves it where it is so it can be
                // sent again.
                if (258 == result) {
                    requireMoveMessageToDraft(context, accountId, msgId);
                }
            }
        }
        return result;
    }

    @Override
    public int moveTooLargeMailToDraft(Context context, int statusCode, int result,
            long accountId, long msgId) {
        // Status 110 is handled only while the too-large flag is on.
        if (isEnableSendTooLarge() && statusCode == 110) {
            LogUtils.debug(TAG,
                    "SERVER_STATUS_ERROR_CODE moveTooLargeMailToDraft msgId : "
                            + String.valueOf(msgId));
            requireMoveMessageToDraft(context, accountId, msgId);
            result = 257;
        }
        return result;
    }

    @Override
    public boolean needRetrySent(int exitCode) {
        if (isEnableSendRetryFail() && exitCode == SEND_NEED_RETRY) {
            LogUtils.debug(TAG, "need retry sent");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isContinueSyncOutBox(Context context, long accountId, int mailboxType,
            int exitCode, int exitstatus) {
        // With the too-large flag on, an inbox mailbox type always ends outbox syncing, whatever
        // the exit code.
        if (isEnableSendTooLarge() && mailboxType == Mailbox.TYPE_INBOX) {
            return false;
        }
        switch (exitCode) {
            case 257:
            case 258:
                // 257 and 258 send a failure broadcast before syncing continues; SEND_NEED_RETRY
                // continues without one.
                EasUtils.sendFailedBroadcastToEmail(context, accountId,
                        EasUtils.getExitStatusCode(exitstatus), false);
                LogUtils.debug(TAG, "isContinueSyncOutBox final retry fail or large fail, continue sync");
                return true;
            case SEND_NEED_RETRY:
                LogUtils.debug(TAG, "isContinueSyncOutBox retry fail, continue sync");
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isDraftMoveRestricted() {
        return IS_RESTRICT_DRAFT_MOVE;
    }

    /**
     * True for 500 through 507, both ends included.
     */
    public boolean isServerError(int statusCode) {
        if (statusCode >= 500 && statusCode <= 507) {
            return true;
        }
        return false;
    }

    @Override
    public int setExitCodeFromResult(int resultCode, int exitCode) {
        // Only 257, 258 and SEND_NEED_RETRY replace the exit code; any other result keeps the code
        // passed in.
        switch (resultCode) {
            case 257:
            case 258:
            case SEND_NEED_RETRY:
                exitCode = resultCode;
                break;
            default:
                break;
        }
        return exitCode;
    }
}
