/*
 * Default no-op behavior for the email service hooks: each boolean query returns false, each
 * action method does nothing, and removeFailedMessagesFromSelection returns its selection
 * unchanged, so callers act as if no customization were present.
 */
package com.android.email.service;

import android.content.Context;
import android.os.Bundle;

import com.android.emailcommon.mail.MessagingException;

public class HwCustEmailServiceStub {
    public boolean needRetry() {
        return false;
    }

    public boolean custRetry(String errMsg) {
        return false;
    }

    public void scheduleRetryTimer(Context mContext, long accountId, long messageId, int retryCount, boolean isSending) {
    }

    public void cancelRetryTimer(Context mContext, long accountId, long messageId, Bundle data) {
    }

    public boolean isEnableSendRetryFail() {
        return false;
    }

    public String removeFailedMessagesFromSelection(String selection) {
        return selection;
    }

    public boolean isDraftMoveRestricted() {
        return false;
    }

    public void requireMoveMessageToDraft(Context context, long accountId, long messageId) {
    }

    public boolean isEnableSendTooLarge() {
        return false;
    }

    public boolean isMailTooLargeFail(MessagingException exception) {
        return false;
    }

    public void handleServerError(Context context, long messageId, String error) {
    }
}
