package com.android.email.service;

import android.content.Context;

import com.android.emailcommon.provider.Account;

/**
 * This is the base hook. The default sync size is returned unchanged.
 */
public class HwCustImapService {

    /**
     * Returns the sync size to use for the account.
     *
     * @param context
     *            Context
     * @param account
     *            Account instance
     * @param steup
     *            default sync size
     * @return the sync size, here always the default
     */
    public int changeSyncSize(Context context, Account account, int steup) {
        return steup;
    }

}
