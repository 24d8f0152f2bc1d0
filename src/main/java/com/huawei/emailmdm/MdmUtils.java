/*
 * Helpers for MDM-managed email accounts: comparing strings with null and empty treated as equal,
 * posting a notification that opens the MDM account settings screen, deleting accounts from both
 * the email provider and AccountManager, trimming text, reading a stored login status, and
 * checking whether forwarding is allowed. deleteAccountWithoutKillProcess and
 * disableSystemAccountChanged share sDeleteAccountCounter under the MdmUtils class lock. The
 * delete loop resets the counter and adds one for each AccountManager account it is about to
 * remove. The other method takes one unit per call and returns true while units remain.
 */
package com.huawei.emailmdm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.NotificationController;
import com.android.email.provider.EmailProvider;
import com.android.mail.utils.NotificationUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.util.LinkedList;

import ohos.abilityshell.HarmonyApplication;

public class MdmUtils {
    private static final String LOG_TAG = "HwEmailMDM->MdmUtils->";

    /**
     * Null and empty count as the same value: equals(null, "") passes the third check and returns
     * true, while equals("a", null) fails all three checks and returns false.
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 != null && str2 != null && str1.equals(str2)) {
            return true;
        }
        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            return true;
        }
        return false;
    }

    /**
     * accountCount only chooses the title, using the plural string when it is above 1; the text
     * and target screen are the same either way.
     */
    public static void sendNotification(Context context, int accountCount) {
        Intent intent = new Intent(context, MdmAccountSettingActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MdmAccountSettingActivity in the task is
        // reused and the activities above it are cleared, so repeated taps do not stack copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_notification", true);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = accountCount > 1
                ? context.getString(R.string.mdm_add_accounts_notification_title)
                : context.getString(R.string.mdm_add_account_notification_title);

        // Prepares the MDM notification channel before a builder for the MDM channel id is
        // created.
        NotificationUtils.MailNotificationChannel.initMDMChannel(context, true);
        NotificationCompat.Builder builder =
                NotificationUtils.getNotificationBuild(context, "email_mdm_channel_id", false);
        builder
                .setContentTitle(title)
                .setContentText(context.getString(R.string.mdm_add_account_notification))
                .setContentIntent(pendingIntent)
                .setNumber(0)
                .setSmallIcon(R.drawable.stat_notify_email)
                .setWhen(System.currentTimeMillis())
                .setTicker("addAccount")
                .setAutoCancel(true)
                .setOngoing(false);
        // sound, vibration and lights
        builder.setDefaults(7);
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        Notification notification = builder.build();
        notification.extras.putInt("headsup", 0);
        // The tag and id together identify the notification, so each call replaces the previous
        // MDM notification instead of adding another.
        notificationManager.notify("mdm_notification", 10, notification);
    }

    /**
     * Throwing here blocks instantiation even through reflection; every member is static.
     */
    private MdmUtils() {
        throw new UnsupportedOperationException();
    }

    private static int sDeleteAccountCounter = 0;

    private static void removeAccountManagerAccount(final Account accountManagerAccount) {
        LogUtils.debug(LOG_TAG, "removeAccountManagerAccount->deleting from AccountManager start.");
        if (accountManagerAccount == null) {
            LogUtils.warn(LOG_TAG, "removeAccountManagerAccount->account is null,return!");
            return;
        }
        // Passing a null callback and handler returns a future, so the outcome is only known
        // through getResult below.
        AccountManagerFuture<Boolean> accountManagerFuture =
                AccountManager.get(EmailApplication.getActiveInstance())
                        .removeAccount(accountManagerAccount, null, null);
        // Block until the removal has finished
        try {
            // Each failure is only logged and the method returns normally, so the caller's loop
            // goes on to the next account.
            accountManagerFuture.getResult();
        } catch (OperationCanceledException e) {
            LogUtils.warn(LOG_TAG, "removeAccountManagerAccount->OperationCanceledException");
        } catch (AuthenticatorException e) {
            LogUtils.warn(LOG_TAG, "removeAccountManagerAccount->AuthenticatorException");
        } catch (IOException e) {
            LogUtils.warn(LOG_TAG, "removeAccountManagerAccount->IOException");
        }
    }

    public static boolean disableSystemAccountChanged() {
        synchronized (MdmUtils.class) {
            LogUtils.info(
                    LOG_TAG,
                    "disableSystemAccountChanged->sDeleteAccountCounter: " + sDeleteAccountCounter);
            // Each call consumes one unit. For example, after a run that removed two accounts, the
            // first two calls return true and the third returns false. This method shares the
            // class lock with the delete loop, and the loop blocks on each removal, so a call from
            // another thread waits until the whole loop has finished.
            if (sDeleteAccountCounter > 0) {
                sDeleteAccountCounter--;
                return true;
            }
            return false;
        }
    }

    public static void deleteAccountWithoutKillProcess(
            LinkedList<com.android.emailcommon.provider.Account> accountList,
            Context context,
            boolean isExchange) {
        synchronized (MdmUtils.class) {
            if (accountList == null || context == null) {
                LogUtils.warn(
                        LOG_TAG,
                        "deleteAccountWithoutKillProcess return, accountList or context is null.");
                return;
            }
            // The reset drops any units left unconsumed by an earlier deletion run.
            sDeleteAccountCounter = 0;
            int count = accountList.size();
            for (int i = 0; i < count; i++) {
                final com.android.emailcommon.provider.Account emailProviderAccount =
                        accountList.get(i);
                Account accountManagerAccount =
                        getAccountManagerAccount(emailProviderAccount, isExchange);
                // The account's notifications are cancelled before its provider row is deleted,
                // while its id is still at hand.
                NotificationController.cancelAccountNotification(
                        context, accountManagerAccount, emailProviderAccount.getId());
                // For each account, the provider row is deleted before the AccountManager removal
                // starts.
                deleteEmailProviderAccount(context.getContentResolver(), emailProviderAccount);
                if (accountManagerAccount != null) {
                    // The unit is counted before the removal begins, so it is already in place
                    // when the removal completes.
                    sDeleteAccountCounter++;
                    LogUtils.info(
                            LOG_TAG,
                            "add sDeleteAccountCounter: " + sDeleteAccountCounter);
                }
                removeAccountManagerAccount(accountManagerAccount);
            }
        }
    }

    private static void deleteEmailProviderAccount(
            final ContentResolver contentResolver,
            final com.android.emailcommon.provider.Account emailProviderAccount) {
        if (emailProviderAccount == null || contentResolver == null) {
            LogUtils.warn(LOG_TAG, "deleteEmailProviderAccount->account is null!");
            return;
        }
        // Builds the uiaccount URI for the row's id and sends exit=false as a query parameter with
        // the delete.
        final Uri uri =
                EmailProvider.uiUri("uiaccount", emailProviderAccount.mId)
                        .buildUpon()
                        .appendQueryParameter("exit", Boolean.FALSE.toString())
                        .build();
        LogUtils.info(LOG_TAG, "deleteEmailProviderAccount->delete account buildUri: " + uri);
        long startTime = System.currentTimeMillis();
        contentResolver.delete(uri, null, null);
        LogUtils.info(
                LOG_TAG,
                "deleteImapPop3Accounts->resolver.delete an account consuming: "
                        + (System.currentTimeMillis() - startTime));
    }

    // Get the account which will be deleted by AccountManagerService.
    private static Account getAccountManagerAccount(
            com.android.emailcommon.provider.Account baseEmailProviderAccount, boolean isExchange) {
        if (baseEmailProviderAccount == null) {
            LogUtils.warn(LOG_TAG, "getAccountManagerAccount->account is null!");
            return null;
        }
        LogUtils.info(
                LOG_TAG,
                "getAccountManagerAccount->account.getEmailAddress(): "
                        + HwUtils.convertAddress(baseEmailProviderAccount.getEmailAddress()));
        Account accountManagerAccount;
        // The AccountManager account is named by the email address, and its type comes from the
        // exchange or the email resource string. AccountManager matches accounts on both name and
        // type, so isExchange must match the account's real protocol or the removal targets a
        // different account.
        if (isExchange) {
            accountManagerAccount =
                    new Account(
                            baseEmailProviderAccount.getEmailAddress(),
                            ((HarmonyApplication) EmailApplication.getActiveInstance())
                                    .getString(R.string.account_manager_type_exchange));
        } else {
            accountManagerAccount =
                    new Account(
                            baseEmailProviderAccount.getEmailAddress(),
                            ((HarmonyApplication) EmailApplication.getActiveInstance())
                                    .getString(R.string.account_manager_type_email));
        }
        LogUtils.info(LOG_TAG, "getAccountManagerAccount->accountManagerAccount: " + accountManagerAccount);
        return accountManagerAccount;
    }

    /**
     * Empty or null input is returned unchanged. Longer text is cut to its first 1024 characters:
     * a 1500-character string yields 1024 characters, and a string of exactly 1024 is returned as
     * is.
     */
    public static String getStringInMaxLenth(String text) {
        if (TextUtils.isEmpty(text)) {
            LogUtils.warn(LOG_TAG, "getStringInMaxLenth->input string is null.");
            return text;
        }
        int length = text.length();
        return length > 1024
                ? text.substring(0, 1024)
                : text;
    }

    static boolean isAccountLoginingByMdm(String clientName, String adminName) {
        Context context = HwUtils.getAppContext();
        SharedPreferences sp =
                context.getSharedPreferences("MdmAccounts", Context.MODE_PRIVATE);
        // The key is clientName directly followed by adminName, with no separator between them.
        String key = new StringBuffer(clientName).append(adminName).toString();
        String lastRecordJsonStr = sp.getString(key, "");
        // A missing key, an empty record or an unparsable record all give false; only a parsed
        // record whose status is 2 gives true.
        if (TextUtils.isEmpty(lastRecordJsonStr)) {
            return false;
        }
        LoginRecord lastRecord = LoginRecord.fromJson(lastRecordJsonStr, context);
        if (lastRecord == null) {
            return false;
        }
        int status = lastRecord.getStatus();
        LogUtils.info(LOG_TAG, "isAccountLoginingByMdm status =" + status);
        return status == 2;
    }

    public static boolean isAllowForward(Context context, com.android.mail.providers.Account account) {
        // Missing input or disabled MDM defaults to allowing forwarding. Otherwise the account's
        // protocol chooses between the eas and imap-pop3 policy.
        if (context == null
                || account == null
                || !MdmPolicyManager.emailMdmEnabled()) {
            LogUtils.info(LOG_TAG, "isAllowForward->context or account is null or email mdm disabled");
            return true;
        }
        boolean isEAS = HwUtils.isEasAccount(account.protocol);
        return MdmPolicyManager.getInstance()
                .isAllowForward(context, account.getEmailAddress(), isEAS);
    }
}
