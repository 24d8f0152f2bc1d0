/*
 * Posts and cancels per-account notifications through the system NotificationManager, and passes
 * Exchange sync and send results on to NotificationUtils and AttachmentService. Login-failed and
 * security-needed notifications get ids derived from the account id. Each account therefore has at
 * most one of each, and the cancel calls find them without any stored state. The single instance
 * holds only a context and the manager, while the static methods read the account id and data out
 * of a Bundle by fixed keys.
 */
package com.android.email;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.email.activity.setup.AccountSecurity;
import com.android.email.service.AttachmentService;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.mail.utils.NotificationUtils;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Posts and clears the account notifications: login failed, security needed, new mail, send. */
public class NotificationController {
    /** Notification ids of failed logins: this base plus the account id. */
    private static final int LOGIN_FAILED_ID_BASE = 0x20000000;
    /** Notification ids of accounts that need a security update: this base plus the account id. */
    private static final int SECURITY_NEEDED_ID_BASE = 0x30000000;

    /**
     * Created once, under the class lock, by getInstance; contexts passed to later calls are
     * ignored.
     */
    private static NotificationController sInstance;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    private NotificationController(Context context) {
        // The application context is kept whenever there is one, so the long-lived instance does
        // not hold on to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationController(context);
        }
        return sInstance;
    }

    public static int getLoginFailedNotificationId(Long accountId) {
        // Only the low 32 bits of the id are added: account 5 gives 0x20000005.
        return LOGIN_FAILED_ID_BASE + accountId.intValue();
    }

    /** Tells the user that signing in to the account failed; tapping opens the account. */
    public void showLoginFailedNotification(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        // An account that no longer exists gets no notification.
        if (account == null) {
            return;
        }
        Intent intent = AccountSecurity.actionUpdateSecurityIntent(mContext, accountId, false);
        String title = mContext.getString(R.string.email_signin_faild);
        // Reusing the same id for the same account replaces an earlier login-failed notification
        // instead of stacking another.
        mNotificationManager.notify(getLoginFailedNotificationId(accountId),
                NotificationUtils.createBaseAccountNotificationBuilder(mContext, accountId, title,
                        title, mContext.getString(R.string.account_setup_failed_dlg_auth_message),
                        account.mEmailAddress, intent, null, null, false, true,
                        NotificationUtils.MailNotificationChannel.getChannelId(
                                account.mEmailAddress, false)).build());
    }

    public void cancelLoginFailedNotification(long accountId) {
        mNotificationManager.cancel(getLoginFailedNotificationId(accountId));
    }

    /** Tells the user that the account's server asks for device security settings. */
    public void showSecurityNeededNotification(Account account) {
        Intent intent = AccountSecurity.actionUpdateSecurityIntent(mContext, account.mId, true);
        String title = mContext.getString(R.string.security_notification_content_title);
        // The cast matches cancelSecurityNeededNotification, which must build the identical id to
        // remove this notification.
        mNotificationManager.notify(SECURITY_NEEDED_ID_BASE + (int) account.mId,
                NotificationUtils.createBaseAccountNotificationBuilder(mContext, account.mId, title,
                        title, account.mEmailAddress, account.mEmailAddress, intent, null, null,
                        true, true, NotificationUtils.MailNotificationChannel.getChannelId(
                                account.mEmailAddress, false)).build());
    }

    public void cancelSecurityNeededNotification(long accountId) {
        mNotificationManager.cancel(SECURITY_NEEDED_ID_BASE + (int) accountId);
    }

    /** Clears every notification of an account, as when it is removed. */
    public static void cancelAccountNotification(Context context,
            android.accounts.Account account, long accountId) {
        // The platform account is needed only for the general account notifications; the two
        // id-based ones are cancelled even when it is null.
        if (account != null) {
            NotificationUtils.clearAccountNotifications(context, account, accountId);
        }
        NotificationController nc = getInstance(context);
        nc.cancelLoginFailedNotification(accountId);
        nc.cancelSecurityNeededNotification(accountId);
    }

    /** Posts the new mail of an account: server ids by mailbox id. */
    public static void notifyMessageChanged(Context context, long accountId,
            HashMap<Long, ArrayList<String>> newEmailServerIds) {
        NotificationUtils.sendNotifications(context, accountId, newEmailServerIds);
        AttachmentService.newMailArrived(context, accountId, newEmailServerIds);
    }

    @SuppressWarnings("unchecked")
    public static void notifyMessageChangedfromExchange(Context context, Bundle result) {
        // Only a HashMap under this key is forwarded; any other value, or none, is dropped without
        // posting anything. A missing account id reads as -1.
        Object ids = result.getSerializable("extra_new_email_server_ids");
        if (ids instanceof HashMap) {
            notifyMessageChanged(context, result.getLong("extra_account_id", -1),
                    (HashMap<Long, ArrayList<String>>) ids);
        }
    }

    public static void notifySentSucceedFromExchange(Context context, Bundle result) {
        // The account id comes from the result and is -1 when the extra is absent.
        NotificationUtils.resetSentFailedReportsLocked(context,
                result.getLong("extra_account_id", -1));
    }

    public static void notifySentFailedFromExchange(Context context, Bundle result) {
        // The Exchange exit status becomes the error code of a MessagingException, and it reads as
        // 0 when the extra is absent.
        NotificationUtils.notifyFailedMessages(context, result.getLong("extra_account_id", -1),
                new MessagingException(result.getInt("extra_exitstatus_code")));
    }
}
