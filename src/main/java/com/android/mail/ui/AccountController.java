package com.android.mail.ui;

import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;

/** Gives the current account, and tells observers when it changes. */
public interface AccountController {
    Account getAccount();

    Account[] getAllAccounts();

    void registerAccountObserver(AccountObserver observer);

    void unregisterAccountObserver(AccountObserver observer);
}
