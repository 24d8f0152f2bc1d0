/*
 * Device-specific overrides of the notification hooks, switched on by system properties and
 * settings strings that must equal "true". Send failures offset the notification id when either
 * the too-large or the send-retry setting is on. Send and receive tones depend on one system
 * property read at class load. The outgoing path also reads per-account switches from the
 * OutboxPref shared preferences, keyed by the account's email address.
 */
package com.android.mail.utils;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.ui.HwCustMailActionBarViewImpl;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.RingtoneUtil;

/**
 * Customizations for utils of notification
 */
public class HwCustNotificationUtilsImpl extends HwCustNotificationUtils {
    /**
     * These three property values are read once at class load.
     */
    private static final boolean IS_NOTIFY_FOR_OUTGOING_MAIL = "true"
            .equals(HwUtility.operateSystemPropertiesString("ro.config.outgoing_mail_notify",
                    "false", "get"));
    public static final String DEFAULT_EMAIL_RINGTONE_SEND =
            (String) HwUtility.operateSystemPropertiesString("ro.config.email_senttone", "", "get");
    public static final String DEFAULT_EMAIL_RINGTONE_RECEIVE =
            (String) HwUtility.operateSystemPropertiesString("ro.config.email_receivetone", "",
                    "get");
    private static final int CUST_SEND_FAIL_ID = 888;

    @Override
    public boolean getIsTooLargeOrSendRetryException(MessagingException e) {
        // A null exception counts as no match.
        return e != null && (e.getExceptionType() == 218
                || e.getExceptionType() == 219);
    }

    public boolean isEnableSendRetryFail() {
        String enable = HwUtility.settingExGetString(HwUtils.getAppContext(),
                "email_send_retry");
        return "true".equals(enable);
    }

    public boolean isEnableSendTooLarge() {
        String enable = HwUtility.settingExGetString(HwUtils.getAppContext(),
                "showSendMailfailToast");
        return "true".equals(enable);
    }

    @Override
    public boolean isEnableSendTooLargeOrSendRetryFail() {
        return isEnableSendTooLarge() || isEnableSendRetryFail();
    }

    @Override
    public int getNotifySendTooLargeOrSendRetryFailId(int failId) {
        // For example, failId 5 gives 893 when either setting is on and stays 5 when both are off.
        return isEnableSendTooLargeOrSendRetryFail() ? (failId + CUST_SEND_FAIL_ID) : failId;
    }

    @Override
    public String getDraftMailboxId(Context context, long accountId) {
        // Returns the id found for the drafts mailbox type as decimal text.
        return Long.toString(Mailbox.findMailboxOfType(context, accountId, Mailbox.TYPE_DRAFTS));
    }

    @Override
    public void setInboxVibrateSetting(Context context, FolderPreferences folderPreferences) {
        if ("true".equals(HwUtility.settingExGetString(context, "vibrate_on_email"))) {
            // Enables vibrate only when the folder has no explicit choice yet, so an existing
            // setting is not overridden.
            if (!folderPreferences.isNotificationsVibrateEnabledSet()) {
                folderPreferences.setNotificationVibrateEnabled(true);
            }
        }
    }

    @Override
    public boolean setNotificationVibrate(Context context, NotificationCompat.Builder builder) {
        return HwCustNotificationUtility.setNotificationVibrate(context, builder);
    }

    @Override
    public boolean isRestrictDraftMoveEnabled() {
        return HwCustMailActionBarViewImpl.IS_RESTRICT_DRAFT_MOVE;
    }

    public static boolean isSupportSendToneandReceiveTone() {
        return IS_NOTIFY_FOR_OUTGOING_MAIL;
    }

    @Override
    public void setToneForOutgoingMessages(Context context, NotificationCompat.Builder builder,
            long accountId) {
        if (!isSupportSendToneandReceiveTone() || context == null || builder == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("OutboxPref",
                Context.MODE_PRIVATE);
        Account account = Account.restoreAccountWithId(context, accountId);
        if (sharedPreferences == null || account == null) {
            return;
        }
        // Each key is the account's email address plus a suffix. Missing keys default to
        // notifications on, send tone on and vibrate off.
        boolean emailNotify = sharedPreferences
                .getBoolean(account.getEmailAddress() + "-notifications-enabled", true);
        if (!emailNotify) {
            return;
        }
        boolean resultSwitch = sharedPreferences
                .getBoolean(account.getEmailAddress() + "-sent-ring-tone-switch", true);
        if (resultSwitch) {
            String toneUri = RingtoneUtil.getRingtoneUriByDisplayNameEx(context,
                    DEFAULT_EMAIL_RINGTONE_SEND);
            // An empty tone lookup passes null, which clears the builder's sound.
            builder.setSound(TextUtils.isEmpty(toneUri) ? null : Uri.parse(toneUri));
            boolean vibrateSwitch = sharedPreferences
                    .getBoolean(account.getEmailAddress() + "-notification-vibrate", false);
            if (vibrateSwitch) {
                // setDefaults replaces any defaults already set on the builder with vibrate alone.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        }
    }

    @Override
    public void setDefaultToneForReceiveMail(Context context, FolderPreferences folderPreferences) {
        if (!isSupportSendToneandReceiveTone() || context == null || folderPreferences == null) {
            return;
        }
        String uriString = RingtoneUtil.getRingtoneUriByDisplayNameEx(context,
                DEFAULT_EMAIL_RINGTONE_RECEIVE);
        // Leaves the folder's ringtone unchanged when no URI is found.
        if (!TextUtils.isEmpty(uriString)) {
            folderPreferences.setNotificationRingtoneUri(context, uriString, false);
        }
    }

    @Override
    public int getDraftMessageCount() {
        return 1;
    }
}
