/*
 * Describes the three mail protocols the app supports and links app accounts to them.
 * getServiceInfoList builds one EmailServiceInfo per protocol on its first call and caches the
 * list in sServiceList. Every later lookup by protocol name or account id returns those same
 * shared objects. getService turns a found entry into an EmailServiceProxy aimed at that entry's
 * service class. setupAccountManagerAccount uses the entry's account type to create the system
 * account and switch its sync adapters on or off, then hands back the outcome as an already
 * finished future.
 */
package com.android.email.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.EmailServiceProxy;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The email services (IMAP, POP3, Exchange): what each offers, and binding to them. */
public class EmailServiceUtils {
    private static final String TAG = "EmailServiceUtils";
    /**
     * Content authorities whose sync switches setupAccountManagerAccount sets: this one for email,
     * the next two for calendar and contacts.
     */
    private static final String EMAIL_AUTHORITY = "com.android.email.provider";
    private static final String CALENDAR_AUTHORITY = "com.android.calendar";
    private static final String CONTACTS_AUTHORITY = "com.android.contacts";
    /** Check intervals in minutes: never (-1), then every 15, 30 or 60 minutes. */
    private static final String[] CHECK_INTERVALS = {"-1", "15", "30", "60"};
    /** Exchange can also push (-2). */
    private static final String[] EAS_CHECK_INTERVALS = {"-2", "-1", "15", "30", "60"};

    /**
     * Filled once by getServiceInfoList and then shared by every caller; reads and the first fill
     * are guarded by that method's class lock.
     */
    private static List<EmailServiceInfo> sServiceList;

    /** What one protocol's service offers. */
    public static class EmailServiceInfo {
        public String protocol;
        public String name;
        /**
         * System account type used for the AccountManager account; IMAP and POP3 share the email
         * type, while Exchange has its own.
         */
        public String accountType;
        /** The service that does the protocol's work. */
        public String serviceClassName;
        /**
         * Port used when SSL is off; portSsl is the SSL port, for example 143 and 993 for IMAP.
         */
        public int port;
        public int portSsl;
        public boolean defaultSsl;
        public boolean offerTls;
        public boolean offerCerts;
        public boolean usesSmtp;
        public boolean offerLocalDeletes;
        public boolean offerPrefix;
        public String inferPrefix;
        public boolean syncChanges;
        public boolean syncTask;
        /**
         * Display labels, parallel index by index to syncIntervals; for Exchange they are Push,
         * Never, 15, 30, 60.
         */
        public CharSequence[] syncIntervalStrings;
        public CharSequence[] syncIntervals;
        /**
         * In minutes; Exchange defaults to -2, which is the push entry of its interval list.
         */
        public int defaultSyncInterval;

        @Override
        public String toString() {
            return "Protocol: " + protocol + ", class: " + serviceClassName;
        }
    }

    /** Which kinds of data a new account syncs. */
    public static class AccountSyncOption {
        public final boolean email;
        public final boolean calendar;
        public final boolean contacts;
        public final boolean tasks;
        public final boolean notes;

        public AccountSyncOption(boolean email, boolean calendar, boolean contacts, boolean tasks,
                boolean notes) {
            this.email = email;
            this.calendar = calendar;
            this.contacts = contacts;
            this.tasks = tasks;
            this.notes = notes;
        }
    }

    /** The services known to the app. */
    public static synchronized List<EmailServiceInfo> getServiceInfoList(Context context) {
        // Cached after the first call, so later contexts are ignored and the account types come
        // from the first caller's resources.
        if (sServiceList != null) {
            return sServiceList;
        }
        ArrayList<EmailServiceInfo> list = new ArrayList<EmailServiceInfo>();
        String emailType = context.getString(R.string.account_manager_type_email);
        EmailServiceInfo imap = newInfo(context, "imap", "IMAP", emailType, ImapService.class.getName(), 143, 993);
        imap.offerTls = true;
        imap.offerCerts = true;
        imap.usesSmtp = true;
        imap.offerPrefix = true;
        imap.syncChanges = true;
        imap.defaultSyncInterval = 15;
        setIntervals(imap, CHECK_INTERVALS, "Never");
        list.add(imap);
        EmailServiceInfo pop3 = newInfo(context, "pop3", "POP3", emailType, Pop3Service.class.getName(), 110, 995);
        pop3.offerTls = true;
        pop3.offerCerts = true;
        pop3.usesSmtp = true;
        pop3.offerLocalDeletes = true;
        pop3.defaultSyncInterval = 15;
        setIntervals(pop3, CHECK_INTERVALS, "Never");
        list.add(pop3);
        // Exchange defaults to SSL on port 443 and names a service class outside this package,
        // which getService resolves inside the calling context's package.
        EmailServiceInfo eas = newInfo(context, "eas", "Exchange",
                context.getString(R.string.account_manager_type_exchange),
                "com.android.exchange.service.EasService", 80, 443);
        eas.defaultSsl = true;
        eas.offerCerts = true;
        eas.syncChanges = true;
        eas.syncTask = true;
        eas.defaultSyncInterval = -2;
        // The labels become Push, Never, 15, 30, 60, while the values stay -2, -1, 15, 30, 60.
        setIntervals(eas, EAS_CHECK_INTERVALS, "Push", "Never");
        list.add(eas);
        // Stored only after every entry is filled, so no caller can get a half-built list.
        sServiceList = list;
        return list;
    }

