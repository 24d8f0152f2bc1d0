/*
 * Reads accounts from the mail app's account provider, requests syncs through ContentResolver, and
 * lists AccountManager accounts of the email and exchange types. A sync for an email account goes
 * from syncAccount to EmailServiceUtils for the protocol's account type, then to
 * isAccountInAccountManager, and only then to ContentResolver.requestSync.
 * requestSyncAfterPermissionCheck asks for calendar and contacts syncs separately, each only when
 * its permissions are granted and its authority is marked syncable. All methods are static and
 * share no state.
 */
package com.android.mail.utils;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.UIProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.List;

/**
 * Various utility functions for the mail app.
 */
public class AccountUtils {

    /**
     * Returns an empty array for a null context, and on any query exception it logs and returns
     * what it had collected so far, so callers never see an exception.
     */
    public static Account [] getSyncingAccounts(Context context) {
        List<Account> list = Lists.newArrayList();
        if (context == null) {
            return list.toArray(new Account[list.size()]);
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MailAppProvider.getAccountsUri(),
                    UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Account account = new Account(cursor);
                    // Keeps only rows whose isAccountSyncRequired() returns false; rows returning
                    // true are skipped.
                    if (!account.isAccountSyncRequired()) {
                        list.add(account);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.warn("AccountUtils", "getSyncingAccounts->ex:", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list.toArray(new Account[list.size()]);
    }

    /**
     * Unlike getSyncingAccounts, this does not check for a null context and lets query exceptions
     * propagate; the finally block still closes the cursor.
     */
    public static Account[] getAccounts(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        final List<Account> list = Lists.newArrayList();
        try {
            cursor = resolver.query(MailAppProvider.getAccountsUri(),
                    UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(new Account(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final Account[] accountArray = new Account[list.size()];
        return list.toArray(accountArray);
    }

    /**
     * Notify Android system that there is new content available to sync
     */
    public static void syncAccount(Context context, com.android.emailcommon.provider.Account account) {
        if (context == null || account == null) {
            LogUtils.warn("AccountUtils", "syncAccount context or account is null, return!");
            return;
        }
        // The protocol decides which account type the AccountManager account is looked up under.
        final EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(context,
                account.getProtocol(context));
        if (info == null) {
            LogUtils.warn("AccountUtils", "syncAccount-->serviceInfo == null");
            return;
        }
        // The sync target below is built from the address and this type, so the request is only
        // sent when that pair is actually registered with AccountManager.
        if (!isAccountInAccountManager(context, account.mEmailAddress, info.accountType)) {
            LogUtils.warn("AccountUtils", "The account is not present in AccountManager!");
            return;
        }

        final android.accounts.Account activeAmAccount = new android.accounts.Account(
                account.mEmailAddress, info.accountType);
        // Bundle to contain arguments for the sync.
        final Bundle b = new Bundle(4);
        // Marks the sync as manual and tells the sync manager not to retry it if it fails.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        // These extra keys travel in the bundle to the email provider's sync adapter, which is
        // where they are read.
        b.putBoolean("__isUserRequest__", true); //user request
        b.putBoolean("__isUpdateUISyncStatus__", false);
        LogUtils.info("AccountUtils", "syncAccount->requestSync-> SecurityPolicy "
                + "syncAccount %s, %s, %s", HwUtils.convertAndroidAccountAddress(
                        activeAmAccount), "com.android.email.provider", b.toString());
        ContentResolver.requestSync(activeAmAccount, "com.android.email.provider", b);
    }

    /**
     * Both the name and the type are compared ignoring case, so an address that differs only in
     * letter case from the registered account name still counts as present.
     */
    private static boolean isAccountInAccountManager(Context context, String name,
            String accountType) {
        if (context == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(accountType)) {
            LogUtils.warn("AccountUtils", "isAccountInAccountManager: input is null, return!");
            return false;
        }
        final android.accounts.Account[] accounts = AccountManager.get(context)
                .getAccountsByType(accountType);
        // No accounts of this type, or a null array, means the address cannot be registered.
        if (accounts == null || accounts.length <= 0) {
            return false;
        }
        for (final android.accounts.Account account : accounts) {
            if (name.equalsIgnoreCase(account.name) && accountType.equalsIgnoreCase(account.type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * request sync after check CalendarContracts and Contacts permission.
     */
    public static void requestSyncAfterPermissionCheck(Context context,
            android.accounts.Account amAccount) {
        if (context == null || amAccount == null) {
            LogUtils.info("AccountUtils", "requestSyncAfterPermissionCheck context or amAccount "
                    + "is null, return!");
            return;
        }
        // One bundle carries the manual flag and is shared by both sync requests below.
        final Bundle syncBundle = new Bundle(1);
        syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // getIsSyncable returns 1 only for an authority marked syncable; 0 or a negative "unknown"
        // value skips the request even when permissions are granted.
        if (PermissionUtils.isPermissionListGranted(PermissionUtils.getCalendarPermissionList(),
                    context) &&
            ContentResolver.getIsSyncable(amAccount, CalendarContract.AUTHORITY) == 1) {
            LogUtils.info("AccountUtils", "requestSyncAfterPermissionCheck: "
                    + "request sync if Calendar permission granted.");
            ContentResolver.requestSync(amAccount, CalendarContract.AUTHORITY,
                    syncBundle);
        }
        // Checked independently of the calendar branch, so either sync, both or neither may be
        // requested.
        if (PermissionUtils.isContactsPermissionGranted(context) &&
            ContentResolver.getIsSyncable(amAccount, ContactsContract.AUTHORITY) == 1) {
            LogUtils.info("AccountUtils", "requestSyncAfterPermissionCheck: "
                    + "request sync if Contacts permission granted.");
            ContentResolver.requestSync(amAccount, ContactsContract.AUTHORITY,
                    syncBundle);
        }
    }

    /**
     * Returns an immutable list that is empty for a null context; otherwise it holds the
     * email-type accounts followed by the exchange-type accounts, each array's elements added in
     * order.
     */
    public static List<android.accounts.Account> getAllAmAccounts(Context context) {
        ImmutableList.Builder<android.accounts.Account> builder = ImmutableList.builder();
        if (context == null) {
            LogUtils.warn("AccountUtils", "context is null.");
            return builder.build();
        }
        AccountManager accountManager = AccountManager.get(context);
        builder.add(accountManager.getAccountsByType(
                context.getString(R.string.account_manager_type_email)));
        builder.add(accountManager.getAccountsByType(
                context.getString(R.string.account_manager_type_exchange)));
        return builder.build();
    }

    /**
     * Returns whether or not the given address contains @qq.com.
     * @param account The address to check
     * @return {@code true} if the address is non-empty and contains @qq.com,
     *     {@code false} otherwise.
     */
    public static boolean isQqSuffix(final String account) {
        // Case-sensitive substring test anywhere in the string, so the text does not have to end
        // with @qq.com, and upper-case variants do not match.
        return !TextUtils.isEmpty(account) && account.contains("@qq.com");
    }
}
