/*
 * Turns a messaging exception into a user-facing string. A customization object may supply the
 * text for too-large or retry-failed sends; otherwise the generic network error is used.
 */
package com.huawei.mail.utils;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;

/**
 * The text shown to the user for a failure to send or sync mail.
 */
public final class MessagingExceptionStrings {
    private static final HwCustMessagingExceptionStrings CUST =
            (HwCustMessagingExceptionStrings) HwCustUtils.createObj(HwCustMessagingExceptionStrings.class);

    private MessagingExceptionStrings() {
    }

    public static String getErrorString(Context context, MessagingException e) {
        if (CUST != null && CUST.isEnableSendTooLargeOrSendRetryFail()
                && CUST.isSendTooLargeOrSendRetryFailException(e)) {
            final int id = CUST.getMessagingExceptionStrings(e);
            // -1 means the customization has no string for this exception, so the generic message
            // follows.
            if (id != -1) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.status_network_error);
    }
}
