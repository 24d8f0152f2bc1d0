/*
 * Gathers small notification helpers for email: a fixed draft count, auto-cancel on builders, a
 * test for two sending-failure exception types, feature flags read from HwUtility settings, an id
 * offset for failure notifications, and a draft mailbox id fetched through a content provider
 * call.
 */
package com.android.mail.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.android.emailcommon.mail.MessagingException;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * All Huawei style notification related utilities for Email.
 */
public class HwNotificationUtils {
    private HwNotificationUtils() {}

    public static int getDraftMessageCount() {
        return 1;
    }

    public static NotificationCompat.Builder setNotificationAutoCancel(
            NotificationCompat.Builder b) {
        return b.setAutoCancel(true);
    }

    public static boolean getIsTooLargeOrSendRetryException(final MessagingException messagingException) {
        // A null exception gives false instead of throwing; otherwise either of the two type codes
        // gives true.
        return messagingException != null && (messagingException.getExceptionType()
                == 218
                || messagingException.getExceptionType() == 219);
    }

    public static boolean isEnableSendRetryFail() {
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(),
                "email_send_retry"));
    }

    public static boolean isEnableSendTooLarge() {
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(),
                "showSendMailfailToast"));
    }

    public static boolean isEnableSendTooLargeOrSendRetryFail() {
        return isEnableSendRetryFail() || isEnableSendTooLarge();
    }

    public static int getNotifySendTooLargeOrSendRetryFailId(int notificationId) {
        if (isEnableSendTooLargeOrSendRetryFail()) {
            // When either setting is "true", the id is shifted, so notificationId 5 becomes 893;
            // with both off, 5 comes back as 5.
            return notificationId + 888;
        }
        return notificationId;
    }

    /**
     * Queries the id of the account's draft mailbox; returns "-1" if it is unavailable.
     */
    public static String getDraftMailboxId(Context context, long accountId) {
        if (context == null) {
            return "-1";
        }
        // The account id travels as the call's string argument; a null Bundle from the provider is
        // mapped to "-1" before the key is read.
        final Bundle bundle = context.getContentResolver().call(
                NotificationUtils.MAILBOX_URI, "query_draft_mailboxid", Long.toString(accountId),
                null);

        if (bundle == null) {
            return "-1";
        }
        return bundle.getString("draftMailboxId", "-1");
    }
}
