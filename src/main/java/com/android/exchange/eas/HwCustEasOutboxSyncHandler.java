/*
 * Default hooks for outbox sending that change nothing: each method returns the result, exit code
 * or selection it was given, or false for the boolean checks.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.database.Cursor;

/**
 * Callers can use it where the custom behaviour in the subclass is not wanted.
 */
public class HwCustEasOutboxSyncHandler {
    public int setExitCodeFromResult(int resultCode, int exitCode) {
        return exitCode;
    }

    public int dealWithSendTooLarge(int statusCode, Context context, long accountId, long msgId,
            int result) {
        return result;
    }

    public int moveLargeFaliedMessageToDraft(Context context, int result, long accountId,
            long msgId, Cursor c) {
        return result;
    }

    public int moveTooLargeMailToDraft(Context context, int statusCode, int result,
            long accountId, long msgId) {
        return result;
    }

    /**
     * With false here, exit codes never trigger a resend.
     */
    public boolean needRetrySent(int exitCode) {
        return false;
    }

    public String getNotSendRetryFailedSelect(String sqlSelection) {
        return sqlSelection;
    }

    public boolean isContinueSyncOutBox(Context context, long accountId, int mailboxType,
            int exitCode, int exitstatus) {
        return false;
    }

    public boolean isDraftMoveRestricted() {
        return false;
    }
}
