package com.android.exchange.eas;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

/**
 * Push for an account: a push-only sync request, which the sync adapter answers by (re)starting
 * its Ping for that account.
 */
public final class EasPing {
    private EasPing() {
    }

    public static void requestPing(Account account) {
        Bundle extras = new Bundle(1);
        extras.putBoolean("__push_only__", true);
        ContentResolver.requestSync(account, "com.android.email.provider", extras);
    }
}
