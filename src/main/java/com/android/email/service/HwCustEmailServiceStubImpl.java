/*
 * Decides whether a failed outgoing mail is retried, and schedules those retries, by keeping a
 * per-message attempt counter in the message's syncServerId column. custRetry and
 * handleServerError both read the first three characters of the last send error as an SMTP reply
 * code and treat 500 to 554 as a server error. handleServerError then raises the counter through
 * updateSyncServerId and stores the outcome in mIsNeedRetry, which needRetry reads once and
 * clears. scheduleRetryTimer turns the counter into an alarm delay that starts RetransmitService,
 * and cancelRetryTimer drops that alarm and resets the counters. handleServerError, needRetry and
 * both timer methods act only when HwCustMailActionBarViewImpl reports draft moves as restricted.
 */
package com.android.email.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.ui.HwCustMailActionBarViewImpl;
import com.huawei.email.service.RetransmitService;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustEmailServiceStubImpl extends HwCustEmailServiceStub {
    /**
     * Length of the reply code read from the start of an error text, e.g. "554" out of "554
     * Transaction failed".
     */
    private static final int ERROR_MESSAGE_LENGTH = 3;

    /**
     * Ceiling of the attempt counter: a counter at 3 marks the message as finally failed, and
     * updateSyncServerId stops raising it there.
     */
    private static final int MAX_RETRY = 3;

    private static final int MAX_SMTP_SERVER_ERROR = 554;

    private static final String TAG = "HwCustEmailServiceStubImpl";

    private static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";

    private static final String ENTITY_TOO_LARGE = "552"; // 552 = Entity too large

    private static final int MIN_SMTP_SERVER_ERROR = 500;

    private static final String EXTRAS_OUTBOX_SYNC = "outbox_sync";

    public static final String EXTRAS_IS_FROM_RETRY = "is_from_retry";

    public static final String EXTRAS_ACCOUNT_ID = "account_id";

    private static final int RETRY_FOR_THE_FIRST_TIME = 1;

    private static final int LARGE_MAIL_RETRY_TIME = 2;

    /**
     * Picks rows whose counter is 1 or 2, one row per counter value, so the first row of an
     * ascending sort holds the lowest pending counter.
     */
    private static final String MAILBOX_KEY_AND_CAN_RETRY =
            "mailboxKey=? and syncServerId IN (1, 2) group by syncServerId";

    /**
     * Written by handleServerError and consumed once by needRetry, so for one send the two calls
     * must come in that order.
     */
    private boolean mIsNeedRetry = false;

    /**
     * Inclusive range: 500 and 554 give true, while 499 and 555 give false.
     */
    public boolean isServerError(int errCode) {
        if ((errCode >= MIN_SMTP_SERVER_ERROR) && (errCode <= MAX_SMTP_SERVER_ERROR)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isMailTooLargeFail(MessagingException mMessagingException) {      
        // A null message text gives false; "552 Message size exceeds limit" gives true.
        return ((mMessagingException.getMessage() != null) && mMessagingException.getMessage().startsWith(ENTITY_TOO_LARGE));
    }

    @Override
    public boolean custRetry(final String lastSendError) {
        boolean isServerErr = false;
        if (isEnableSendRetryFail() && (!TextUtils.isEmpty(lastSendError))) {
             // With the too-large toast setting on, a 552 error is never retried; with it off, 552
             // falls inside 500–554 and returns true.
             if (!isEnableSendTooLarge() || !lastSendError.startsWith(ENTITY_TOO_LARGE)) {
                if (lastSendError.length() < ERROR_MESSAGE_LENGTH) {
                    return isServerErr;
                }
                // The trim keeps a short code: "55 x" gives 55, which is no server error, and
                // "5.7.1 denied" gives "5.7", which fails the digit check below and returns false.
                String errCodeStr = lastSendError.substring(0, ERROR_MESSAGE_LENGTH)
                        .trim();
                if (!TextUtils.isDigitsOnly(errCodeStr)) {
                    return isServerErr;
                }
                try {
                    int errCode = Integer.parseInt(errCodeStr);
                    isServerErr = isServerError(errCode);
                } catch (NumberFormatException e) {
                    LogUtils.warn(TAG, "custRetry->NumberFormatException:" + e.getMessage());
                }
             }
        }
        return isServerErr;
    }

    @Override
    public String removeFailedMessagesFromSelection(String selection) {
        // When restricted, the caller's selection is replaced outright; it keeps one placeholder,
        // so the caller's arguments must still supply the mailbox key, and it hides rows whose
        // counter is 3 while keeping rows with a null counter.
        return HwCustMailActionBarViewImpl.isDraftMoveRestricted()
                ? "mailboxKey=? AND (syncServerId IS NULL OR syncServerId !=3)" :
                selection;
    }

    @Override
    public void requireMoveMessageToDraft(Context context, long accountId,
                                          long messageId) {
    	if (context == null) {
            LogUtils.warn(TAG, "requireMoveMessageToDraft->context is null and return");
            return;
        }
        // An id of -1 is taken to mean no message.
        if (messageId == -1) {
            LogUtils.error(TAG, "HwCustEasOutboxSyncHandlerImpl,Error in"
                    + " requireMoveMessageToDraft,messageId error");
            return;
        }

        // Move it to the drafts mailbox unless draft moves are restricted
        if (HwCustMailActionBarViewImpl.isDraftMoveRestricted()) {
            // Instead of a move, the counter is forced to 3, which hides the message from
            // selections built by removeFailedMessagesFromSelection.
            updateSyncServerId(context, messageId, true);
        } else {
            long draftsId = Mailbox.findMailboxOfType(context, accountId,
                    Mailbox.TYPE_DRAFTS);
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("mailboxKey", draftsId);
            resolver.update(ContentUris.withAppendedId(
                    EmailContent.Message.MESSAGE_CONTENT_URI, messageId), values, null, null);
            LogUtils.debug(TAG, "HwCustEasOutboxSyncHandlerImpl,message move to draft "
                    + "and messageId is " + messageId);
        }
    }

    @Override
    public boolean isEnableSendRetryFail() {
        // Only the exact string "true" enables the feature; a missing setting or any other value
        // reads as off.
        return "true".equals((HwUtility.settingExGetString(HwUtils
                .getAppContext(), "email_send_retry")));
    }

    @Override
    public boolean isEnableSendTooLarge() {
        return "true".equals((HwUtility.settingExGetString(HwUtils
                .getAppContext(), "showSendMailfailToast")));
    }

    /**
     * update sync server Id
     *
     * @param context
     *            Mail context
     * @param messageId
     *            message id of the message need update
     * @param isAddError
     *            mark the message as finally failed
     * @return successfully or failed
     */
    private boolean updateSyncServerId(final Context context, long messageId,
            boolean isAddError) {
        if (context == null) {
            return false;
        }
        Cursor c = null;
        // Stays 0 when the row has no numeric syncServerId, so the first failure writes 1.
        int value = 0;
        try {
            c = context.getContentResolver().query(
                    EmailContent.Message.MESSAGE_CONTENT_URI,
                    new String[] { "syncServerId" },
                    "_id=?",
                    new String[] { Long.toString(messageId) }, null);
            if ((c == null) || (c.getCount() <= 0)) {
                // No matching row: nothing is written and false is returned, and the finally block
                // still closes the cursor.
                return false;
            }
            c.moveToFirst();
            String syncServerId = c.getString(c
                    .getColumnIndex("syncServerId"));
            if (!TextUtils.isEmpty(syncServerId)
                    && TextUtils.isDigitsOnly(syncServerId)) {
                try {
                    value = Integer.parseInt(syncServerId);
                } catch (NumberFormatException e) {
                    LogUtils.error(TAG, "Parse Error updateSyncServerId");
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (isAddError) {
            // Forcing 2 makes the increment below land on MAX_RETRY, marking the message as
            // finally failed in one step.
            value = MAX_RETRY - 1;
        }
        // Counter steps: 0→1, 1→2 and 2→3 each write and return true if a row changed; once at 3
        // nothing is written and false is returned, which ends the retries.
        if (value < MAX_RETRY) {
            ++value;
            ContentValues cv = new ContentValues();
            cv.put("syncServerId", value);
            int update = EmailContent.update(context,
                    EmailContent.Message.MESSAGE_CONTENT_URI, messageId, cv);
            LogUtils.info(TAG, "updateServerId->updated serverId for the %d attempt", value);
            return (update != 0);
        } else {
            return false;
        }
    }

    @Override
    public void handleServerError(Context context, long messageId,
                                  final String lastSendError) {
        // Outside restricted mode, or with no error text, the flag is cleared so needRetry reports
        // no retry.
        if (HwCustMailActionBarViewImpl.isDraftMoveRestricted() && (!TextUtils.isEmpty(lastSendError))) {
            // An UnknownHostException anywhere in the text counts as retryable without a
            // reply-code check.
            if (lastSendError.contains(UNKNOWN_HOST_EXCEPTION)) {
                LogUtils.error(TAG,"handleServerError-> UnknownHostException is caught");
                mIsNeedRetry = updateSyncServerId(context, messageId, false);
                return;
            }
            if (lastSendError.length() < ERROR_MESSAGE_LENGTH) {
                mIsNeedRetry = false;
                return;
            }
            String errCodeStr = lastSendError.substring(0,
                    ERROR_MESSAGE_LENGTH).trim();
            if ((!TextUtils.isEmpty(errCodeStr))
                    && TextUtils.isDigitsOnly(errCodeStr)) {
                // A failed parse falls back to 0, which isServerError rejects.
                int errCode = HwUtils.parseInt(errCodeStr, 0);
                if (!isServerError(errCode)) {
                    mIsNeedRetry = false;
                    return;
                }   
                // Retry only while the counter can still rise: the first three server errors write
                // 1, 2 and 3 and set true, while a fourth finds 3 and sets false.
                mIsNeedRetry = updateSyncServerId(context, messageId, false);
            } else {
                mIsNeedRetry = false;
            }
        } else {
            mIsNeedRetry = false;
        }
    }

    @Override
    public boolean isDraftMoveRestricted() {
        return HwCustMailActionBarViewImpl.isDraftMoveRestricted();
    }

    @Override
    public boolean needRetry() {
        if (!HwCustMailActionBarViewImpl.isDraftMoveRestricted()) {
            return false;
        }
        // Read-and-clear, so a second call without a new handleServerError returns false.
        boolean res = mIsNeedRetry;
        mIsNeedRetry = false;
        return res;
    }

    @Override
    public void scheduleRetryTimer(Context context, long accountId, long messageId,
                                   int mRetryCount, boolean isServerErr) {
        if (!HwCustMailActionBarViewImpl.isDraftMoveRestricted()) {
            return;
        }
        // A zero retry count, a non-server error, a null context or an id below 1 schedules
        // nothing.
        if ((mRetryCount != 0) && isServerErr && (context != null) && (accountId >= 1) && (messageId >= 1)) {
            Intent i = new Intent(context, RetransmitService.class);
            i.setAction("com.huawei.email.service.RetransmitService");
            i.putExtra(EXTRAS_OUTBOX_SYNC, true);
            i.putExtra(EXTRAS_ACCOUNT_ID, accountId);
            i.putExtra(EXTRAS_IS_FROM_RETRY, true);

            int flag = PendingIntent.FLAG_CANCEL_CURRENT;
            // The message id is the request code, so each message has its own alarm, and
            // FLAG_CANCEL_CURRENT replaces any earlier one for that id.
            PendingIntent piforRetry = PendingIntent.getService(context, (int) messageId, i, flag);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
            // Gives 0 when the counter is neither 1 nor 2, and then no alarm is set.
            long time = getNextAutoTransmissionTime(context, messageId);
            if (time > 0) {
                // The delay counts on the elapsed-since-boot clock and wakes the device, e.g. a
                // counter of 2 fires 327 s from now.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    (SystemClock.elapsedRealtime() + time), piforRetry);
            }
        }
    }   

    private long getNextAutoTransmissionTime(Context context, long draftMsgId) {
        if (!HwCustMailActionBarViewImpl.isDraftMoveRestricted()) {
            return 0;
        }
        if (context == null || draftMsgId < 1) {
            return 0;
        }
        long time = 0;
        Cursor c = null;
        int retryCount = 0;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] selectionArgs = { Long.toString(draftMsgId) };

            c = cr.query(EmailContent.Message.MESSAGE_CONTENT_URI,
                    new String[] { "syncServerId" }, MAILBOX_KEY_AND_CAN_RETRY,
                    selectionArgs, "syncServerId ASC");

            // Only the first row is read: with rows at counters 1 and 2 the ascending sort yields
            // 1 and thus 10000 ms, and no rows leave 0 and thus no delay.
            if (c != null && c.moveToNext()) {
                retryCount = c.getInt(0);
            }
            // 10 s delay before the first retry, 327 s before the second
            if (retryCount == RETRY_FOR_THE_FIRST_TIME) {
                time = 10000L;
            } else if (retryCount == LARGE_MAIL_RETRY_TIME) {
                time = 327000L;
            }
        } catch (SQLiteException e) {
            LogUtils.error(TAG, "SQLiteException while reading retry count");
        } catch (NumberFormatException e) {
            LogUtils.error(TAG, "NumberFormatException while reading retry count");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return time;
    }

    @Override
    public void cancelRetryTimer(Context context, long accountId, long draftMsgId, Bundle extras) {
        if (!HwCustMailActionBarViewImpl.isDraftMoveRestricted()) {
            return;
        }
        
        if (context == null || extras == null || accountId < 1 || 
            draftMsgId < 1 || extras.getBoolean(EXTRAS_IS_FROM_RETRY, false)) {
            return;
        }

        Intent i = new Intent(context, RetransmitService.class);
        i.setAction("com.huawei.email.service.RetransmitService");
        // Matches the scheduled alarm by component, action and request code; PendingIntent
        // matching ignores extras, so leaving them out still finds it.
        PendingIntent piforRetry = PendingIntent.getService(context, (int) draftMsgId, i, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(piforRetry);
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        // Counters 1 and 2 go back to 0 so a later failure counts from the start, while rows at 3
        // stay marked as failed.
        cv.put("syncServerId", 0);
        cr.update(EmailContent.Message.MESSAGE_CONTENT_URI, cv,
                "mailboxKey=? AND syncServerId IN (?, ?)",
                new String[] {Long.toString(draftMsgId), "1", "2"});
    }

}
