/*
 * Default hooks: no custom message string (-1) and no send-too-large or send-retry handling;
 * overrides supply these.
 */
package com.huawei.mail.utils;

import com.android.emailcommon.mail.MessagingException;

public class HwCustMessagingExceptionStrings {
    public int getMessagingExceptionStrings(MessagingException messagingException) {
        return -1;
    }

    public boolean isSendTooLargeOrSendRetryFailException(MessagingException me) {
        return false;
    }

    public boolean isEnableSendTooLargeOrSendRetryFail() {
        return false;
    }
}
