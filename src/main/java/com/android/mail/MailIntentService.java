/*
 * Static handlers for the mail intents. Each one reads the intent's extras and passes them to
 * NotificationUtils, so the extra keys here must match the ones the senders put.
 */
package com.android.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.utils.FolderUri;
import com.android.mail.utils.NotificationUtils;

/** The work behind the mail intents that MailIntentHandlerThread receives. */
public final class MailIntentService {
    public static final String EXTRA_ACCOUNT_URI = "accountUri";
    public static final String EXTRA_FOLDER_URI = "folderUri";
    public static final String EXTRA_CANCEL_EXISTING = "cancelExisting";

    private MailIntentService() {
    }

    /** Shows again the notifications of an account (all accounts when it names none). */
    public static void handleResendNotifications(Context context, Intent intent) {
        // Either URI may be missing. A missing folder URI is passed on as null rather than
        // wrapped.
        Uri accountUri = intent.getParcelableExtra(EXTRA_ACCOUNT_URI);
        Uri folderUri = intent.getParcelableExtra(EXTRA_FOLDER_URI);
        // cancelExisting defaults to false when the intent does not set it.
        NotificationUtils.resendNotifications(context, intent.getBooleanExtra(EXTRA_CANCEL_EXISTING, false),
                accountUri, folderUri == null ? null : new FolderUri(folderUri));
    }

    /** Updates the new-mail notification of a folder. */
    public static void handleSendSetNewEmailIndicator(Context context, Intent intent) {
        Account account = intent.getParcelableExtra("account");
        Folder folder = intent.getParcelableExtra("folder");
        // Missing counts default to 0, get-attention defaults to false, and a missing id list is
        // passed as null.
        NotificationUtils.setNewEmailIndicator(context, intent.getIntExtra("unread-count", 0),
                intent.getIntExtra("unseen-count", 0), account, folder,
                intent.getStringArrayListExtra("new-email-ids"), intent.getBooleanExtra("get-attention", false));
    }

    /** Clears the notifications of an account. */
    public static void handleSendClearNotification(Context context, Intent intent) {
        Account account = intent.getParcelableExtra("account");
        NotificationUtils.resendCancelNotificationIfNeed(context, account);
    }
}
