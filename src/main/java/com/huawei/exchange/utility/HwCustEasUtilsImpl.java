/*
 * Retries outbox sends for Exchange accounts, but only when a system property and two settings all
 * read "true". scheduleRetryTimer broadcasts the failure and sets an exact alarm that starts
 * EasService with an outbox_sync intent. The alarm's delay depends on the retry flags the
 * mailbox's messages keep in the syncServerId column. retryOutboxSync turns that intent into a
 * sync request marked as a retry. cancelRetryTimer, for syncs not started by a retry, cancels the
 * pending alarm and resets the flags to 0.
 */
package com.huawei.exchange.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.SystemClock;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.service.EasService;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustEasUtilsImpl extends HwCustEasUtils {
    private static final String EXTRAS_ACCOUNT_ID = "account_id";
    private static final String EXTRAS_IS_FROM_RETRY = "is_from_retry";
    private static final String EXTRAS_OUTBOX_SYNC = "outbox_sync";
    /**
     * The appended group by yields at most one row per flag value, 1 or 2.
     */
    private static final String MAILBOX_KEY_AND_CAN_RETRY = "mailboxKey=? and syncServerId IN (1, 2) group by syncServerId";
    private static final String TAG = "HwCustEasUtilsImpl";
    private static final String TRUE_STRING = "true";
    /**
     * Read once when the class loads, so changing the property later has no effect until the
     * process restarts.
     */
    private static final boolean IS_ENABLED_RESTRICT_DRAFT_MOVE = TRUE_STRING.equals(HwUtility.operateSystemPropertiesString("ro.config.restrict_draft_move", "false", "get"));

    /**
     * Returns the alarm delay in milliseconds, or 0 when no alarm should be set.
     */
    private long getNextAutoTransmissionTime(Context context, long mailboxId) {
        long nextAutoSendTime = 0;
        if (!isResendFeatureEnabled()) {
            return 0;
        }
        if (context == null || mailboxId < 1) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI, new String[]{"syncServerId"}, MAILBOX_KEY_AND_CAN_RETRY, new String[]{Long.toString(mailboxId)}, "syncServerId ASC");
            int currentRetryFlag = 0;
            // Only the first row is read, and because rows sort ascending, flag 1 wins whenever
            // any message in the mailbox carries it.
            if (cursor != null && cursor.moveToNext()) {
                currentRetryFlag = cursor.getInt(0);
            }
            // Example: the lowest flag is 1 gives 10000 ms, only flag 2 gives 327000 ms, and no
            // flagged rows gives 0.
            if (currentRetryFlag == 1) {
                nextAutoSendTime = 10000;
            } else if (currentRetryFlag == 2) {
                nextAutoSendTime = 327000;
            }
        } catch (SQLiteException e) {
            LogUtils.error(TAG, "SQLiteException while reading retry count");
        } catch (NumberFormatException e) {
            LogUtils.error(TAG, "NumberFormatException while reading retry count");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return nextAutoSendTime;
    }

    public void retryOutboxSync(Context context, Intent intent) {
        if (isResendFeatureEnabled() && intent != null) {
            if (context == null) {
                return;
            }
            // Only intents built by scheduleRetryTimer carry outbox_sync, so other EasService
            // intents are ignored here.
            if (!intent.getBooleanExtra("outbox_sync", false)) {
                return;
            }
            long accountId = intent.getLongExtra("account_id", -1);
            if (accountId < 1) {
                return;
            }
            Account account = Account.restoreAccountWithId(context, accountId);
            if (account == null) {
                return;
            }
            long mailboxId = Mailbox.findMailboxOfType(context, account.mId, 4);
            if (mailboxId == -1) {
                return;
            }
            Bundle extras = Mailbox.createSyncBundle(mailboxId);
            extras.putBoolean("__isUpdateUISyncStatus__", false);
            extras.putBoolean("force", false);
            extras.putBoolean("do_not_retry", true);
            extras.putBoolean("__isUserRequest__", false);
            // Marks the sync as a retry so cancelRetryTimer leaves the alarm and flags alone while
            // it runs.
            extras.putBoolean(EXTRAS_IS_FROM_RETRY, true);
            ContentResolver.requestSync(new android.accounts.Account(account.mEmailAddress, "com.android.email.exchange"), "com.android.email.provider", extras);
        }
    }

    public void scheduleRetryTimer(Context context, long accountId, long mailboxId, int failreason, boolean isLargeMail) {
        if (isResendFeatureEnabled() && context != null && accountId >= 1) {
            if (mailboxId >= 1) {
                // The failure broadcast goes out even when no alarm ends up being set.
                EasUtils.sendFailedBroadcastToEmail(context, accountId, failreason, isLargeMail);
                Intent serviceIntent = new Intent(context, EasService.class);
                serviceIntent.setAction("com.android.email.EXCHANGE_INTENT");
                serviceIntent.putExtra("outbox_sync", true);
                serviceIntent.putExtra("account_id", accountId);
                // The request code is the mailbox id cast to int. FLAG_UPDATE_CURRENT reuses a
                // matching pending intent and replaces its extras, so each mailbox has at most one
                // retry alarm.
                PendingIntent pIntent = PendingIntent.getService(context, (int) mailboxId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
                long TimeStamp = getNextAutoTransmissionTime(context, mailboxId);
                // A zero delay means no message is flagged for retry, so no alarm is set.
                if (TimeStamp > 0) {
                    // Type 2 is AlarmManager.ELAPSED_REALTIME_WAKEUP, so the alarm wakes the
                    // device once the delay has passed.
                    alarmManager.setExact(2, SystemClock.elapsedRealtime() + TimeStamp, pIntent);
                }
            }
        }
    }

    public void cancelRetryTimer(Context context, long messageId, long mailboxId, Bundle extras) {
        if (isResendFeatureEnabled() && context != null && extras != null && messageId >= 1) {
            if (mailboxId < 1) {
                return;
            }
            // Syncs started by retryOutboxSync skip the cancel, which keeps the retry cycle
            // running.
            if (extras.getBoolean(EXTRAS_IS_FROM_RETRY, false)) {
                return;
            }
            Intent serviceIntent = new Intent(context, EasService.class);
            serviceIntent.setAction("com.android.email.EXCHANGE_INTENT");
            // The intent matches the scheduled one because intent matching ignores extras.
            // FLAG_NO_CREATE returns null when no alarm is pending, so nothing is created just to
            // be cancelled.
            PendingIntent pIntent = PendingIntent.getService(context, (int) mailboxId, serviceIntent, PendingIntent.FLAG_NO_CREATE);
            if (pIntent != null) {
                ((AlarmManager) context.getSystemService("alarm")).cancel(pIntent);
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues updateValues = new ContentValues();
            updateValues.put("syncServerId", Integer.valueOf(0));
            // Clears both retry flags in the mailbox, so a later getNextAutoTransmissionTime
            // returns 0 until new flags are set.
            resolver.update(EmailContent.Message.MESSAGE_CONTENT_URI, updateValues, "mailboxKey=? AND syncServerId IN (?, ?)", new String[]{Long.toString(mailboxId), "1", "2"});
        }
    }

    public boolean isRetransmissionEnabled() {
        return isResendFeatureEnabled();
    }

    public static boolean isEnableSendRetryFail() {
        return TRUE_STRING.equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "email_send_retry"));
    }

    public static boolean isEnableSendTooLarge() {
        return TRUE_STRING.equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "showSendMailfailToast"));
    }

    public static boolean isResendFeatureEnabled() {
        // All three switches must be on, and the two settings are read again on every call.
        if (IS_ENABLED_RESTRICT_DRAFT_MOVE && isEnableSendRetryFail() && isEnableSendTooLarge()) {
            return true;
        }
        return false;
    }

    public int getExitStatusForFailedLargeMail(int result, int exitStatus) {
        // Maps result 257 to 218 and result 258 to 219, and any other result keeps the given
        // exitStatus.
        if (result == 257) {
            return 218;
        }
        if (result != 258) {
            return exitStatus;
        }
        return 219;
    }
}