    private static EmailServiceInfo newInfo(Context context, String protocol, String name,
            String accountType, String serviceClassName, int port, int portSsl) {
        EmailServiceInfo info = new EmailServiceInfo();
        info.protocol = protocol;
        info.name = name;
        info.accountType = accountType;
        info.serviceClassName = serviceClassName;
        info.port = port;
        info.portSsl = portSsl;
        return info;
    }

    /**
     * Gives the service its own interval values and display entries; the settings screen writes
     * the localized minute entries after the named ones.
     */
    private static void setIntervals(EmailServiceInfo info, String[] values, String... named) {
        // Both arrays start as copies of the values; the first named.length labels are then
        // overwritten, so named must not be longer than values.
        info.syncIntervals = Arrays.copyOf(values, values.length, CharSequence[].class);
        info.syncIntervalStrings = Arrays.copyOf(values, values.length, CharSequence[].class);
        System.arraycopy(named, 0, info.syncIntervalStrings, 0, named.length);
    }

    /**
     * Matches the protocol case-insensitively; a null context or protocol, or an unknown protocol,
     * gives null.
     */
    public static EmailServiceInfo getServiceInfo(Context context, String protocol) {
        if (context == null || protocol == null) {
            return null;
        }
        for (EmailServiceInfo info : getServiceInfoList(context)) {
            if (info.protocol.equalsIgnoreCase(protocol)) {
                return info;
            }
        }
        return null;
    }

    public static EmailServiceInfo getServiceInfoForAccount(Context context, long accountId) {
        // Resolves the account's stored protocol through getServiceInfo, so an unknown protocol
        // gives null.
        return getServiceInfo(context, Account.getProtocol(context, accountId));
    }

    /** A proxy to the service of the protocol, or null when there is none. */
    public static EmailServiceProxy getService(Context context, String protocol) {
        EmailServiceInfo info = getServiceInfo(context, protocol);
        if (info == null) {
            LogUtils.warn(TAG, "Returning null proxy for protocol " + protocol);
            return null;
        }
        // setClassName with a context targets the class inside that context's own package; the
        // proxy uses this explicit intent to reach the service.
        return new EmailServiceProxy(context, new Intent().setClassName(context, info.serviceClassName));
    }

    public static EmailServiceProxy getServiceForAccount(Context context, long accountId) {
        return getService(context, Account.getProtocol(context, accountId));
    }

    /**
     * Adds the system account of an app account, with the sync switches of syncOption, and
     * returns the result (KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE on success) as a done future.
     */
    public static AccountManagerFuture<Bundle> setupAccountManagerAccount(Context context,
            Account account, AccountSyncOption syncOption, AccountManagerCallback<Bundle> callback) {
        // When the protocol is unknown, the result bundle stays empty but the callback still runs.
        EmailServiceInfo info = getServiceInfo(context, account.getProtocol(context));
        Bundle result = new Bundle();
        if (info != null) {
            HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
            android.accounts.Account amAccount =
                    new android.accounts.Account(account.mEmailAddress, info.accountType);
            AccountManager am = AccountManager.get(context);
            // addAccountExplicitly returns false when the account already exists; the second test
            // lets a repeated setup still apply the sync switches to that account. The password is
            // stored only when a receive HostAuth exists.
            if (am.addAccountExplicitly(amAccount, hostAuth == null ? null : hostAuth.mPassword, null)
                    || Arrays.asList(am.getAccountsByType(info.accountType)).contains(amAccount)) {
                setSync(amAccount, EMAIL_AUTHORITY, syncOption.email);
                setSync(amAccount, CALENDAR_AUTHORITY, syncOption.calendar);
                setSync(amAccount, CONTACTS_AUTHORITY, syncOption.contacts);
                // The tasks and notes choices do not go through setSync; they travel in a bundle
                // under the keys tasks and notes.
                Bundle options = new Bundle();
                options.putBoolean("tasks", syncOption.tasks);
                options.putBoolean("notes", syncOption.notes);
                HwAuthenticatorServiceEx.getInstance().setSyncTask(options, info, amAccount, context);
                // The name and type are set only on this path, so an empty bundle means the
                // account was neither added nor found.
                result.putString(AccountManager.KEY_ACCOUNT_NAME, amAccount.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, amAccount.type);
            }
        }
        DoneFuture future = new DoneFuture(result);
        // The callback runs synchronously on the calling thread, before the future is returned.
        if (callback != null) {
            callback.run(future);
        }
        return future;
    }

    private static void setSync(android.accounts.Account account, String authority, boolean sync) {
        // Passing false both marks the authority unsyncable (0) and turns off its automatic sync.
        ContentResolver.setIsSyncable(account, authority, sync ? 1 : 0);
        ContentResolver.setSyncAutomatically(account, authority, sync);
    }

    /** A finished AccountManagerFuture. */
    private static class DoneFuture implements AccountManagerFuture<Bundle> {
        private final Bundle mResult;

        DoneFuture(Bundle result) {
            mResult = result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() {
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) {
            return mResult;
        }
    }
}
