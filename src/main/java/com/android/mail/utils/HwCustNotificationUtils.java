/*
 * Default customization hooks for mail notifications, all of them no-ops. Ids pass through
 * unchanged, feature checks return false, counts and ids are zero or empty, and builders are
 * returned as given. HwCustNotificationUtilsImpl overrides them with device-specific behavior, so
 * callers can hold either type without extra checks.
 */
package com.android.mail.utils;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.android.emailcommon.mail.MessagingException;
import com.android.mail.preferences.FolderPreferences;

/**
 * Customizations for utils of notification
 */
public class HwCustNotificationUtils {
    public int getNotifySendTooLargeOrSendRetryFailId(int failId) {
        return failId;
    }

    public boolean isEnableSendTooLargeOrSendRetryFail() {
        return false;
    }

    /**
     * Returns false for any exception, including null.
     */
    public boolean getIsTooLargeOrSendRetryException(MessagingException e) {
        return false;
    }

    public String getDraftMailboxId(Context context, long accountId) {
        return "";
    }

    public int getDraftMessageCount() {
        return 0;
    }

    public void setInboxVibrateSetting(Context context, FolderPreferences folderPreferences) {

    }

    public boolean setNotificationVibrate(Context context, NotificationCompat.Builder builder) {
        return false;
    }

    public boolean isRestrictDraftMoveEnabled() {
        return false;
    }

    public NotificationCompat.Builder setNotificationAutoCancel(NotificationCompat.Builder builder) {
        return builder;
    }

    public void setToneForOutgoingMessages(Context context, NotificationCompat.Builder builder,
            long accountId) {
    }

    public void setDefaultToneForReceiveMail(Context context, FolderPreferences folderPreferences) {
    }
}
