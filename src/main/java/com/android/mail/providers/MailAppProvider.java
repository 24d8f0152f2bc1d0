/*
 * Keeps one shared instance that holds the address of the account the UI is showing, plus static
 * helpers that read accounts from the email content provider. Account lookup queries an account
 * URI with the UI account projection and turns its first row into an Account.
 */
package com.android.mail.providers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.email.activity.setup.AccountSetupFinal;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Optional;

/** The app's view of its accounts: where the UI lists them and reads one of them. */
public final class MailAppProvider {
    private static final Uri ACCOUNTS_URI = Uri.parse(EmailContent.CONTENT_URI + "/uiaccts");
    private static final MailAppProvider INSTANCE = new MailAppProvider();

    /**
     * Volatile, so a value set on one thread is seen by reads on other threads.
     */
    private volatile String mCurrentUiAccount;

    private MailAppProvider() {
    }

    public static MailAppProvider getInstance() {
        return INSTANCE;
    }

    /** The email address of the account whose message the UI shows, or null. */
    public void setCurrentUiAccount(String emailAddress) {
        mCurrentUiAccount = emailAddress;
    }

    public String getCurrentUiAccount() {
        return mCurrentUiAccount;
    }

    public static Uri getAccountsUri() {
        return ACCOUNTS_URI;
    }

    public static int getAccountSize() {
        return EmailContent.count(HwUtils.getAppContext(),
                com.android.emailcommon.provider.Account.CONTENT_URI);
    }

    /**
     * Empty when the URI is null, when the query returns no cursor, or when the cursor has no
     * rows. The finally block closes the cursor in every case, even when building the Account
     * throws.
     */
    public static Optional<Account> getAccountFromAccountUri(Uri accountUri) {
        if (accountUri == null) {
            return Optional.empty();
        }
        Cursor c = HwUtils.getAppContext().getContentResolver().query(accountUri,
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
        if (c == null) {
            return Optional.empty();
        }
        try {
            return c.moveToFirst() ? Optional.of(new Account(c)) : Optional.empty();
        } finally {
            c.close();
        }
    }

    /** The screen that sets up a first account. */
    public static Intent getNoAccountIntent(Context context) {
        return new Intent(context, AccountSetupFinal.class);
    }
}
