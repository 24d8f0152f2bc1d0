/*
 * Reads each provider account and puts its address in the Exchange set when its protocol is "eas",
 * or in the plain email set otherwise. Each set is then reconciled against the system's accounts
 * of the matching type. The class lock keeps two reconciliations from interleaving.
 */
package com.android.email.provider;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;

import java.util.HashSet;
import java.util.Set;

/** Keeps the system's account list (AccountManager) the same as the provider's accounts. */
public class AccountReconciler {
    private static final String TYPE_EMAIL = "com.android.email";
    private static final String TYPE_EXCHANGE = "com.android.email.exchange";

    private AccountReconciler() {
    }

    /**
     * Removes the system accounts of the app's types that no provider account has any more, and
     * adds a system account for each provider account that lacks one.
     */
    public static synchronized void reconcileAccounts(Context context) {
        AccountManager am = AccountManager.get(context);
        Set<String> emailAccounts = new HashSet<>();
        Set<String> exchangeAccounts = new HashSet<>();
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                Account.CONTENT_PROJECTION, null, null, null);
        // Without a cursor both types are left untouched, whereas an empty table removes every
        // system account of both types.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Account account = new Account();
                account.restore(c);
                boolean eas = "eas".equals(account.getProtocol(context));
                (eas ? exchangeAccounts : emailAccounts).add(account.mEmailAddress);
            }
        } finally {
            c.close();
        }
        reconcile(am, TYPE_EMAIL, emailAccounts);
        reconcile(am, TYPE_EXCHANGE, exchangeAccounts);
    }

    private static void reconcile(AccountManager am, String type, Set<String> providerNames) {
        Set<String> missing = new HashSet<>(providerNames);
        for (android.accounts.Account amAccount : am.getAccountsByType(type)) {
            // remove returns false for a name that no provider account has, so that system account
            // goes; the names left in missing lack a system account. Example: provider {a, b} and
            // system {b, c} remove c and add a.
            if (!missing.remove(amAccount.name)) {
                LogUtils.info("AccountReconciler", "reconcile->remove system account of " + type);
                am.removeAccountExplicitly(amAccount);
            }
        }
        for (String name : missing) {
            // Added with no password and no extras.
            am.addAccountExplicitly(new android.accounts.Account(name, type), null, null);
        }
    }
}
